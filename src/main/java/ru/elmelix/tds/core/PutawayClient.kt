/*
 * Wraps the mobile putaway HTTP API: each public call builds a URL from the tenant base address,
 * sends the token as a Bearer header, and turns the JSON reply into result objects through the
 * injected JsonCodec. Both place calls share placeResult. Buffer and scan replies both become
 * pallets through palletFrom and itemFromFields, and every error text comes from extractDetail.
 * The class holds no state beyond its two dependencies. An HTTP status of 0 is read as a network
 * failure.
 */
package ru.elmelix.tds.core

import java.net.URLEncoder

/** Клиент мобильного API размещения (putaway). */
class PutawayClient(private val http: HttpClient, private val json: JsonCodec) {
    /** Страница буфера вместе с ошибкой чтения. */
    data class BufferPage(val pallets: List<PutawayPallet>, val error: String = "", val ok: Boolean = true)

    /**
     * Buffer, scan and both place calls use this prefix, while cellSummary builds its own
     * receiving-v2 path.
     */
    private fun base(tenant: TenantAddress) = "${tenant.baseUrl}/api/v1/putaway/mobile"
    private fun auth(token: String) = mapOf("Authorization" to "Bearer $token")

    /**
     * The page's ok flag and error are dropped here, so a failed read looks the same as an empty
     * buffer.
     */
    fun bufferPallets(tenant: TenantAddress, token: String): List<PutawayPallet> = bufferPage(tenant, token).pallets

    /**
     * The query is appended after "?" as given and is not encoded here, so the caller must pass an
     * already-encoded query string.
     */
    fun bufferPage(tenant: TenantAddress, token: String, query: String = ""): BufferPage {
        val q = if (query.isBlank()) "" else "?$query"
        val r = http.getJson("${base(tenant)}/buffer-pallets$q", auth(token))
        // On a non-2xx reply the page is empty with ok=false, and the message is the body's error
        // text or the fallback with the status, e.g. "Буфер не прочитан (500)".
        if (r.status !in 200..299) return BufferPage(emptyList(), extractDetail(r, "Буфер не прочитан (${r.status})"), false)
        return BufferPage(json.arrays(r.body, "pallets").mapNotNull { parsePallet(it) })
    }

    /**
     * A blank or whitespace-only barcode is rejected locally, and no request is sent.
     */
    fun scanPallet(tenant: TenantAddress, token: String, barcode: String): PutawayScan {
        val code = barcode.trim()
        if (code.isEmpty()) return PutawayScan(false, "Отсканируйте ШК короба")
        val r = http.getJson("${base(tenant)}/scan-pallet?barcode=${encode(code)}", auth(token))
        if (r.status in 200..299) {
            val palletFields = json.objectFields(r.body, "pallet")
            // A 2xx reply without a pallet object still counts as a failed scan.
            if (palletFields.isEmpty()) return PutawayScan(false, "Сервер не вернул деталь короба $code")
            val items = json.pathObjects(r.body, listOf("pallet", "items")).mapNotNull { itemFromFields(it) }
            return PutawayScan(true, pallet = palletFrom(palletFields, items))
        }
        // On failure the body may carry the pallet's current status and cell, which are passed on
        // to the caller. The last argument marks a network error when the status is 0.
        val status = json.string(r.body, "currentStatus") ?: ""
        val cell = json.string(r.body, "currentLocationAddress") ?: ""
        return PutawayScan(false, extractDetail(r, "Короб не найден"), null, status, cell, r.status == 0)
    }

    /** Разместить короб в ячейку по ШК или адресу ячейки. */
    fun place(tenant: TenantAddress, token: String, palletBarcode: String, cellRaw: String, sessionId: String? = null): PutawayPlace {
        // The same trimmed value goes out as both cellBarcode and cellAddress, so the server can
        // match the cell either way. linkedMapOf keeps the keys in this order in the body.
        val payload = linkedMapOf<String, Any?>(
            "palletBarcode" to palletBarcode.trim(),
            "cellBarcode" to cellRaw.trim(), "cellAddress" to cellRaw.trim(),
        )
        // sessionId is left out of the body when it is null or blank.
        if (!sessionId.isNullOrBlank()) payload["sessionId"] = sessionId
        return placeResult(http.postJson("${base(tenant)}/place", json.obj(payload), auth(token)))
    }

    /** place-packing — размещение короба без указания ячейки. */
    fun placePacking(tenant: TenantAddress, token: String, palletBarcode: String, sessionId: String? = null): PutawayPlace {
        val payload = linkedMapOf<String, Any?>("palletBarcode" to palletBarcode.trim())
        if (!sessionId.isNullOrBlank()) payload["sessionId"] = sessionId
        return placeResult(http.postJson("${base(tenant)}/place-packing", json.obj(payload), auth(token)))
    }

    fun cellSummary(tenant: TenantAddress, token: String, cellRaw: String, palletBarcode: String = ""): PutawayCellSummary {
        val cell = cellRaw.trim()
        // A blank cell gets a default summary without a request. A failed request returns the same
        // default, so the two cases cannot be told apart.
        if (cell.isEmpty()) return PutawayCellSummary()
        // проверка совместимости короба с ячейкой
        val qs = if (palletBarcode.isBlank()) "" else "?palletBarcode=${encode(palletBarcode.trim())}"
        // The cell goes into a path segment, so it must be encoded, and a space becomes %20.
        val r = http.getJson("${tenant.baseUrl}/api/v1/receiving-v2/cell/${encode(cell)}/summary$qs", auth(token))
        if (r.status !in 200..299) return PutawayCellSummary()
        val cellFields = json.objectFields(r.body, "cell")
        val compatFields = json.objectFields(r.body, "compatibility")
        // The top-level ok defaults to true when it is missing. Compatibility ok stays null when
        // absent and is true only for the exact text "true".
        return PutawayCellSummary(
            json.bool(r.body, "ok") ?: true, cellFields["address"] ?: "", json.int(r.body, "count") ?: 0,
            json.objects(r.body, "clients").mapNotNull { row ->
                val name = row["name"] ?: ""
                // Client rows with a blank name are dropped, and a count that is not a number
                // becomes 0.
                if (name.isBlank()) null else PutawayClientCount(name, row["count"]?.toIntOrNull() ?: 0)
            },
            json.objects(r.body, "products").mapNotNull { itemFromFields(it) },
            compatFields["ok"]?.trim()?.let { it == "true" },
            compatFields["code"] ?: "",
        )
    }

    private fun placeResult(r: HttpResult): PutawayPlace {
        // The body's ok overrides the status, so a 200 reply with ok=false fails and an error
        // status with ok=true succeeds. The status decides only when ok is missing.
        val okFlag = json.bool(r.body, "ok") ?: (r.status in 200..299)
        return PutawayPlace(
            ok = okFlag,
            message = extractDetail(r, ""),
            cellAddress = json.string(r.body, "cellAddress") ?: "",
            fullyPlaced = json.bool(r.body, "fullyPlaced") ?: false,
            autoCompleted = json.bool(r.body, "autoCompleted") ?: false,
            duplicate = json.bool(r.body, "duplicate") ?: false,
            networkError = r.status == 0,
            suggestions = json.objects(r.body, "suggestions").mapNotNull {
                // Suggestion rows without a non-empty address are skipped.
                it["address"]?.trim()?.takeIf { s -> s.isNotEmpty() }
            },
        )
    }

    /**
     * The pallet JSON is flattened into a string map so palletFrom can serve both buffer rows and
     * scan replies. bufferedSince falls back to receivingFinishedAt, then acceptedAt.
     */
    private fun parsePallet(raw: String): PutawayPallet? {
        val barcode = json.string(raw, "barcode") ?: ""
        if (barcode.isBlank()) return null
        val fields = mapOf(
            "id" to (json.int(raw, "id")?.toString() ?: ""),
            "barcode" to barcode,
            "dealId" to (json.int(raw, "dealId")?.toString() ?: ""),
            "dealName" to (json.string(raw, "dealName") ?: ""),
            "clientId" to (json.int(raw, "clientId")?.toString() ?: ""),
            "clientName" to (json.string(raw, "clientName") ?: ""),
            "itemsCount" to (json.int(raw, "itemsCount")?.toString() ?: ""),
            "totalQty" to (json.int(raw, "totalQty")?.toString() ?: ""),
            "suggestedCellAddress" to (json.string(raw, "suggestedCellAddress") ?: ""),
            "isReceivingInProgress" to (json.bool(raw, "isReceivingInProgress") ?: false).toString(),
            "bufferedSince" to (
                json.string(raw, "bufferedSince")
                    ?: json.string(raw, "receivingFinishedAt")
                    ?: json.string(raw, "acceptedAt")
                    ?: ""
            ),
        )
        val items = json.pathObjects(raw, listOf("items")).mapNotNull { itemFromFields(it) }
        return palletFrom(fields, items)
    }

    /**
     * A missing or non-numeric id, dealId or clientId becomes null, while a bad count becomes 0.
     */
    private fun palletFrom(fields: Map<String, String>, items: List<PutawayItem> = emptyList()) = PutawayPallet(
        id = fields["id"]?.trim()?.toIntOrNull(),
        barcode = fields["barcode"] ?: "",
        dealId = fields["dealId"]?.trim()?.toIntOrNull(),
        dealName = fields["dealName"] ?: "",
        clientId = fields["clientId"]?.trim()?.toIntOrNull(),
        clientName = fields["clientName"] ?: "",
        itemsCount = fields["itemsCount"]?.trim()?.toIntOrNull() ?: 0,
        totalQty = fields["totalQty"]?.trim()?.toIntOrNull() ?: 0,
        items = items,
        isReceivingInProgress = fields["isReceivingInProgress"]?.trim() == "true",
        bufferedSince = fields["bufferedSince"] ?: "",
        suggestedCellAddress = fields["suggestedCellAddress"] ?: "",
    )

    /**
     * A row is kept if at least one of name, barcode or article is non-blank.
     */
    private fun itemFromFields(row: Map<String, String>): PutawayItem? {
        val productName = row["productName"] ?: ""
        val barcode = row["barcode"] ?: ""
        val article = row["article"] ?: ""
        if (productName.isBlank() && barcode.isBlank() && article.isBlank()) return null
        return PutawayItem(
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
     * A trailing ".0" is removed so "5.0" becomes "5" and parses as an int. "5.5" stays as it is,
     * so quantity falls back to 0. Blank input and the text "null" give null.
     */
    private fun number(raw: String?): String? =
        raw?.trim()?.removeSuffix(".0")?.takeIf { it.isNotEmpty() && it != "null" }

    /**
     * Lookup order is error, then message, then detail, then the fallback.
     */
    private fun extractDetail(r: HttpResult, fallback: String): String =
        json.string(r.body, "error") ?: json.string(r.body, "message") ?: json.string(r.body, "detail") ?: fallback

    /**
     * URLEncoder writes a space as "+", and this is changed to %20, e.g. "A 1" becomes "A%201". A
     * literal plus is already encoded as %2B, so the replace does not touch it.
     */
    private fun encode(v: String) = URLEncoder.encode(v, "UTF-8").replace("+", "%20")
}
