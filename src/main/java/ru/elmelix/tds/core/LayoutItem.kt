/*
 * Immutable pairing of a barcode with a quantity and an optional target that defaults to null.
 */
package ru.elmelix.tds.core

data class LayoutItem(
    val barcode: String,
    val qty: Int,
    val target: Int? = null,
)
