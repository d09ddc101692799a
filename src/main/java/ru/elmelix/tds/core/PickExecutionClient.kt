/*
 * Fetches one page of pick execution targets for a card from a tenant's queue summary endpoint and
 * turns the JSON body into a PickExecutionPage. Before any rows are read, the response must echo
 * the filter scope that was requested. Missing totals become -1, and missing row ids or actorId
 * become 0; PickExecutionCollector and PickExecutionNavigation reject those values.
 */
package ru.elmelix.tds.core

import java.net.URLEncoder

class PickExecutionClient(private val http: HttpClient, private val json: JsonCodec) {
    fun page(
        tenant: TenantAddress,
        token: String,
        cardKey: String,
        cursor: String? = null,
        clientId: Int? = null,
        sheetId: Int? = null,
        warehouseCode: String = ""
    ): PickExecutionPage {
        // The row limit is the same constant the collector uses to bound page size, so a full page
        // never exceeds what it accepts.
        val parameters = mutableListOf("cardKey=${cardKey.encodeParam()}", "limit=$MAX_EXECUTION_PAGE_ROWS")
        cursor?.let { parameters += "cursor=${it.encodeParam()}" }
        clientId?.let { parameters += "clientId=$it" }
        sheetId?.let { parameters += "sheetId=$it" }
        // warehouseCode is sent even when empty, so the scope check below compares against exactly
        // what was requested.
        parameters += "warehouseCode=${warehouseCode.encodeParam()}"
        val response = http.getJson(
            "${tenant.baseUrl}/api/v1/fbs/pick/queue/summary/targets?${parameters.joinToString("&")}",
            mapOf("Authorization" to "Bearer $token")
        )
        check(response.status in 200..299) { "Execution target fetch failed: ${response.status}" }
        val body = response.body
        // A null clientId or sheetId matches only a null value from the body, and a missing
        // warehouseCode counts as empty, so an unfiltered request rejects a scoped reply.
        require(
            json.int(body, "clientId") == clientId &&
                json.int(body, "sheetId") == sheetId &&
                (json.string(body, "warehouseCode").orEmpty()) == warehouseCode
        ) { "Foreign execution filter scope" }
        return PickExecutionPage(
            cardKey = json.string(body, "cardKey").orEmpty(),
            targetTotal = json.int(body, "targetTotal") ?: -1,
            remainingTotal = json.int(body, "remainingTotal") ?: -1,
            targets = json.objects(body, "targets").map { row ->
                PickExecutionTarget(
                    orderId = row["orderId"]?.toIntOrNull() ?: 0,
                    lineId = row["lineId"].orEmpty(),
                    stockId = row["stockId"]?.toIntOrNull() ?: 0,
                    productId = row["productId"].orEmpty(),
                    barcode = row["barcode"].orEmpty(),
                    remaining = row["remaining"]?.toIntOrNull() ?: 0,
                    simplePacking = row["simplePacking"] == "true"
                )
            },
            nextCursor = json.string(body, "nextCursor"),
            hasMore = json.bool(body, "hasMore") ?: error("Missing pagination state"),
            actorId = json.objectFields(body, "scope")["actorId"]?.toIntOrNull() ?: 0,
            partialShortageCardContextVersion =
                json.int(body, "partialShortageCardContextVersion") ?: 0
        )
    }

    /**
     * Form encoding turns spaces into "+", which is valid in a query string.
     */
    private fun String.encodeParam(): String = URLEncoder.encode(this, "UTF-8")
}
