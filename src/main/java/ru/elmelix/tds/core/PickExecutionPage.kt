/*
 * One fetched target page with its totals and pagination state; zero marks an absent actorId.
 */
package ru.elmelix.tds.core

data class PickExecutionPage(
    val cardKey: String,
    val targetTotal: Int,
    val remainingTotal: Int,
    val targets: List<PickExecutionTarget>,
    val nextCursor: String?,
    val hasMore: Boolean,
    val actorId: Int = 0,
    val partialShortageCardContextVersion: Int = 0
)
