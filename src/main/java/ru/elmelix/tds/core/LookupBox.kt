/*
 * Result of looking up a box: barcode, client and location, its product rows, counts, and a
 * nullable physical quantity.
 */
package ru.elmelix.tds.core

data class LookupBox(
    val barcode: String,
    val clientName: String,
    val location: String,
    val rows: List<LookupBoxRow>,
    val productCount: Long,
    val physicalQuantity: Long?,
    val blockedRows: Long,
)
