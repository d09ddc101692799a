package ru.elmelix.tds.core

/**
 * Keyed by cardKey; a blank key leaves its board line out of currentQueueNote, and an empty
 * orderIds gives order id 0.
 */
data class PickSummaryCard(
    val productId: String,
    val productName: String,
    val supplierArticle: String = "",
    val article: String,
    val barcodes: List<String>,
    val location: String,
    val box: String,
    val pallet: String,
    val locationKind: String,
    val required: Int,
    val picked: Int,
    val ordersCount: Int,
    val orderIds: List<Int>,
    val stockFree: Int? = null,
    val stockTotal: Int? = null,
    /** Серверный ключ карточки. */
    val cardKey: String = "",
    /** URL превью товара. */
    val imageUrl: String = "",
    /** Заказчик (id клиента). */
    val clientId: Int = 0,
    /** Атрибуты варианта товара; могут быть пустыми. */
    val size: String = "",
    val color: String = "",
)
