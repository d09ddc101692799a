/*
 * Shows the manager actions for the problem's id and the activity's current client, and redraws
 * the activity through refresh when that flow calls back.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.HealthProblem
import ru.elmelix.tds.core.TenantAddress

internal class ShowManagerAction(
    private val activity: HealthActivity,
    private val address: TenantAddress,
    private val token: String,
    private val fresh: HealthProblem,
) : () -> Unit {
    override fun invoke() = HealthManagerActions.show(activity, address, token, activity.clientId, fresh.id) { activity.refresh() }
}
