/*
 * Builds a validated follow-up request for a partial shortage that names another stock and a
 * quantity. Initialisation checks the ids and the quantity against the parent request, then
 * derives a SHA-256 fingerprint and a JSON body from the two operation ids and fingerprints.
 */
package ru.elmelix.tds.core

import java.security.MessageDigest

data class CardDoborRequest(
    val operationId: String,
    val parent: PartialShortageRequest,
    val chosenStockId: Int,
    val requestedQty: Int,
) {
    /**
     * Runs before init, so a parent with no card context fails here with IllegalArgumentException.
     */
    val context: PartialShortageCardContext = requireNotNull(parent.cardContext)
    val fingerprint: String
    val body: String

    init {
        require(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(operationId))
        // An empty member list makes first() throw NoSuchElementException.
        require(chosenStockId > 0 && chosenStockId != context.members.first().stockId)
        // Inclusive range, e.g. missingQty 3 accepts 1, 2 or 3, and missingQty 0 rejects every
        // value.
        require(requestedQty in 1..parent.missingQty)
        fingerprint = hash(listOf("card-dobor-v1", parent.operationId, operationId, parent.requestFingerprint, context.fingerprint, chosenStockId.toString()))
        body = JsonRender.obj(linkedMapOf(
            "operationId" to operationId,
            "parentRequestFingerprint" to parent.requestFingerprint,
            "parentCardContextFingerprint" to context.fingerprint,
            "chosenStockId" to chosenStockId,
        ))
    }

    companion object {
        // Each token is length-prefixed so token boundaries cannot shift.
        private fun hash(tokens: List<String>): String = MessageDigest.getInstance("SHA-256")
            .apply { tokens.forEach { val bytes = it.toByteArray(); update("${bytes.size}:".toByteArray()); update(bytes) } }
            .digest().joinToString("") { "%02x".format(it.toInt() and 255) }
    }
}
