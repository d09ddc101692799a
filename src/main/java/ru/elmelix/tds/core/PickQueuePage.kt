/*
 * One fetched page of pick orders, with a cursor for the next page.
 */
package ru.elmelix.tds.core

data class PickQueuePage(
    val orders: List<PickOrder>,
    val matchedTotal: Int,
    val hasMore: Boolean = false,
    val nextCursor: String? = null,
    val phoneMode: Boolean = false,
)
