/*
 * Resolves a scanned box barcode into a MovePlace with its items, and posts the three kinds of
 * move (box into a cell, item quantity into a box, item quantity into a cell) against the tenant's
 * storage API. Each call checks its input locally, sends a bearer-authenticated request under the
 * storage base path, and folds the reply into MoveScan or MoveResult. Success comes from the
 * body's "ok" flag, falling back to a 2xx status, and status 0 is flagged as a network error.
 * MovePlace.id is Int?, matching the nullable storageId/sourceId parameters. The class keeps no
 * mutable state, so calls are independent.
 */
package ru.elmelix.tds.core

import java.net.URLEncoder

/**
 * Warehouse move operations over the storage API. Thin wrappers that post the move payloads
 * and normalize results into [MoveResult]/[MoveScan].
 */
class MoveClient(private val http: HttpClient, private val json: JsonCodec) {

    private fun base(tenant: TenantAddress): String = "${tenant.baseUrl}/api/v1/storage"

    private fun auth(token: String): Map<String, String> = mapOf("Authorization" to "Bearer $token")

    /** GET /scan/{barcode} — resolve a box (place) barcode and load its contents. */
    fun scan(tenant: TenantAddress, token: String, barcode: String): MoveScan {
        val normalized = barcode.trim()
        if (normalized.isEmpty()) {
            return MoveScan(false, "Отсканируйте ШК короба")
        }
        val res = http.getJson("${base(tenant)}/scan/${enc(normalized)}", auth(token))
        // The body's "ok" flag wins over the status: a 200 reply with ok=false is a failure, and
        // only a body without "ok" falls back to the 2xx check.
        val ok = json.bool(res.body, "ok") ?: (res.status in 200..299)
        if (!ok) {
            // Status 0 is reported as networkError, which separates it from a server rejection
            // that carries a detail message.
            return MoveScan(false, extractDetail(res, "Место не найдено"), networkError = res.status == 0)
        }
        val place = json.objectFields(res.body, "place")
        // An empty "place" object is a failure even when "ok" was true.
        if (place.isEmpty()) {
            return MoveScan(false, "Сервер не вернул место $normalized")
        }
        // Rows with a blank name, barcode and article are dropped by itemFromFields.
        val items = json.pathObjects(res.body, listOf("place", "items")).mapNotNull { itemFromFields(it) }
        return MoveScan(true, place = placeFrom(place, items))
    }

    /** POST /locations/place — place a whole box (the place's storage id) into a cell. */
    fun placeWholeBox(tenant: TenantAddress, token: String, storageId: Int?, cellRaw: String): MoveResult {
        // A null id fails locally and sends no request.
        val sid = storageId ?: return failure("Короб не опознан — отсканируйте заново")
        val address = cellRaw.trim()
        if (address.isEmpty()) return failure("Отсканируйте ячейку")
        // The trimmed address goes under both "cellBarcode" and "address".
        val payload = linkedMapOf<String, Any?>(
            "storageId" to sid,
            "cellBarcode" to address,
            "address" to address,
        )
        val res = http.postJson("${base(tenant)}/locations/place", json.obj(payload), auth(token))
        val ok = json.bool(res.body, "ok") ?: (res.status in 200..299)
        // The message falls back to an empty string on both success and failure. The confirmed
        // cell is read from the reply's "address" key.
        return MoveResult(
            ok = ok,
            message = extractDetail(res, ""),
            cellAddress = json.string(res.body, "address") ?: "",
            networkError = res.status == 0,
        )
    }

    /** POST /items/transfer — move a card quantity into a box. */
    fun transferItemToBox(
        tenant: TenantAddress,
        token: String,
        sourceId: Int?,
        productId: String,
        quantity: Int,
        targetBarcode: String,
        idempotencyKey: String,
    ): MoveResult {
        val sid = sourceId ?: return failure("Короб не опознан — отсканируйте заново")
        // The box barcode is trimmed and uppercased, so " ab12 " is sent as "AB12". Cell addresses
        // elsewhere are only trimmed.
        val target = targetBarcode.trim().uppercase()
        val payload = linkedMapOf<String, Any?>(
            "sourceId" to sid,
            "productId" to productId.trim(),
            "quantity" to quantity,
            "targetBarcode" to target,
            "idempotencyKey" to idempotencyKey,
        )
        val res = http.postJson("${base(tenant)}/items/transfer", json.obj(payload), auth(token))
        return transferResult(res)
    }

    /** POST /items/transfer-to-location — move a card quantity into a cell. */
    fun transferItemToCell(
        tenant: TenantAddress,
        token: String,
        sourceId: Int?,
        productId: String,
        quantity: Int,
        cellRaw: String,
        idempotencyKey: String,
    ): MoveResult {
        val sid = sourceId ?: return failure("Короб не опознан — отсканируйте заново")
        val address = cellRaw.trim()
        if (address.isEmpty()) return failure("Отсканируйте ячейку")
        val payload = linkedMapOf<String, Any?>(
            "sourceId" to sid,
            "productId" to productId.trim(),
            "quantity" to quantity,
            "address" to address,
            "cellBarcode" to address,
            "idempotencyKey" to idempotencyKey,
        )
        val res = http.postJson("${base(tenant)}/items/transfer-to-location", json.obj(payload), auth(token))
        return transferResult(res)
    }

    /**
     * Shared by both transfer calls. Missing counts and strings default to 0 or "", while
     * sourceRemaining stays null when absent.
     */
    private fun transferResult(res: HttpResult): MoveResult {
        val ok = json.bool(res.body, "ok") ?: (res.status in 200..299)
        return MoveResult(
            ok = ok,
            message = extractDetail(res, ""),
            quantity = json.int(res.body, "quantity") ?: 0,
            productName = json.string(res.body, "productName") ?: "",
            targetBarcode = json.string(res.body, "targetBarcode") ?: "",
            sourceBarcode = json.string(res.body, "sourceBarcode") ?: "",
            cellAddress = json.string(res.body, "cellAddress") ?: "",
            sourceRemaining = json.int(res.body, "sourceRemaining"),
            networkError = res.status == 0,
        )
    }

    private fun failure(message: String): MoveResult = MoveResult(false, message)

    /**
     * Numeric fields that don't parse become null. Place quantity uses its own field when it
     * parses, or else the item sum: with no quantity and items of 3 and 5, it is 8.
     */
    private fun placeFrom(fields: Map<String, String>, items: List<MoveItem>): MovePlace = MovePlace(
        id = fields["id"]?.trim()?.toIntOrNull(),
        barcode = fields["barcode"] ?: "",
        locationId = fields["locationId"]?.trim()?.toIntOrNull(),
        locationAddress = fields["locationAddress"] ?: "",
        clientId = fields["clientId"]?.trim()?.toIntOrNull(),
        clientName = fields["clientName"] ?: "",
        status = fields["status"] ?: "",
        quantity = number(fields["quantity"])?.toIntOrNull() ?: items.sumOf { it.quantity },
        items = items,
    )

    private fun itemFromFields(row: Map<String, String>): MoveItem? {
        val productName = row["productName"] ?: ""
        val barcode = row["barcode"] ?: ""
        val article = row["article"] ?: ""
        // A row is kept if any one of the three fields is non-blank.
        if (productName.isBlank() && barcode.isBlank() && article.isBlank()) return null
        return MoveItem(
            productId = number(row["productId"]) ?: "",
            productName = productName,
            article = article,
            barcode = barcode,
            imageUrl = row["imageUrl"] ?: "",
            quantity = number(row["quantity"])?.toIntOrNull() ?: 0,
            size = row["size"] ?: "",
            color = row["color"] ?: "",
        )
    }

    /**
     * Normalizes number-like strings: "12.0" becomes "12", while " " and "null" become null.
     * "12.5" passes through, and its toIntOrNull later yields null, so an item quantity falls to
     * 0.
     */
    private fun number(raw: String?): String? {
        val value = raw?.trim() ?: return null
        val cleaned = value.removeSuffix(".0")
        return cleaned.ifEmpty { null }?.takeIf { it != "null" }
    }

    /**
     * Keys are tried in the order error, message, detail, and the first present one wins.
     */
    private fun extractDetail(res: HttpResult, fallback: String): String {
        json.string(res.body, "error")?.let { return it }
        json.string(res.body, "message")?.let { return it }
        json.string(res.body, "detail")?.let { return it }
        return fallback
    }

    /**
     * URLEncoder form-encodes a space as "+", which is turned into %20 for a path segment, so "A
     * 1" becomes "A%201". A literal "+" is already encoded as %2B and is left alone.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
