package ru.elmelix.tds.core

/**
 * Счётчики карточки приёмки.
 */
object ReceivingCounters {
    const val ACCEPTED_LABEL = "Принято шт"
    const val UNIQUE_LABEL = "уникальных"
    const val PALLETS_LABEL = "Коробов / паллет"
    const val CELLS_LABEL = "Ячеек"
    const val TOTAL_LABEL = "шт принято"
    const val UNIQUE_SHORT_LABEL = "Уникальных"

    /**
     * Labels keep their capital letter here; summaryLine lowercases them for the chip line.
     */
    data class Cell(val value: Int, val label: String)

    /**
     * Четыре счётчика карточки (фикс. порядок): Принято шт · Уникальных ·
     * Коробов / паллет · Ячеек.
     */
    fun summary(journal: ReceivingCard.Journal, pallets: Int, cells: Int): List<Cell> = listOf(
        Cell(journal.total(), ACCEPTED_LABEL),
        Cell(journal.uniqueCount(), UNIQUE_SHORT_LABEL),
        Cell(pallets, PALLETS_LABEL),
        Cell(cells, CELLS_LABEL),
    )

    /** Строка чипов на карточке: "12 принято шт · 2 уникальных · 1 коробов / паллет · 3 ячеек". */
    fun summaryLine(cells: List<Cell>): String =
        cells.joinToString(" · ") { "${it.value} ${it.label.lowercase()}" }
}
