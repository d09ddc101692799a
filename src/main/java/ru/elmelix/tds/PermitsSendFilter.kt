package ru.elmelix.tds

import ru.elmelix.tds.core.PickQueueAdmission
import ru.elmelix.tds.core.PickRetryController
import ru.elmelix.tds.core.QueuedPickScan

/** Keeps only the scans that the current owner and token may send. */
internal class PermitsSendFilter(private val scope: PickRetryController.Scope) : (QueuedPickScan) -> Boolean {
    /**
     * Uses the owner and token captured when this filter was built; a later scope change is not
     * seen.
     */
    override fun invoke(it: QueuedPickScan): Boolean =
        PickQueueAdmission.permitsSend(it, scope.owner, scope.token)
}
