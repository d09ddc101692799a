package ru.elmelix.tds.core

// ─── Data models ──────────────────────────────────────────────────────────────

data class InventoryLine(
    val stockId: Int? = null,
    val productId: String = "",
    val productName: String = "",
    val article: String = "",
    val barcode: String = "",
    val clientId: Int? = null,
    val clientName: String = "",
    val expectedQty: Int = 0,
    val defectQty: Int = 0,
    val reservedQty: Int = 0,
    val imageUrl: String = "",
    val pickedQty: Int = 0,
    val expectedShelfQty: Int? = null,
    val orderContextComplete: Boolean = false
)
