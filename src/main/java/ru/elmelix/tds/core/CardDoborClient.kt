/*
 * Submits a dobor (refill) request for a partial-shortage parent operation and polls its status,
 * turning each HTTP reply into a CardDoborResult. Both submit and status pass through safe and
 * then answer, so a thrown error and a rejected reply end the same way. answer first checks that
 * the reply belongs to this request, parent and card. It then checks that the totals and children
 * add up and that the state is a supported final one. Only then does it report the operation as
 * terminal; otherwise it falls back to the request's own quantities.
 */
package ru.elmelix.tds.core

class CardDoborClient(private val http: HttpClient, private val json: JsonCodec) {
    /**
     * Submit posts to this path, and status appends the request's own operationId to it.
     */
    private fun url(t: TenantAddress, r: CardDoborRequest): String =
        "${t.baseUrl}/api/v1/fbs/pick/partial-shortage/${r.parent.operationId}/dobor"

    private fun auth(token: String) = mapOf("Authorization" to "Bearer $token")

    fun submit(t: TenantAddress, token: String, r: CardDoborRequest): CardDoborResult =
        answer(r, safe { http.postJson(url(t, r), r.body, auth(token)) })

    fun status(t: TenantAddress, token: String, r: CardDoborRequest): CardDoborResult =
        answer(r, safe { http.getJson("${url(t, r)}/${r.operationId}", auth(token)) })

    /**
     * Any throwable becomes status 0 with an empty body. Because 0 lies outside 200..299 and is
     * not 409, answer can then never report terminal, canReplay or bindingMismatch.
     */
    private fun safe(call: () -> HttpResult): HttpResult =
        try { call() } catch (e: Throwable) { HttpResult(0, "") }

    /**
     * Builds the result from three independent verdicts: bound (identity), validShape (arithmetic)
     * and validFinal (state). A separate validReplay covers an idempotent reply that carries no
     * request fields.
     */
    private fun answer(r: CardDoborRequest, h: HttpResult): CardDoborResult {
        val doc = h.body
        val cardContext = r.context
        // Ответ должен относиться к этому запросу, родительской операции и карточке.
        val bound = json.int(doc, "cardDoborVersion") == 1 &&
            json.string(doc, "operationId") == r.operationId &&
            json.string(doc, "parentOperationId") == r.parent.operationId &&
            json.string(doc, "parentRequestFingerprint") == r.parent.requestFingerprint &&
            json.string(doc, "parentCardContextFingerprint") == cardContext.fingerprint &&
            json.string(doc, "requestFingerprint") == r.fingerprint &&
            json.int(doc, "actorId") == cardContext.actorId &&
            json.int(doc, "clientId") == cardContext.clientId &&
            json.string(doc, "cardKey") == cardContext.cardKey &&
            json.string(doc, "productId") == cardContext.members.first().productId &&
            json.int(doc, "sourceStockId") == cardContext.members.first().stockId &&
            json.int(doc, "chosenStockId") == r.chosenStockId
        // Missing totals become -1, so an absent appliedQty fails the 0..requested range check
        // below.
        val requested = json.int(doc, "requestedQty") ?: -1
        val applied = json.int(doc, "appliedQty") ?: -1
        val remaining = json.int(doc, "remainingQty") ?: -1
        val state = json.string(doc, "state").orEmpty()
        val children = json.objects(doc, "children")
        // An applied child is accepted only if it is also fully applied and marked terminal.
        val allowedChildStates = setOf("applied", "pending", "unknown", "refused")

        // Каждый ребёнок уникален и привязан к строке карточки, складу-источнику и выбранному складу.
        val childOperationIds = children.map { it["operationId"] ?: "" }
        // A non-numeric orderId becomes null, so such a child cannot match any card member.
        val childLines = children.map { it["orderId"]?.toIntOrNull() to it["lineId"] }
        // A blank operation id, a duplicate operation id or a duplicate order/line pair rejects
        // all children at once.
        val validChildren = childOperationIds.none { it.isBlank() } &&
            childOperationIds.distinct().size == childOperationIds.size &&
            childLines.distinct().size == childLines.size &&
            children.all { child ->
                val childMember = cardContext.members.firstOrNull {
                    // A child is matched to a card member by both order id and line id.
                    child["orderId"]?.toIntOrNull() == it.orderId && it.lineId == child["lineId"]
                }
                // A missing quantity becomes -1, which fails the 1..remaining check. For example,
                // a member with 3 remaining allows a child quantity of 1 to 3.
                val childRequested = child["quantity"]?.toIntOrNull() ?: -1
                val childApplied = child["appliedQty"]?.toIntOrNull() ?: -1
                // Each child must move stock from its member's stock to the chosen stock. Its
                // applied count must lie between 0 and its quantity.
                childMember != null &&
                    child["fromStockId"]?.toIntOrNull() == childMember.stockId &&
                    child["stockId"]?.toIntOrNull() == r.chosenStockId &&
                    childRequested in 1..childMember.remaining &&
                    childApplied in 0..childRequested &&
                    child["state"] in allowedChildStates &&
                    (child["state"] != "applied" || childApplied == childRequested && child["terminal"] == "true")
            }
        // Итоги согласованы между собой и с суммами по детям.
        val validShape = requested == r.requestedQty &&
            applied in 0..requested &&
            remaining == requested - applied &&
            validChildren &&
            children.sumOf { it["appliedQty"]?.toIntOrNull() ?: 0 } == applied &&
            (children.isEmpty() || children.sumOf { it["quantity"]?.toIntOrNull() ?: 0 } == requested)
        // Повторный ответ: операция ещё не определена, полей запроса и детей нет.
        val validReplay = h.status == 200 &&
            json.int(doc, "cardDoborVersion") == 1 &&
            json.string(doc, "operationId") == r.operationId &&
            json.string(doc, "parentOperationId") == r.parent.operationId &&
            state == "unknown" &&
            json.bool(doc, "terminal") == false &&
            json.bool(doc, "pending") == true &&
            json.string(doc, "requestFingerprint").isNullOrBlank() &&
            listOf(
                "parentRequestFingerprint", "parentCardContextFingerprint", "cardKey", "productId",
            ).all { json.string(doc, it) == null } &&
            listOf(
                "actorId",
                "clientId",
                "sourceStockId",
                "chosenStockId",
                "requestedQty",
                "appliedQty",
                "remainingQty",
            ).all { json.int(doc, it) == null } &&
            children.isEmpty()
        // Конечное состояние подтверждается итогами и состояниями детей.
        val validFinal = when (state) {
            "applied" -> applied == requested && remaining == 0 && children.isNotEmpty() &&
                children.all { it["state"] == "applied" }
            "refused" -> applied == 0 && json.bool(doc, "noEffect") == true
            else -> false
        }
        // Worked example: requested 5 and applied 3 require remaining 2, children quantities
        // summing to 5 and children applied counts summing to 3. In that case a 2xx pending reply
        // without needsReview can be replayed. State applied is final only with 5 applied, 0
        // remaining and every child applied. State refused is final with 0 applied and noEffect
        // set, even under HTTP 409. A 2xx reply that is neither a valid replay nor bound and
        // well-formed sets bindingMismatch. Such a reply reports 0 applied and the request's own
        // quantity as both requested and remaining.
        return CardDoborResult(
            state = state,
            // Отказ может прийти и с кодом 409.
            terminal = (h.status in 200..299 || state == "refused" && h.status == 409) &&
                bound &&
                validShape &&
                validFinal &&
                json.bool(doc, "terminal") == true && json.bool(doc, "pending") == false,
            // Для непривязанного или неполного ответа количества берутся из запроса.
            appliedQty = if (bound && validShape) applied else 0,
            requestedQty = if (!bound || !validShape) r.requestedQty else requested,
            remainingQty = if (!bound || !validShape) r.requestedQty else remaining,
            canReplay = validReplay ||
                (h.status in 200..299 && bound && validShape && state == "pending" &&
                    json.bool(doc, "needsReview") != true),
            message = json.string(doc, "text").orEmpty().ifBlank { json.string(doc, "detail").orEmpty() },
            httpStatus = h.status,
            bindingMismatch = h.status in 200..299 && !validReplay && (!bound || !validShape),
            needsReview = bound && validShape && json.bool(doc, "needsReview") == true,
        )
    }
}
