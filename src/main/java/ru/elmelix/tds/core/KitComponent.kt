package ru.elmelix.tds.core

/**
 * Компонент набора: какой товар и сколько единиц на один комплект. [scannedQty] —
 * сколько уже отсканировано по этой линии.
 */
data class KitComponent(
    val productId: String,
    val name: String,
    val barcode: String,
    val quantity: Int,
    val scannedQty: Int = 0,
)
