/*
 * Immutable entry giving the quantity for one barcode at one location address; only barcode lacks
 * a default.
 */
package ru.elmelix.tds.core

data class InventoryElsewhere(
    val barcode: String,
    val locationAddress: String = "",
    val qty: Int = 0,
)
