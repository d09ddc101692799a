/*
 * Holds one product row from a lookup, with size, color and sellerArticle defaulting to empty
 * strings.
 */
package ru.elmelix.tds.core

data class LookupProduct(
    val productId: Long,
    val catalogClientId: Long,
    val name: String,
    val article: String,
    val barcodes: List<String>,
    val imageUrl: String,
    val size: String = "",
    val color: String = "",
    val sellerArticle: String = ""
)
