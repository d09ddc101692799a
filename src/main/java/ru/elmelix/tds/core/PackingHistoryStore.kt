package ru.elmelix.tds.core

/**
 * История подтверждённых упаковок одного владельца на одной станции и в одной сессии.
 * Читается и пишется только для текущей области ([currentScope]); в историю попадают лишь
 * закрытые сервером заказы с id, без повторов пары сессия–заказ, новые первыми, не больше
 * [LIMIT] строк.
 */
class PackingHistoryStore(
    private val storage: PackingHistoryStorage,
    private val json: JsonCodec,
    private val currentScope: () -> PackingHistoryScope?,
) {
    fun load(scope: PackingHistoryScope): List<PackingHistoryRecord> {
        if (currentScope() != scope) return emptyList()
        val raw = storage.read(key(scope)) ?: return emptyList()
        return json.objects(raw, ROWS).mapNotNull(::record).take(LIMIT)
    }

    fun appendClosed(scope: PackingHistoryScope, view: PackingView): PackingHistoryAppend {
        val rows = load(scope)
        val order = view.order
        val orderId = order?.id
        if (currentScope() != scope || view.state != PackingBoard.State.CLOSED || orderId == null) {
            return PackingHistoryAppend(false, rows)
        }
        if (rows.any { it.sessionId == view.sessionId && it.orderId == orderId }) {
            return PackingHistoryAppend(false, rows)
        }
        val next = (listOf(
            PackingHistoryRecord(
                orderId = orderId,
                sessionId = view.sessionId,
                orderNumber = PackingBoard.orderNumber(order),
                productName = order.productName,
                imageUrl = order.imageUrl,
                article = order.article,
                sellerArticle = order.sellerArticle,
                boxHint = view.boxHint,
                supplyWarehouse = view.supplyWarehouse,
                supplyBasket = view.supplyBasket,
                deadlineLabel = order.deadline.label,
                deadlineLevel = order.deadline.level,
                closedAt = view.closedAt,
            ),
        ) + rows).take(LIMIT)
        // A failed write, or a scope that changed meanwhile, leaves the history as it was.
        if (currentScope() != scope || !storage.write(key(scope), json.obj(mapOf(ROWS to next.map(::fields))))) {
            return PackingHistoryAppend(false, rows)
        }
        return PackingHistoryAppend(true, next)
    }

    private fun key(scope: PackingHistoryScope) =
        "history.${scope.ownerKey}.${scope.stationId}.${scope.sessionId}"

    private fun fields(row: PackingHistoryRecord): Map<String, Any?> = linkedMapOf(
        "orderId" to row.orderId,
        "sessionId" to row.sessionId,
        "orderNumber" to row.orderNumber,
        "productName" to row.productName,
        "imageUrl" to row.imageUrl,
        "article" to row.article,
        "sellerArticle" to row.sellerArticle,
        "boxHint" to row.boxHint,
        "supplyWarehouse" to row.supplyWarehouse,
        "supplyBasket" to row.supplyBasket,
        "deadlineLabel" to row.deadlineLabel,
        "deadlineLevel" to row.deadlineLevel,
        "closedAt" to row.closedAt,
    )

    private fun record(m: Map<String, String>): PackingHistoryRecord? {
        val orderId = m["orderId"]?.toIntOrNull() ?: return null
        val sessionId = m["sessionId"] ?: return null
        return PackingHistoryRecord(
            orderId, sessionId,
            m["orderNumber"].orEmpty(), m["productName"].orEmpty(), m["imageUrl"].orEmpty(),
            m["article"].orEmpty(), m["sellerArticle"].orEmpty(), m["boxHint"].orEmpty(),
            m["supplyWarehouse"].orEmpty(), m["supplyBasket"].orEmpty(),
            m["deadlineLabel"].orEmpty(), m["deadlineLevel"].orEmpty(), m["closedAt"].orEmpty(),
        )
    }

    private companion object {
        const val ROWS = "rows"
        const val LIMIT = 10
    }
}
