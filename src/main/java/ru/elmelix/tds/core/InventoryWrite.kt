package ru.elmelix.tds.core

/** Результат записи количеств инвентаризации с итогами по строкам. */
data class InventoryWrite(
    val ok: Boolean,
    val message: String = "",
    val results: List<InventoryLineResult> = emptyList(),
    val networkError: Boolean = false,
)
