/*
 * Replays a captured scan through the activity's client with the address and token bound at
 * construction. The body is built once from operation id, expected version and value, and the scan
 * kind picks the endpoint.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PackingBoard
import ru.elmelix.tds.core.PackingCapturedScan
import ru.elmelix.tds.core.PackingResult
import ru.elmelix.tds.core.TenantAddress

internal class PackingResumeScanStep(
    private val activity: PackingActivity,
    private val address: TenantAddress,
    private val token: String
) {
    operator fun invoke(request: PackingCapturedScan): PackingResult {
        val body = PackingBoard.scanBody(request.operationId, request.expectedVersion, request.value)
        // Any kind other than product or marking, unknown values included, goes to the order QR
        // scan.
        return when (request.kind) {
            "product" -> activity.client.scanProduct(address, token, request.sessionId, body)
            "marking" -> activity.client.scanMarking(address, token, request.sessionId, body)
            else -> activity.client.scanOrderQr(address, token, request.sessionId, body)
        }
    }
}
