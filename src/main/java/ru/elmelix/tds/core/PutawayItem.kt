package ru.elmelix.tds.core

// ── Флоу размещения ───────────────────────────────────────────────────────────

/** Элемент паллеты. */
data class PutawayItem(
    val productId: String = "",
    val productName: String = "",
    val article: String = "",
    val barcode: String = "",
    val imageUrl: String = "",
    val quantity: Int = 0,
    val size: String = "",
    val color: String = ""
)
