package ru.elmelix.tds

import ru.elmelix.tds.core.QueuedPickScan

/** A queued scan result may refresh a summary card only while the same owner is viewing it. */
internal class SummaryStillCurrent(
    private val activity: PickingActivity,
    private val generation: Int,
    private val request: QueuedPickScan,
    private val capturedOwner: String,
) : () -> Boolean {
    /**
     * A reload bumps the generation, so results from an older load, another card or another owner
     * are discarded.
     */
    override fun invoke(): Boolean = !activity.isDestroyed && generation == activity.loadGeneration &&
        activity.selectedKey == request.summaryCardKey &&
        activity.currentFeedbackOwner() == capturedOwner
}
