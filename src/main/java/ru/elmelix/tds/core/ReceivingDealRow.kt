/*
 * Holds one deal row for the receiving board, and every field except id has a default; title and
 * stats are recomputed by ReceivingV2Board on each access.
 */
package ru.elmelix.tds.core

data class ReceivingDealRow(
    val id: Int,
    val name: String = "",
    val clientId: Int = 0,
    val clientName: String = "",
    val createdAt: String = "",
    val expectedSku: Int = 0,
    val expectedQty: Int = 0,
    val acceptedQty: Int = 0,
    val palletsCount: Int = 0,
    val hasActiveSession: Boolean = false,
) {
    val title: String get() = ReceivingV2Board.dealRowTitle(clientName, id)
    val stats: String get() = ReceivingV2Board.dealRowStats(expectedSku, acceptedQty, expectedQty, palletsCount)
}
