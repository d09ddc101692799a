/*
 * Reports a captured print as succeeded. The client gets the scan's session and intent ids, a
 * mutation body built from its confirm operation id and expected version, and its printer job id.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PackingBoard
import ru.elmelix.tds.core.PackingCapturedScan
import ru.elmelix.tds.core.PackingResult
import ru.elmelix.tds.core.TenantAddress

internal class PackingResumePrintStep(
    private val activity: PackingActivity,
    private val address: TenantAddress,
    private val token: String
) {
    operator fun invoke(request: PackingCapturedScan): PackingResult = activity.client.printResult(
        address, token, request.sessionId, request.intentId,
        PackingBoard.mutationBody(request.confirmOperationId, request.expectedVersion),
        "succeeded", printerJobId = request.printerJobId
    )
}
