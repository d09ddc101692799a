/*
 * Holds the merged result of a multi-page pick-queue load, with the status, page count and
 * envelope flag at the point it stopped, and can flatten it into one page.
 */
package ru.elmelix.tds.core

data class PickQueueFull(
    val orders: List<PickOrder>,
    val matchedTotal: Int,
    val complete: Boolean,
    val phoneMode: Boolean = false,
    val failedStatus: Int = 0,
    val pages: Int = 0,
    val envelopeValid: Boolean = true
) {
    /**
     * A matchedTotal of zero or less falls back to the order count, so 0 with 5 orders gives 5,
     * and the page never reports more to fetch.
     */
    fun asPage(): PickQueuePage = PickQueuePage(
        orders = orders,
        matchedTotal = if (matchedTotal > 0) matchedTotal else orders.size,
        hasMore = false,
        phoneMode = phoneMode
    )
}
