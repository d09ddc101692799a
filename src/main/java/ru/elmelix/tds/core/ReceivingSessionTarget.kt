/*
 * Builds a capture context from a session target once the fields its mode requires are present.
 */
package ru.elmelix.tds.core

data class ReceivingSessionTarget(
    val sessionId: String,
    val palletId: Int?,
    val locationId: Int?,
    val mode: ReceivingCommandMode,
) {
    fun capture(tenant: TenantAddress, scope: ReceivingCommandScope): ReceivingCaptureContext? {
        val requiredPallet = palletId
        // A pallet is always required, and inventory mode also needs a location; otherwise no
        // context is returned.
        if (requiredPallet == null || mode == ReceivingCommandMode.INVENTORY && locationId == null) return null
        return ReceivingCaptureContext(tenant.baseUrl, scope, sessionId, requiredPallet, locationId, mode)
    }
}
