/*
 * Turns a pick card into a partial-shortage context by reading pages through readPage until the
 * collector has no next cursor. All of this runs under a deadline that stillWanted can also
 * cancel. Each page must be version 1, stay within MAX_MEMBERS targets, and hold only targets that
 * are not simple packing and that match the chosen stock and product. The collected members must
 * then be non-empty and, unless allowResolvedAnchor is set, still include the selected order line.
 */
package ru.elmelix.tds.core

internal object PickNotFoundCard {
    fun collect(
        cardKey: String,
        clientId: Int,
        sheetId: Int?,
        warehouseCode: String,
        orderId: Int,
        lineId: String,
        stockId: Int,
        productId: String,
        reason: String,
        allowResolvedAnchor: Boolean = false,
        stillWanted: () -> Boolean = { true },
        timeoutMillis: Long = 20_000,
        readPage: (String?) -> PickExecutionPage,
    ): PartialShortageCardContext = PickQuantityReads.withDeadline(timeoutMillis, stillWanted) { budget ->
        require(cardKey.isNotBlank() && clientId > 0 && stockId > 0 && productId.isNotBlank())
        val collector = PickExecutionCollector(
            cardKey = cardKey,
            clientId = clientId,
            sheetId = sheetId,
            warehouseCode = warehouseCode,
        )
        var cursor: String? = null
        // The actor of the last page read is the one reported.
        var actorId = 0
        do {
            // The budget is checked before and after the read, so a page that arrives after the
            // deadline or a cancellation is never appended.
            budget.checkActive()
            val page = readPage(cursor)
            budget.checkActive()
            require(page.partialShortageCardContextVersion == 1) {
                "Сервер не поддерживает недостачу всей карточки"
            }
            // This is checked on every page before appending, so an oversized card fails at its
            // first page.
            require(page.targetTotal <= PartialShortageCardContext.MAX_MEMBERS) {
                "В карточке более 200 строк; недостача не отправлена"
            }
            require(page.targets.all { target ->
                !target.simplePacking &&
                    target.stockId == stockId &&
                    target.productId == productId
            }) { "Состав карточки не совпал с выбранным товаром и источником" }
            collector.append(page)
            actorId = page.actorId
            // The cursor comes from the collector, not the page, and a null ends the loop.
            cursor = collector.nextCursor
        } while (cursor != null)
        val targets = collector.members()
        require(targets.isNotEmpty()) { "В выбранной карточке нет доступных несобранных единиц" }
        // With allowResolvedAnchor, the selected line may already be gone and the shortage still
        // goes to the remaining members.
        if (!allowResolvedAnchor) {
            require(targets.any { it.orderId == orderId && it.lineId == lineId }) {
                "Выбранная строка больше не входит в карточку"
            }
        }
        PartialShortageCardContext.create(
            actorId = actorId,
            cardKey = cardKey,
            clientId = clientId,
            sheetId = sheetId,
            warehouseCode = warehouseCode,
            members = targets.map { target ->
                PartialShortageCardMember(
                    orderId = target.orderId,
                    lineId = target.lineId,
                    stockId = target.stockId,
                    productId = target.productId,
                    remaining = target.remaining,
                )
            },
            reason = reason,
        )
    }
}
