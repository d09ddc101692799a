/*
 * Holds one received product's descriptive fields and quantity; every field defaults to blank or
 * zero, so an item built with no arguments reports empty as true.
 */
package ru.elmelix.tds.core

data class ReceivingItem(
    val productId: String = "",
    val productName: String = "",
    val article: String = "",
    val vendorCode: String = "",
    val barcode: String = "",
    val imageUrl: String = "",
    val quantity: Int = 0,
    val size: String = "",
    val color: String = ""
) {
    /** Нет ни названия, ни штрихкода, ни артикула. */
    val empty: Boolean
        get() = productName.isBlank() && barcode.isBlank() && article.isBlank()
}
