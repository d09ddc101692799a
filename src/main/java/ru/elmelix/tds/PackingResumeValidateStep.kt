/*
 * Passes the whole captured scan to the client's order-label validation, with the address and
 * token bound at construction.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PackingCapturedScan
import ru.elmelix.tds.core.PackingResult
import ru.elmelix.tds.core.TenantAddress

internal class PackingResumeValidateStep(
    private val activity: PackingActivity,
    private val address: TenantAddress,
    private val token: String
) {
    operator fun invoke(request: PackingCapturedScan): PackingResult = activity.client.validateOrderLabel(address, token, request)
}
