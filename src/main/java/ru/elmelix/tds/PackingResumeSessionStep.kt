/*
 * Fetches the session named by a captured scan's sessionId, using the address and token bound at
 * construction.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PackingCapturedScan
import ru.elmelix.tds.core.PackingResult
import ru.elmelix.tds.core.TenantAddress

internal class PackingResumeSessionStep(
    private val activity: PackingActivity,
    private val address: TenantAddress,
    private val token: String
) {
    operator fun invoke(request: PackingCapturedScan): PackingResult = activity.client.session(address, token, request.sessionId)
}
