/*
 * Creates a session for the given id through the activity's client, passing the bound address and
 * token, the activity's station id and a label built from the device model.
 */
package ru.elmelix.tds

import android.os.Build
import ru.elmelix.tds.core.PackingResult
import ru.elmelix.tds.core.TenantAddress

internal class PackingResumeCreateSessionStep(
    private val activity: PackingActivity,
    private val address: TenantAddress,
    private val token: String
) {
    operator fun invoke(id: String): PackingResult = activity.client.createSession(
        address, token, id, activity.stationId, "ТСД ${Build.MODEL}"
    )
}
