/*
 * Holds the parsed preview of one order line; the flow checks it against a request before saving
 * an intent.
 */
package ru.elmelix.tds.core

data class WholeBoxMissingPreview(
    val orderId: Int,
    val lineId: String,
    val canFreezeWholeBox: Boolean,
    val actorId: Int,
    val boxBarcode: String,
    val storagePlaceId: Int,
    val plannedStocks: Int,
    val type: String,
    val volume: String,
    val address: String,
    val code: String,
    val detail: String,
    val sourceStockId: Int = 0,
)
