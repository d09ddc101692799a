/*
 * Binds owner, tenant address and sid at construction, so a later postpone request runs through
 * the activity with those fixed values and returns its Boolean answer.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PackingPostponeRequest
import ru.elmelix.tds.core.TenantAddress

internal class PackingPostponeAdmission(
    private val activity: PackingActivity,
    private val owner: String,
    private val address: TenantAddress,
    private val sid: String
) {
    operator fun invoke(request: PackingPostponeRequest): Boolean =
        activity.runPostponeAdmitted(owner, address, sid, request)
}
