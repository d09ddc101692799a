/*
 * Wraps the tenant's mobile ship-out HTTP endpoints under /api/v1/fbs. It lists open and assembled
 * supplies, walks every page without duplicates, starts a batch close, polls its operation, marks
 * a handover, and reads the feature flag. Every request carries the Bearer header from auth, and
 * JsonCodec parses the responses. Non-2xx responses become result objects such as ok = false, an
 * error text from extractDetail, or null, rather than exceptions. The call order is that
 * closeBatch yields an operationId, which the caller then passes to operation() repeatedly to
 * learn the outcome.
 */
package ru.elmelix.tds.core

import java.net.URLEncoder

/**
 * Клиент мобильного ship-out: список поставок, batch-закрытие с опросом операции,
 * отметка «Передано». Запросы идут с Bearer-токеном арендатора, JSON разбирается здесь же.
 */
class ShipoutClient(
    private val http: HttpClient,
    private val json: JsonCodec,
) {

    /**
     * Result of one or more list requests; ok = false comes with an error text and no rows, and
     * truncated is only ever set by listAll.
     */
    data class ListPage(
        val supplies: List<ShipoutSupply> = emptyList(),
        val total: Int = 0,
        val error: String = "",
        val ok: Boolean = true,
        val pages: Int = 1,
        val truncated: Boolean = false,
    )

    /**
     * Sent as the limit query parameter by both list and handoverPending.
     */
    private val pageSize = 50

    private fun base(tenant: TenantAddress) = tenant.baseUrl + "/api/v1/fbs"
    private fun auth(token: String) = mapOf("Authorization" to "Bearer $token")

    /** Открытые и собранные поставки арендатора. */
    fun list(tenant: TenantAddress, token: String, page: Int = 1): ListPage =
        listPage("${base(tenant)}/supplies?status=open,assembled&limit=$pageSize&page=$page", token)

    /**
     * Все страницы списка (по [pageSize] строк) без повторов id. Читаем не больше [maxPages]
     * страниц; если их больше, ставим `truncated`.
     */
    fun listAll(tenant: TenantAddress, token: String, maxPages: Int = 60): ListPage {
        val collected = mutableListOf<ShipoutSupply>()
        // Tracks supply ids already collected, so a supply returned on two pages is kept once, at
        // its first position.
        val seen = HashSet<Int>()
        var total = 0
        var pages = 1
        var page = 1
        var last: ListPage? = null
        // The pages bound is refreshed from each response; for example, a reply of pages=3 fetches
        // pages 1 to 3, while pages=80 with maxPages=60 stops after page 60.
        while (page <= pages && page <= maxPages) {
            val part = list(tenant, token, page)
            last = part
            // One failed page discards everything collected so far and returns that page's error.
            if (!part.ok) return part
            // Keeps the largest total reported by any page.
            if (part.total > total) total = part.total
            pages = part.pages
            part.supplies.forEach { s -> if (seen.add(s.id)) collected.add(s) }
            // An empty page ends the walk early, even if the reported page count is higher.
            if (part.supplies.isEmpty()) break
            page++
        }
        // Uses the page count from the last response; pages=61 with maxPages=60 gives truncated =
        // true.
        val truncated = (last?.pages ?: 1) > maxPages
        return ListPage(collected, total, pages = last?.pages ?: 1, truncated = truncated)
    }

    /** Очередь «Отметить переданной». */
    fun handoverPending(tenant: TenantAddress, token: String): ListPage =
        listPage("${base(tenant)}/supplies?handoverPending=1&limit=$pageSize", token)

    /** Старт batch-закрытия: даёт `operationId` для опроса. */
    fun closeBatch(tenant: TenantAddress, token: String, supplyIds: List<Int>, operationId: String): ShipoutCloseStart {
        val res = http.postJson(
            "${base(tenant)}/supplies/close-batch",
            json.obj(linkedMapOf("supplyIds" to supplyIds, "operationId" to operationId)),
            auth(token),
        )
        // Status 0 or 5xx means the close may still have happened, so return the caller's
        // operationId with unknownOutcome set and let it poll for the real outcome instead of
        // reporting the supplies as still open.
        if (res.status == 0 || res.status >= 500) {
            return ShipoutCloseStart(false, false, operationId,
                extractDetail(res, "Ответ потерян; сверяем итог на сервере, чтобы не назвать закрытое открытым."),
                unknownOutcome = true)
        }
        // Any other non-2xx reply is a definite failure, so the operationId is left empty and
        // there is nothing to poll.
        if (res.status !in 200..299) {
            return ShipoutCloseStart(false, false, "", extractDetail(res, "Пачку закрыть не удалось (${res.status})"))
        }
        // When the body has no accepted flag, an HTTP 202 status counts as accepted.
        val accepted = json.bool(res.body, "accepted") ?: (res.status == 202)
        // The server's operationId wins; a missing or blank one falls back to the caller's id.
        val opId = json.string(res.body, "operationId").orEmpty().ifBlank { operationId }
        val rows = json.pathObjects(res.body, listOf("results")).mapNotNull(::rowFrom)
        return ShipoutCloseStart(true, accepted, opId, rows = rows)
    }

    /** Статус операции закрытия по `operationId`. */
    fun operation(tenant: TenantAddress, token: String, operationId: String): ShipoutOperation? {
        // A blank id returns null without sending a request.
        if (operationId.isBlank()) return null
        val res = http.getJson("${base(tenant)}/supplies/close-operations/${encode(operationId)}", auth(token))
        // Both a non-2xx reply and a missing operation object return null, so the caller cannot
        // tell them apart.
        if (res.status !in 200..299) return null
        val op = json.pathFields(res.body, listOf("operation"))
        if (op.isEmpty()) return null
        return ShipoutOperation(
            operationId = op["operationId"]?.trim().orEmpty().ifBlank { operationId },
            status = op["status"]?.trim().orEmpty(),
            results = json.pathObjects(res.body, listOf("operation", "results")).mapNotNull(::rowFrom),
        )
    }

    /** Отметка «Передано» для поставки, с необязательной заметкой. */
    fun handover(tenant: TenantAddress, token: String, supplyId: Int, note: String = ""): ShipoutHandover {
        val body = LinkedHashMap<String, Any?>()
        // The note is sent trimmed and only when it is non-blank; otherwise the body is an empty
        // JSON object.
        if (note.isNotBlank()) body["note"] = note.trim()
        val res = http.postJson("${base(tenant)}/supplies/${encode(supplyId.toString())}/handover", json.obj(body), auth(token))
        // A 2xx body without an ok field still counts as success; only an explicit false fails it.
        val ok = res.status in 200..299 && (json.bool(res.body, "ok") != false)
        val sid = json.int(res.body, "supplyId") ?: supplyId
        return ShipoutHandover(ok, sid, if (ok) "" else extractDetail(res, "Не удалось отметить передачу"))
    }

    /** Включён ли мобильный ship-out в публичных настройках арендатора. */
    fun enabled(tenant: TenantAddress, token: String): Boolean {
        val res = http.getJson("${tenant.baseUrl}/api/v1/settings/public", auth(token))
        // Both a non-2xx reply and a missing flag mean the feature is off.
        return if (res.status in 200..299) json.bool(res.body, "fbsShipoutMobileEnabled") ?: false else false
    }

    private fun listPage(url: String, token: String): ListPage {
        val res = http.getJson(url, auth(token))
        if (res.status !in 200..299) {
            return ListPage(error = extractDetail(res, "Не удалось загрузить список (${res.status})"), ok = false)
        }
        val supplies = json.arrays(res.body, "supplies").mapNotNull(::parseSupply)
        // Without a total field, the count of parsed supplies on this page is used instead.
        val total = json.int(res.body, "total") ?: supplies.size
        // A missing pages field means 1, and 0 or negative values are raised to 1.
        val pages = (json.int(res.body, "pages") ?: 1).coerceAtLeast(1)
        return ListPage(supplies, total, pages = pages)
    }

    private fun parseSupply(raw: String): ShipoutSupply? {
        // Array entries without an integer id are dropped from the page.
        val id = json.int(raw, "id") ?: return null
        return ShipoutSupply(
            id = id,
            name = json.string(raw, "name").orEmpty(),
            clientName = json.string(raw, "clientName").orEmpty(),
            platform = json.string(raw, "platform").orEmpty(),
            status = json.string(raw, "status").orEmpty(),
            warehouse = json.string(raw, "warehouseLabel").orEmpty().ifBlank {
                json.string(raw, "wbWarehouseName").orEmpty()
            }.trim(),
            totalOrders = json.int(raw, "totalOrders") ?: 0,
            notPackedOrders = json.int(raw, "notPackedOrders") ?: 0,
            shippableOrders = json.int(raw, "shippableOrders") ?: 0,
            readyToClose = json.bool(raw, "readyToClose") ?: false,
            closableNow = json.bool(raw, "closableNow") ?: false,
            trbxCount = json.int(raw, "trbxCount") ?: 0,
            closedOnWb = json.bool(raw, "closedOnWb") ?: false,
        )
    }

    private fun rowFrom(o: Map<String, String>): ShipoutCloseRow? {
        // Parsing goes through Double, so "12.0" becomes 12, and a missing or unparsable value
        // becomes 0.
        val sid = o["supplyId"]?.trim()?.toDoubleOrNull()?.toInt() ?: 0
        val name = o["name"].orEmpty()
        // A row is dropped only when it has neither a supply id nor a name.
        if (sid == 0 && name.isBlank()) return null
        return ShipoutCloseRow(
            supplyId = sid,
            name = name,
            clientName = o["clientName"].orEmpty(),
            ok = o["ok"]?.trim() == "true",
            closed = o["closed"]?.trim() == "true",
            parked = o["parked"]?.trim() == "true",
            code = o["code"]?.trim()?.toDoubleOrNull()?.toInt() ?: 0,
            shipped = o["shipped"]?.trim()?.toDoubleOrNull()?.toInt() ?: 0,
            detail = o["detail"].orEmpty().removePrefix("null").trim(),
            recoveryCode = o["recoveryCode"].orEmpty().removePrefix("null").trim(),
        )
    }

    /** Текст ошибки из `detail`, `error` или `message` ответа, иначе [fallback]. */
    private fun extractDetail(res: HttpResult, fallback: String): String =
        json.string(res.body, "detail") ?: json.string(res.body, "error") ?: json.string(res.body, "message") ?: fallback

    /**
     * URLEncoder form-encodes spaces as +, which is swapped for %20 because the value is a path
     * segment; for example, "op 1" becomes "op%201".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
