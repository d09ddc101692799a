/*
 * Checks the fixed parts of a receiving scan once, at construction. Each ReceivingCommand built
 * from a barcode and quantity then gets those checked values copied into it.
 */
package ru.elmelix.tds.core

data class ReceivingCaptureContext(
    val tenantBaseUrl: String,
    val scope: ReceivingCommandScope,
    val sessionId: String,
    val palletId: Int,
    val locationId: Int?,
    val mode: ReceivingCommandMode,
) {
    init {
        // The URL must equal its own parsed baseUrl, so only addresses already in that exact form
        // pass.
        require(TenantAddress.parse(tenantBaseUrl).baseUrl == tenantBaseUrl)
        require(scope.actorId in 1..9_007_199_254_740_991L && scope.cabinetScope.matches(Regex("[0-9a-f]{64}")))
        require(sessionId.isNotBlank() && sessionId.length <= 80 && palletId > 0)
        require(locationId == null || locationId > 0)
        // INVENTORY mode needs a location, while other modes accept null.
        require(mode != ReceivingCommandMode.INVENTORY || locationId != null)
    }
    fun command(barcode: String, qty: Int) = ReceivingCommand(tenantBaseUrl, scope.actorId, scope.cabinetScope, sessionId, palletId, locationId, barcode, qty, mode = mode)
}
