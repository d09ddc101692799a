/*
 * Talks to a tenant's mobile inventory-check HTTP endpoints to scan a box barcode, submit counted
 * quantities, write corrected quantities and read recent discrepancies. Each public call checks
 * its input locally, sends a GET or POST through HttpClient with a bearer token, and reads the
 * reply through JsonCodec. JsonCodec returns flat string maps, which the private mappers turn into
 * result types. Problems are reported through ok=false and a message in the result, and status 0
 * is flagged as a network error. submit builds the JSON body and hands it to submitStoredCount,
 * which can also resend a body stored earlier.
 */
package ru.elmelix.tds.core

import java.net.URLEncoder

class InventoryClient(
    private val http: HttpClient,
    private val json: JsonCodec,
) {
    /**
     * Every endpoint in this class is a path under this prefix.
     */
    private fun base(tenant: TenantAddress): String =
        "${tenant.baseUrl}/api/v1/inventory-check/mobile"

    private fun auth(token: String): Map<String, String> =
        mapOf("Authorization" to "Bearer $token")

    /**
     * A blank barcode returns without any request being made.
     */
    fun scan(tenant: TenantAddress, token: String, barcode: String): InventoryScan {
        val trimmed = barcode.trim()
        if (trimmed.isEmpty()) {
            return InventoryScan(
                ok = false,
                message = "Отсканируйте или введите ШК короба",
            )
        }
        val res = http.getJson(
            "${base(tenant)}/scan?barcode=${encode(trimmed)}",
            auth(token),
        )
        // An explicit "ok" in the body wins over the status. For example, a 404 with no "ok" gives
        // false, and the message comes from extractDetail or falls back to the not-found text.
        val okFlag = json.bool(res.body, "ok") ?: (res.status in 200..299)
        if (!okFlag) {
            return InventoryScan(
                ok = false,
                message = extractDetail(res, "Короб $trimmed не найден"),
                networkError = res.status == 0,
            )
        }
        // A reply accepted as ok still fails here if it carries no "box" fields.
        val boxFields = json.objectFields(res.body, "box")
        if (boxFields.isEmpty()) {
            return InventoryScan(ok = false, message = "Сервер не вернул короб $trimmed")
        }
        // Rows without any identifying field are dropped by lineFromFields. protectedCount is true
        // only when the body says true explicitly.
        val lines = json.pathObjects(res.body, listOf("lines")).mapNotNull(::lineFromFields)
        return InventoryScan(
            ok = true, box = boxFrom(boxFields), lines = lines,
            countToken = json.string(res.body, "countToken").orEmpty(),
            protectedCount = json.bool(res.body, "protectedCount") == true,
        )
    }

    /**
     * Each pair is a stockId, which may be null, and the counted quantity.
     */
    fun submit(
        tenant: TenantAddress,
        token: String,
        barcode: String,
        counts: List<Pair<Int?, Int>>,
        countToken: String = "",
    ): InventorySubmit {
        val trimmed = barcode.trim()
        if (trimmed.isEmpty()) {
            return InventorySubmit(ok = false, message = "Отсканируйте или введите ШК короба")
        }
        if (counts.isEmpty()) {
            return InventorySubmit(ok = false, message = "В коробе нечего сверять")
        }
        // linkedMapOf keeps the JSON keys in the order barcode, counts, countToken.
        val body = json.obj(linkedMapOf<String, Any>(
            "barcode" to trimmed,
            "counts" to counts.map { (stockId, actualQty) ->
                linkedMapOf("stockId" to stockId, "actualQty" to actualQty)
            },
        ).also {
            // countToken is sent only when non-blank. The same condition makes submitStoredCount
            // demand an explicit "ok".
            if (countToken.isNotBlank()) it["countToken"] = countToken
        })
        return submitStoredCount(tenant, token, body, countToken.isNotBlank())
    }

    /**
     * The body is posted unchanged, so a body saved from submit can be retried as it is.
     */
    fun submitStoredCount(
        tenant: TenantAddress,
        token: String,
        body: String,
        requireConfirmation: Boolean = true,
    ): InventorySubmit {
        val res = http.postJson("${base(tenant)}/submit", body, auth(token))
        val okFlag = json.bool(res.body, "ok")
        // A 2xx reply without an explicit "ok" cannot confirm a protected count
        val unconfirmedHttp = requireConfirmation && res.status in 200..299 && okFlag == null
        // Traced cases: with requireConfirmation, a 200 without "ok" is rejected and flagged as
        // unconfirmed and as a network error. Without requireConfirmation, the same reply is
        // accepted. A 500 is rejected even if the body says ok=true.
        val accepted = res.status in 200..299 && (okFlag ?: !requireConfirmation)
        // The reason code is read from "detail.code" first, then from a top-level "code". It feeds
        // the 409 check that sets requiresRecount.
        val code = json.objectFields(res.body, "detail")["code"]
            ?: json.string(res.body, "code").orEmpty()
        // matched defaults to the accepted value when the body has no "matched".
        return InventorySubmit(
            ok = accepted,
            matched = json.bool(res.body, "matched") ?: accepted,
            message = if (unconfirmedHttp)
                "Результат не подтверждён. Повторите тот же сохранённый факт" else extractDetail(res, ""),
            lines = json.pathObjects(res.body, listOf("lines")).map(::lineResult),
            networkError = res.status == 0 || unconfirmedHttp,
            orderReviewRequired = json.bool(res.body, "orderReviewRequired") == true,
            requiresRecount = res.status == 409 && code in setOf(
                "count_scan_invalid", "count_stock_changed", "count_contents_changed",
                "count_box_moved", "count_protection_disabled"),
        )
    }

    /**
     * Unlike submit, the quantities go under "lines", no countToken is sent, and a 2xx reply
     * without "ok" counts as success.
     */
    fun write(
        tenant: TenantAddress,
        token: String,
        barcode: String,
        lines: List<Pair<Int?, Int>>,
    ): InventoryWrite {
        val trimmed = barcode.trim()
        if (trimmed.isEmpty()) {
            return InventoryWrite(ok = false, message = "Отсканируйте или введите ШК короба")
        }
        if (lines.isEmpty()) {
            return InventoryWrite(ok = false, message = "В коробе нечего сверять")
        }
        val body = json.obj(linkedMapOf(
            "barcode" to trimmed,
            "lines" to lines.map { (stockId, actualQty) ->
                linkedMapOf<String, Any?>(
                    "stockId" to stockId,
                    "actualQty" to actualQty,
                )
            },
        ))
        val res = http.postJson("${base(tenant)}/write", body, auth(token))
        return InventoryWrite(
            ok = json.bool(res.body, "ok") ?: (res.status in 200..299),
            message = extractDetail(res, ""),
            results = json.pathObjects(res.body, listOf("results")).map(::lineResult),
            networkError = res.status == 0,
        )
    }

    /**
     * Error details are dropped, so a failed read looks the same as an empty list.
     */
    fun discrepancies(
        tenant: TenantAddress,
        token: String,
        limit: Int = 50,
    ): List<InventoryDiscrepancy> = discrepancyPage(tenant, token, limit).items

    data class DiscrepancyPage(
        val items: List<InventoryDiscrepancy>,
        val error: String = "",
        val ok: Boolean = true,
    )

    fun discrepancyPage(
        tenant: TenantAddress,
        token: String,
        limit: Int = 50,
    ): DiscrepancyPage {
        /**
         * The limit is clamped to 1..200: 0 becomes 1 and 500 becomes 200.
         */
        val safeLimit = limit.coerceIn(1, 200)
        val res = http.getJson("${base(tenant)}/discrepancies?limit=$safeLimit", auth(token))
        if (res.status !in 200..299) return DiscrepancyPage(
            items = emptyList(), ok = false,
            error = extractDetail(res, "Расхождения не прочитаны (${res.status})"),
        )
        val items = json.objects(res.body, "items")
        /**
         * Elsewhere arrays are paired with items by position. mapIndexedNotNull keeps the original
         * index, so a dropped row does not shift the pairing, and a missing array yields an empty
         * list.
         */
        val elsewhereByItem = json.nestedArrays(res.body, "items", "elsewhere")
        return DiscrepancyPage(items.mapIndexedNotNull { index, row ->
            discrepancyFrom(row, elsewhereByItem.getOrNull(index).orEmpty().mapNotNull(::elsewhereFrom))
        })
    }

    /**
     * An id that does not parse as an integer, including a decimal, becomes null.
     */
    private fun boxFrom(fields: Map<String, String>): InventoryBox =
        InventoryBox(
            id = fields["id"]?.trim()?.toIntOrNull(),
            barcode = fields["barcode"].orEmpty(),
            status = fields["status"].orEmpty(),
            locationAddress = fields["locationAddress"].orEmpty(),
            clientName = fields["clientName"].orEmpty(),
        )

    /**
     * Returns null when productName, article, barcode and stockId are all absent or blank.
     */
    private fun lineFromFields(row: Map<String, String>): InventoryLine? {
        val productName = row["productName"].orEmpty()
        val article = row["article"].orEmpty()
        val barcode = row["barcode"].orEmpty()
        val stockId = number(row["stockId"])?.toIntOrNull()
        if (productName.isBlank() && article.isBlank() && barcode.isBlank() && stockId == null) return null
        return InventoryLine(
            stockId = stockId,
            productId = number(row["productId"]).orEmpty(),
            productName = productName,
            article = article,
            barcode = barcode,
            clientId = number(row["clientId"])?.toIntOrNull(),
            clientName = row["clientName"].orEmpty(),
            expectedQty = number(row["expectedQty"])?.toIntOrNull() ?: 0,
            defectQty = number(row["defectQty"])?.toIntOrNull() ?: 0,
            reservedQty = number(row["reservedQty"])?.toIntOrNull() ?: 0,
            imageUrl = row["imageUrl"]?.trim().takeUnless { it == "null" }.orEmpty(),
            pickedQty = number(row["pickedQty"])?.toIntOrNull() ?: 0,
            expectedShelfQty = number(row["expectedShelfQty"])?.toIntOrNull(),
            orderContextComplete = row["orderContextComplete"] == "true")
    }

    /**
     * actual falls back to "newQty" and then to 0. matched and ok are false only for the exact
     * text "false", so an absent value or "0" gives true.
     */
    private fun lineResult(row: Map<String, String>): InventoryLineResult =
        InventoryLineResult(
            stockId = number(row["stockId"])?.toIntOrNull(),
            productId = number(row["productId"]).orEmpty(),
            productName = row["productName"].orEmpty(),
            expected = number(row["expected"])?.toIntOrNull() ?: 0,
            actual = number(row["actual"])?.toIntOrNull()
                ?: number(row["newQty"])?.toIntOrNull() ?: 0,
            matched = row["matched"]?.trim()?.let { it != "false" } ?: true,
            ok = row["ok"]?.trim()?.let { it != "false" } ?: true,
            error = row["error"].orEmpty(),
        )

    /**
     * Entries without a barcode are discarded.
     */
    private fun elsewhereFrom(row: Map<String, String>): InventoryElsewhere? {
        val barcode = row["barcode"].orEmpty()
        if (barcode.isBlank()) return null
        return InventoryElsewhere(barcode, row["locationAddress"].orEmpty(),
            number(row["qty"])?.toIntOrNull() ?: 0)
    }

    /**
     * Returns null when barcode, productId and storagePlaceId are all missing.
     */
    private fun discrepancyFrom(
        row: Map<String, String>,
        elsewhere: List<InventoryElsewhere>,
    ): InventoryDiscrepancy? {
        val barcode = row["barcode"].orEmpty()
        val productId = number(row["productId"]).orEmpty()
        val storagePlaceId = number(row["storagePlaceId"])?.toIntOrNull()
        if (barcode.isBlank() && productId.isBlank() && storagePlaceId == null) return null
        return InventoryDiscrepancy(
            id = number(row["id"])?.toIntOrNull(),
            at = row["at"].orEmpty(),
            barcode = barcode,
            storagePlaceId = storagePlaceId,
            productId = productId,
            productName = row["productName"].orEmpty(),
            article = row["article"].orEmpty(),
            productBarcode = row["productBarcode"].orEmpty(),
            vendorCode = row["vendorCode"].orEmpty(),
            wbArticle = row["wbArticle"].orEmpty(),
            clientId = number(row["clientId"])?.toIntOrNull(),
            expected = number(row["expected"])?.toIntOrNull() ?: 0,
            actual = number(row["actual"])?.toIntOrNull() ?: 0,
            userName = row["userName"].orEmpty(),
            elsewhere = elsewhere,
            elsewhereMoreCount = number(row["elsewhereMoreCount"])?.toIntOrNull() ?: 0,
        )
    }

    /**
     * Trims the text, strips one trailing ".0" so that "5.0" becomes "5", and maps empty or "null"
     * to null. "5.5" is kept, and toIntOrNull then gives null, which callers replace with 0.
     */
    private fun number(raw: String?): String? =
        raw?.trim()?.removeSuffix(".0")?.takeIf { it.isNotEmpty() && it != "null" }

    /**
     * The message is looked up in this order: detail.message, error, message, detail, then the
     * caller's fallback.
     */
    private fun extractDetail(res: HttpResult, fallback: String): String =
        json.objectFields(res.body, "detail")["message"]
            ?: json.string(res.body, "error")
            ?: json.string(res.body, "message")
            ?: json.string(res.body, "detail")
            ?: fallback

    /**
     * URLEncoder uses form encoding, where a space becomes "+". Replacing "+" with "%20" turns "A
     * B" into "A%20B". A literal "+" in the input was already encoded as "%2B", so the replacement
     * does not touch it.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
