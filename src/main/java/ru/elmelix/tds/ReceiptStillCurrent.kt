package ru.elmelix.tds

import ru.elmelix.tds.core.PickRetryController

/** A batch receipt may continue only while the activity is resumed, alive and in the same retry scope. */
internal class ReceiptStillCurrent(
    private val activity: PickingActivity,
    private val scope: PickRetryController.Scope,
) : () -> Boolean {
    /**
     * Pausing the activity stops the batch even when the scope is unchanged.
     */
    override fun invoke(): Boolean = activity.receiptResumed && !activity.isDestroyed &&
        activity.retryScope() == scope
}
