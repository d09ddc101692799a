/*
 * Holds one page of pick-queue summary cards with order and unit match counts, paging state and
 * validity flags.
 */
package ru.elmelix.tds.core

data class PickQueueSummary(
    val cards: List<PickSummaryCard>,
    val matchedOrders: Int,
    val matchedUnits: Int,
    val complete: Boolean,
    val phoneMode: Boolean,
    val status: Int,
    val totalCards: Int = 0,
    val hasMore: Boolean = false,
    val nextCursor: String? = null,
    val matchedRemainingUnits: Int? = null,
    val envelopeValid: Boolean = true,
)
