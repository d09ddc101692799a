/*
 * Immutable product record for a move, holding identifiers, display fields, quantity and size and
 * colour, where every field defaults to empty or zero.
 */
package ru.elmelix.tds.core

data class MoveItem(
    val productId: String = "",
    val productName: String = "",
    val article: String = "",
    val barcode: String = "",
    val imageUrl: String = "",
    val quantity: Int = 0,
    val size: String = "",
    val color: String = ""
)
