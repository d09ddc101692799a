/*
 * Claims the given task on the server with the token, then shows the server's reply message and
 * reopens the screen for the task as passed in, not one returned by the claim.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.HealthTask
import ru.elmelix.tds.core.TenantAddress

internal class ClaimTaskAction(
    private val activity: HealthActivity,
    private val address: TenantAddress,
    private val token: String,
    private val fresh: HealthTask,
) : () -> Unit {
    override fun invoke() {
        activity.read({ activity.api.claim(address, token, fresh) }) {
            activity.message(it.message)
            activity.openTask(fresh)
        }
    }
}
