package ru.elmelix.tds.core

/**
 * Сканирование в рамках выбранной карточки.
 */
object PickScopedScan {
    /**
     * Строка заказа выбранной карточки, к которой подходит код: ключ карточки
     * совпадает, остаток больше нуля и код входит в штрихкоды строки.
     */
    fun target(
        order: PickOrder?,
        cardKey: String,
        code: String,
    ): PickOrderLine? {
        order ?: return null
        // A blank card key selects nothing, even if some lines have a blank key.
        if (cardKey.isBlank()) return null
        // Simple-packing lines must have stockId 0 and other lines a positive stockId. The first
        // matching line wins.
        return order.lines.firstOrNull { line ->
            line.summaryCardKey == cardKey &&
                (if (line.simplePacking) line.stockId == 0 else line.stockId > 0) &&
                line.remaining > 0 &&
                PickBarcodes.codes(line.barcode, line.mpBarcodes, line.cardBarcodes)
                    .any { PickBarcodes.same(it.value, code) }
        }
    }

    /**
     * Переносит ключ карточки из прежних строк в новые, где он пуст, если
     * строка совпадает по lineId, stockId, productId и simplePacking.
     */
    fun retainScope(
        previous: List<PickOrderLine>,
        fresh: List<PickOrderLine>,
    ): List<PickOrderLine> = fresh.map { line ->
        val kept = previous.firstOrNull {
            it.lineId == line.lineId &&
                it.stockId == line.stockId &&
                it.productId == line.productId &&
                it.simplePacking == line.simplePacking
        }
        // A non-blank key on the fresh line always wins. The first matching previous line supplies
        // the key, which may itself be blank.
        if (line.summaryCardKey.isBlank() && kept != null) {
            line.copy(summaryCardKey = kept.summaryCardKey)
        } else line
    }
}
