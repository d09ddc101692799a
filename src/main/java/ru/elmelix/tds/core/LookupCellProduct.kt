/*
 * Immutable product record of name, article, barcode and Long quantity, compared by value.
 */
package ru.elmelix.tds.core

data class LookupCellProduct(
    val productName: String,
    val article: String,
    val barcode: String,
    val quantity: Long,
)
