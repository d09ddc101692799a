/*
 * Only ok is required; supplyId defaults to zero and message to empty.
 */
package ru.elmelix.tds.core

data class ShipoutHandover(
    val ok: Boolean,
    val supplyId: Int = 0,
    val message: String = "",
)
