/*
 * Validates a receiving scan command at construction and serializes it into a canonical JSON body
 * whose SHA-256 hash is its fingerprint. The init block rejects bad input with
 * IllegalArgumentException, so any existing instance has already passed every check. Both body()
 * and fingerprint are recomputed from the fields on each call, with no cached state.
 */
package ru.elmelix.tds.core

import java.net.URI
import java.security.MessageDigest
import java.util.UUID

/**
 * Immutable receiving command. [fingerprint] is the SHA-256 of the canonical
 * JSON [body], which covers every field except tenantBaseUrl. operationId
 * defaults to a fresh random UUID.
 */
data class ReceivingCommand(
    val tenantBaseUrl: String,
    val actorId: Long,
    val cabinetScope: String,
    val sessionId: String,
    val palletId: Int,
    val locationId: Int?,
    val barcode: String,
    val qty: Int,
    val operationId: String = UUID.randomUUID().toString(),
    val productionDate: String? = null,
    val shelfLifeMonths: Int? = null,
    val mode: ReceivingCommandMode = ReceivingCommandMode.RECEIVING,
) {
    init {
        val uri = URI(tenantBaseUrl)
        val rawPath = uri.rawPath
        // tenantBaseUrl must be a bare https origin: no user info, path, query or fragment.
        require(uri.scheme == "https" && uri.host != null && uri.rawUserInfo == null &&
            uri.rawQuery == null && uri.rawFragment == null && (rawPath == null || rawPath.isEmpty())) { "Failed requirement." }
        // The upper bound is 2^53, which keeps actorId exactly representable as a JSON double.
        require(actorId in 1L..<9007199254740992L && cabinetScope.matches(HEX)) { "Failed requirement." }
        require(sessionId.isNotBlank() && sessionId.length <= 80 && palletId > 0) { "Failed requirement." }
        require(locationId == null || locationId > 0) { "Failed requirement." }
        require(qty in 1..<10000 && barcode.isNotBlank()) { "Failed requirement." }
        // Rejects leading or trailing whitespace, so body() never carries a padded barcode.
        require(barcode == barcode.trim()) { "Failed requirement." }
        require(barcode.length <= if (barcode.matches(PRODUCT_BARCODE)) 2048 else 255) { "Failed requirement." }
        // Requires the canonical lowercase form: an uppercase UUID parses but fails the
        // comparison, and malformed text makes fromString throw instead.
        require(UUID.fromString(operationId).toString() == operationId) { "Failed requirement." }
        // Every caller-supplied string must be well-formed UTF-16: no lone surrogates.
        for (s in listOfNotNull(sessionId, barcode, productionDate)) {
            var i = 0
            while (i < s.length) {
                val c = s[i]
                require(!c.isLowSurrogate()) { "Failed requirement." }
                if (c.isHighSurrogate()) {
                    i++
                    require(i < s.length && s[i].isLowSurrogate()) { "Failed requirement." }
                }
                i++
            }
        }
    }

    /**
     * sortedMapOf orders the keys alphabetically. A barcode of 6 to 14 digits, such as
     * 4601234567890, goes to productBarcode with article left empty. Any other barcode goes to
     * article with productBarcode left empty.
     */
    fun body(): String = JsonRender.canonicalObj(
        sortedMapOf<String, Any?>(
            "sessionId" to sessionId,
            "palletId" to palletId,
            "scanProtocol" to 2,
            "name" to "",
            "article" to if (barcode.matches(PRODUCT_BARCODE)) "" else barcode,
            "productName" to "",
            "productId" to null,
            "qty" to qty,
            "operationId" to operationId,
            "actorId" to actorId,
            "cabinetScope" to cabinetScope,
            "locationId" to locationId,
            "productBarcode" to if (barcode.matches(PRODUCT_BARCODE)) barcode else "",
            "scanMode" to mode.wire,
            "productionDate" to productionDate,
            "shelfLifeMonths" to shelfLifeMonths,
        ),
    )

    val fingerprint: String
        get() {
            // Recomputed on each access, so any change to body() changes every fingerprint.
            val digest = MessageDigest.getInstance("SHA-256").digest(body().toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            return digest.joinToString("") { "%02x".format(it) }
        }

    companion object {
        private val HEX = Regex("[0-9a-f]{64}")
        private val PRODUCT_BARCODE = Regex("[0-9]{6,14}")
    }
}
