/*
 * Sends a dobor request for one order line as a JSON POST and turns the reply into a DoborResult,
 * then polls that operation with a GET by marker and turns the reply into a DoborStatus. Both
 * calls build the URL base and headers the same way from tenant and token. The marker from dobor,
 * or the caller's operationId when the reply has none, is what status needs, so dobor comes first.
 * HTTP status 0 is read as no connection and 404 as not found.
 */
package ru.elmelix.tds.core

/**
 * Клиент добора: запрос добора по позиции заказа и опрос его состояния по marker.
 */
class DoborClient(
    private val http: HttpClient,
    private val json: JsonCodec,
    /** Пусто — заголовок X-Operator-Id не отправляется. */
    private val operatorId: () -> String = { "" },
) {
    private fun base(tenant: TenantAddress): String = "${tenant.baseUrl}/api/v1/fbs"

    // operatorId is invoked on every request, so a changed value applies to the next call.
    private fun auth(token: String): Map<String, String> = HashMap<String, String>().apply {
        put("Authorization", "Bearer $token")
        operatorId().takeIf { it.isNotBlank() }?.let { put("X-Operator-Id", it) }
    }

    /**
     * Поля quantity, stockIds и operationId попадают в тело запроса, только если заданы
     * (не null, не пусто, не пробелы).
     */
    fun dobor(
        tenant: TenantAddress, token: String, orderId: Int, lineId: String,
        quantity: Int? = null, stockIds: List<Int> = emptyList(), operationId: String = "",
    ): DoborResult {
        // Only the given fields are sent: quantity null with stockIds [3] gives the body
        // {"stockIds":[3]}.
        val body = HashMap<String, Any>()
        if (quantity != null) body["quantity"] = quantity
        if (stockIds.isNotEmpty()) body["stockIds"] = stockIds
        if (operationId.isNotBlank()) body["operationId"] = operationId
        val r = http.postJson(
            "${base(tenant)}/picking/$orderId/line/$lineId/dobor", json.obj(body), auth(token)
        )
        // Записи без разбираемого stockId или с неположительным quantity пропускаются.
        fun allocs(key: String) = json.objects(r.body, key).mapNotNull {
            val id = it["stockId"]?.trim()?.toIntOrNull() ?: return@mapNotNull null
            // A missing or unparsable quantity becomes 0, so the entry is dropped by the check
            // below.
            val qty = it["quantity"]?.trim()?.toIntOrNull() ?: 0
            if (qty <= 0) return@mapNotNull null
            DoborAllocation(id, qty, it["container"].orEmpty().trim())
        }
        val allocations = allocs("allocations")
        val applied = allocs("applied")
        // ok falls back to a 2xx status when the reply has no "ok" flag; quantity falls back to
        // the sum of allocations, so allocations of 2 and 3 give 5.
        return DoborResult(
            ok = json.bool(r.body, "ok") ?: (r.status in 200..299),
            allocations = allocations,
            applied = applied,
            quantity = json.int(r.body, "quantity") ?: allocations.sumOf { it.quantity },
            missing = json.int(r.body, "missing") ?: 0,
            // Без marker в ответе ключом операции остаётся свой operationId.
            marker = json.string(r.body, "marker").orEmpty().ifBlank { operationId },
            message = message(r.body, r.status),
            code = json.string(r.body, "code").orEmpty(),
            networkError = r.status == 0,
            notFound = r.status == 404,
        )
    }

    // Order of precedence: "text", then "detail", then a fixed text by status; other statuses give
    // an empty message.
    private fun message(body: String, status: Int): String = json.string(body, "text").orEmpty().ifBlank {
        json.string(body, "detail").orEmpty().ifBlank {
            when (status) {
                0 -> "Нет связи с сервером"
                403 -> "Недостаточно прав"
                501 -> "Частичный добор отключён администратором"
                else -> ""
            }
        }
    }

    /** Состояние ранее запрошенного добора по его marker. */
    fun status(
        tenant: TenantAddress, token: String, orderId: Int, lineId: String, marker: String,
    ): DoborStatus {
        val r = http.getJson("${base(tenant)}/picking/dobor/$marker", auth(token))
        val state = json.string(r.body, "state").orEmpty()
        val outcome = json.string(r.body, "outcome").orEmpty()
        // Ответ относится к другой позиции, если сервер вернул иной orderId или непустой иной lineId.
        val replyOrderId = json.int(r.body, "orderId")
        val replyLineId = json.string(r.body, "lineId").orEmpty()
        // For a request with orderId 7 and lineId "A", a reply with orderId 7 and an empty lineId
        // still matches, while lineId "B" marks it as another line.
        val otherLine = (replyOrderId != null && replyOrderId != orderId) ||
            (replyLineId.isNotBlank() && replyLineId != lineId)
        // A 404 or a mismatched line makes terminal false whatever the state or outcome.
        val notFound = r.status == 404
        return DoborStatus(
            marker = marker,
            state = state,
            terminal = !notFound && !otherLine && (outcome == "applied" || outcome == "refused"
                || state == "committed" || state == "compensated"),
            applied = json.objects(r.body, "allocations").mapNotNull {
                // Unlike dobor, ids and quantities are not trimmed, zero quantities are kept and
                // container stays empty.
                DoborAllocation(it["stockId"]?.toIntOrNull() ?: return@mapNotNull null, it["quantity"]?.toIntOrNull() ?: 0)
            },
            message = json.string(r.body, "text").orEmpty()
                .ifBlank { json.string(r.body, "detail").orEmpty() },
            networkError = r.status == 0,
            outcome = outcome,
            routeMissing = notFound,
            bindingMismatch = otherLine,
        )
    }

}
