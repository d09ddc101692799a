/*
 * Holds quantity, reserved and free counts plus optional stock id, location and note.
 */
package ru.elmelix.tds.core

data class PlacementShowcase(
    val quantity: Int = 0,
    val reserved: Int = 0,
    val free: Int = 0,
    val stockId: Int? = null,
    val location: String = "",
    val note: String = "",
)
