/*
 * Immutable order record for packing: id defaults to null, text fields to empty strings, quantity
 * to 1 and deadline to PackingDeadline().
 */
package ru.elmelix.tds.core

data class PackingOrder(
    val id: Int? = null,
    val wbOrderId: String = "",
    val externalId: String = "",
    val productName: String = "",
    val article: String = "",
    val sellerArticle: String = "",
    val imageUrl: String = "",
    val quantity: Int = 1,
    val deadline: PackingDeadline = PackingDeadline(),
)
