/*
 * Totals item quantities in a box; a lookup uses the first line with that barcode, else 0.
 */
package ru.elmelix.tds.core

data class LayoutBox(val barcode: String, val items: List<LayoutItem>) {
    val units: Int get() = items.sumOf { it.qty }
    fun qtyOf(itemBarcode: String): Int = items.firstOrNull { it.barcode == itemBarcode }?.qty ?: 0
}
