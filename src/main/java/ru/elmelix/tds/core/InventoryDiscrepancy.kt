/*
 * Immutable record of one inventory mismatch between the expected and actual quantity of a
 * product, with who recorded it.
 */
package ru.elmelix.tds.core

/**
 * Every field has a default; elsewhere defaults to an empty list, and elsewhereMoreCount is a
 * separate number not derived from that list.
 */
data class InventoryDiscrepancy(
    val id: Int? = null,
    val at: String = "",
    val barcode: String = "",
    val storagePlaceId: Int? = null,
    val productId: String = "",
    val productName: String = "",
    val article: String = "",
    val productBarcode: String = "",
    val vendorCode: String = "",
    val wbArticle: String = "",
    val clientId: Int? = null,
    val expected: Int = 0,
    val actual: Int = 0,
    val userName: String = "",
    val elsewhere: List<InventoryElsewhere> = emptyList(),
    val elsewhereMoreCount: Int = 0,
)
