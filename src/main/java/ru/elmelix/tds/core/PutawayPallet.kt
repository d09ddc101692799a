/*
 * Describes a pallet for putaway with its deal, client, item lines and suggested cell.
 */
package ru.elmelix.tds.core

/**
 * Counts are stored, not computed from items.
 */
data class PutawayPallet(
    val id: Int? = null,
    val barcode: String = "",
    val dealId: Int? = null,
    val dealName: String = "",
    val clientId: Int? = null,
    val clientName: String = "",
    val itemsCount: Int = 0,
    val totalQty: Int = 0,
    val items: List<PutawayItem> = emptyList(),
    val isReceivingInProgress: Boolean = false,
    val bufferedSince: String = "",
    val suggestedCellAddress: String = ""
)
