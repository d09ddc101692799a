/*
 * Result of looking up a cell: address, barcode, places count, lists of clients and products, and
 * a lastPlacedAt string.
 */
package ru.elmelix.tds.core

data class LookupCell(
    val address: String,
    val barcode: String,
    val places: Long,
    val clients: List<LookupCellClient>,
    val products: List<LookupCellProduct>,
    val lastPlacedAt: String,
)
