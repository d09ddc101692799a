/*
 * Holds the confirmed scan outcomes in order plus at most one unconfirmed scan.
 */
package ru.elmelix.tds.core

data class PickQuantityBatchResult(
    val confirmed: List<Pair<QueuedPickScan, PickScanOutcome>>,
    val unconfirmed: Pair<QueuedPickScan, PickScanOutcome>? = null,
)
