package ru.elmelix.tds.core

/** Итог отправки инвентаризации. */
data class InventorySubmit(
    val ok: Boolean,
    val matched: Boolean = true,
    val message: String = "",
    val lines: List<InventoryLineResult> = emptyList(),
    val networkError: Boolean = false,
    val orderReviewRequired: Boolean = false,
    /** Строки нужно пересчитать и отправить снова. */
    val requiresRecount: Boolean = false,
)
