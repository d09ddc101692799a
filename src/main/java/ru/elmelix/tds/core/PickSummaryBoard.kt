/*
 * Turns a queue summary's product cards into picking-board data and captions. `orders` builds one
 * synthetic order per card, with a single line that carries the card key. `cards` passes those
 * orders to `PickBoard.cards`, and `applyScannedUnits` raises picked counts locally after a scan.
 * `currentQueueNote` compares the board's lines with the summary's cards by card key and uses the
 * summary totals only when the two match.
 */
package ru.elmelix.tds.core

object PickSummaryBoard {
    /** Подпись карточки: название, иначе артикул поставщика, иначе артикул, иначе номер товара. */
    fun displayName(card: PickSummaryCard): String =
        card.productName.trim()
            .ifBlank { card.supplierArticle.trim() }
            .ifBlank { card.article.trim() }
            .ifBlank { card.productId.trim().takeIf { it.isNotEmpty() }?.let { "товар #$it" } ?: "товар" }

    fun queueNote(summary: PickQueueSummary): String {
        val remainingNote = summary.matchedRemainingUnits?.let { "осталось собрать $it" } ?: "остаток уточняется"
        // A positive `totalCards` shows loaded cards against the total, e.g. 20 loaded of 57 gives
        // "20 из 57". A zero or negative total shows only the loaded count.
        val cardTotal = if (summary.totalCards > 0) "${summary.cards.size} из ${summary.totalCards}" else "${summary.cards.size}"
        return buildString {
            append("Заказов: ${summary.matchedOrders}")
            append(" · единиц ${summary.matchedUnits} · $remainingNote")
            append(" · карточек $cardTotal")
        }
    }

    /**
     * Подпись из строк доски: остаток = Σ(требуется − собрано) по позициям. Итоги сводки показываются
     * только когда они совпадают с доской; при расхождении показывается остаток по доске.
     */
    fun currentQueueNote(summary: PickQueueSummary, current: List<PickOrder>): String {
        // Only lines linked to a summary card by a nonblank key take part. If keys repeat,
        // `associate` keeps the last pair.
        val boardLines = current.flatMap { it.lines }.filter { it.summaryCardKey.isNotBlank() }
        val summaryByKey = summary.cards.associate { it.cardKey to (it.required to it.picked) }
        // Строки вне сводки, уже собранные полностью, в сравнение не идут.
        val comparedLines = boardLines.filter { it.summaryCardKey in summaryByKey || it.required > it.picked }
        val boardByKey = comparedLines.associate { it.summaryCardKey to (it.required to it.picked) }
        // Map equality needs the same key set and the same (required, picked) pairs. For example,
        // summary A:(5,2) against board line A:(5,3) fails, so the board's own remainder is shown
        // instead.
        if (boardByKey == summaryByKey) {
            return queueNote(summary)
        }
        // Sums over all keyed board lines, not just the compared ones, and clips over-picking to
        // zero. For example, lines (5,2) and (3,4) give 3+0=3. `Long` keeps large totals from
        // overflowing `Int`.
        val remaining = boardLines.sumOf { (it.required - it.picked).coerceAtLeast(0).toLong() }
        return "В загруженных позициях осталось $remaining · итоги всей очереди — до последних изменений; «Обновить» для сверки"
    }

    /** Синтетические заказы по одной строке на карточку — для PickBoard.cards. */
    fun orders(summary: PickQueueSummary): List<PickOrder> =
        summary.cards.map { card ->
            val orderId = card.orderIds.firstOrNull() ?: 0
            // An empty `orderIds` gives order id 0, and an empty `barcodes` gives an empty
            // barcode.
            val barcode = card.barcodes.firstOrNull().orEmpty()
            PickOrder(
                id = orderId,
                externalId = "",
                clientName = "",
                lines = listOf(
                    PickOrderLine(
                        lineId = "1",
                        productName = displayName(card),
                        barcode = barcode,
                        required = card.required,
                        picked = card.picked,
                        location = card.location,
                        pallet = card.pallet,
                        box = card.box,
                        summaryCardKey = card.cardKey,
                        imageUrl = card.imageUrl,
                        article = card.article,
                        locationKind = card.locationKind,
                        productId = card.productId,
                        cardBarcodes = card.barcodes,
                        size = card.size,
                        color = card.color,
                    ),
                ),
                clientId = card.clientId,
            )
        }

    /**
     * Учесть сохранённые «+qty» в строке карточки, не дожидаясь обновления сводки. Собранное
     * ограничивается требуемым количеством строки, если оно задано.
     */
    fun applyScannedUnits(orders: List<PickOrder>, cardKey: String, savedQty: Int): List<PickOrder> {
        // A blank key or a non-positive quantity returns the input list unchanged.
        if (cardKey.isBlank() || savedQty <= 0) return orders
        return orders.map { order ->
            val line = order.lines.firstOrNull()
            // Only the first line is checked, which matches the one-line orders built by `orders`.
            if (line == null || line.summaryCardKey != cardKey) return@map order
            val req = line.required
            // For example, required 5, picked 4 and saved 3 give 5. A required of 0 means no cap,
            // so 4+3 gives 7.
            val picked = if (req > 0) (line.picked + savedQty).coerceAtMost(req) else line.picked + savedQty
            // A negative `serverRequired` is replaced by the line's required count. `serverPicked`
            // grows by the full, uncapped `savedQty`, but only when it is already non-negative.
            order.copy(
                lines = listOf(line.copy(picked = picked)),
                serverRequired = if (order.serverRequired >= 0) order.serverRequired else req,
                serverPicked = if (order.serverPicked >= 0) order.serverPicked + savedQty else order.serverPicked,
            )
        }
    }

    fun cards(summary: PickQueueSummary): List<PickBoard.Card> = PickBoard.cards(orders(summary))

    /** Ключ карточки доски → номера заказов. */
    fun ordersByCard(summary: PickQueueSummary): Map<String, List<Int>> =
        summary.cards.associate { card ->
            val line = PickOrderLine(
                lineId = "1", productName = displayName(card), barcode = card.barcodes.firstOrNull().orEmpty(),
                required = card.required, picked = card.picked, location = card.location,
                pallet = card.pallet, box = card.box, summaryCardKey = card.cardKey, article = card.article,
                locationKind = card.locationKind, productId = card.productId, cardBarcodes = card.barcodes,
            )
            // The line repeats the fields that `orders` sets, except `imageUrl`, `size`, `color`
            // and `clientId`, which are not passed. If keys repeat, the last card's order ids win.
            PickBoard.cardKey(line) to card.orderIds
        }
}
