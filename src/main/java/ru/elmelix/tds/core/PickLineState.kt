/*
 * Holds a line's picked and total quantity; pickStatus defaults to empty.
 */
package ru.elmelix.tds.core

data class PickLineState(
    val lineId: String,
    val pickedQty: Int,
    val quantity: Int,
    val pickStatus: String = ""
)
