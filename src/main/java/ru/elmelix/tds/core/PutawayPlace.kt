package ru.elmelix.tds.core

/** Результат размещения паллета в ячейку. */
data class PutawayPlace(
    val ok: Boolean,
    val message: String = "",
    val cellAddress: String = "",
    /** Паллет полностью размещён. */
    val fullyPlaced: Boolean = false,
    val autoCompleted: Boolean = false,
    val duplicate: Boolean = false,
    val networkError: Boolean = false,
    /** Предлагаемые ячейки для укладки. */
    val suggestions: List<String> = emptyList(),
)
