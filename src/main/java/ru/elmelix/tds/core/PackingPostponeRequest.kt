/*
 * Describes one request to postpone a packing order, checked when it is built.
 */
package ru.elmelix.tds.core

import java.util.UUID

data class PackingPostponeRequest(
    val ownerKey: String,
    val tenantBaseUrl: String,
    val stationId: String,
    val sessionId: String,
    val orderId: Int,
    val stateRaw: String,
    val operationId: String,
    val expectedVersion: Int,
    val reason: String,
    val attempted: Boolean = false,
) {
    init {
        require(ownerKey.isNotBlank() && tenantBaseUrl.isNotBlank())
        require(stationId.isNotBlank() && sessionId.isNotBlank() && orderId > 0 && expectedVersion > 0)
        require(reason.isNotBlank() && reason.length <= 240)
        // operationId must already be in canonical lowercase UUID form: an uppercase spelling
        // parses but fails the equality, and text that cannot be parsed makes fromString throw.
        require(UUID.fromString(operationId).toString() == operationId)
    }
}
