package ru.elmelix.tds

import ru.elmelix.tds.core.PickRetryController

/** Sending continues in demonstration mode or while the retry scope is unchanged. */
internal class SentStillCurrent(
    private val activity: PickingActivity,
    private val scope: PickRetryController.Scope,
) : () -> Boolean {
    /**
     * In demonstration mode, scope changes never stop sending.
     */
    override fun invoke(): Boolean =
        activity.isDemonstration || activity.retryScope() == scope
}
