/*
 * Immutable value for one packed order: its product, supply and deadline labels, and close time.
 */
package ru.elmelix.tds.core

/**
 * As a data class, it compares and copies field by field.
 */
data class PackingHistoryRecord(
    val orderId: Int,
    val sessionId: String,
    val orderNumber: String,
    val productName: String,
    val imageUrl: String,
    val article: String,
    val sellerArticle: String,
    val boxHint: String,
    val supplyWarehouse: String,
    val supplyBasket: String,
    val deadlineLabel: String,
    val deadlineLevel: String,
    val closedAt: String,
)
