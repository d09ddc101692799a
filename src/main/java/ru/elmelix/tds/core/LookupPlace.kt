/*
 * Immutable stock row keyed by stockId, holding box barcode, cell address, nullable counts and
 * flags.
 */
package ru.elmelix.tds.core

data class LookupPlace(
    val stockId: Long,
    val boxBarcode: String,
    val cellAddress: String,
    val warehouseQuantity: Long?,
    val warehouseReserved: Long?,
    val quantity: Long?,
    val reserved: Long?,
    val heldQuantity: Long?,
    val availableQuantity: Long?,
    val availabilityKnown: Boolean,
    val frozen: Boolean,
    val reason: String,
)
