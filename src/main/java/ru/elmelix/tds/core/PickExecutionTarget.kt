/*
 * Describes one order line to pick; hasValidSource requires stockId 0 for simple packing,
 * otherwise a positive stockId.
 */
package ru.elmelix.tds.core

data class PickExecutionTarget(
    val orderId: Int,
    val lineId: String,
    val stockId: Int,
    val productId: String,
    val barcode: String,
    val remaining: Int,
    val simplePacking: Boolean = false
) { val hasValidSource: Boolean get() = if (simplePacking) stockId == 0 else stockId > 0 }
