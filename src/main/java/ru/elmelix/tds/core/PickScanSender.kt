/*
 * Sends scans to the server through the single abstract sendPickScan; the queued variants are
 * defaults that route a QueuedPickScan into it, the guarded one only after admit() returns true.
 */
package ru.elmelix.tds.core

/**
 * Передача отсканированной позиции на сервер.
 */
interface PickScanSender {
    /**
     * Implementations return the outcome; callers that omit the last three arguments send an empty
     * session id and both flags as false.
     */
    fun sendPickScan(
        tenant: TenantAddress,
        token: String,
        orderId: Int,
        barcode: String,
        qty: Int,
        method: String,
        operationId: String,
        sessionInstanceId: String = "",
        confirmRepeat: Boolean = false,
        manualPick: Boolean = false,
    ): PickScanOutcome

    /**
     * Queued scans never set confirmRepeat or manualPick, so both stay false; a blank stored
     * session id, such as "", is replaced by fallbackSessionId.
     */
    fun sendQueuedPickScan(
        tenant: TenantAddress,
        token: String,
        scan: QueuedPickScan,
        fallbackSessionId: String,
    ): PickScanOutcome =
        sendPickScan(
            tenant = tenant,
            token = token,
            orderId = scan.orderId,
            barcode = scan.barcode,
            qty = scan.qty,
            method = scan.method,
            operationId = scan.operationId,
            sessionInstanceId = scan.sessionInstanceId.ifBlank { fallbackSessionId },
        )

    /**
     * Отправляет отложенный скан, только если `admit()` разрешает; иначе
     * возвращает исход `owner_changed` без обращения к серверу.
     */
    fun sendQueuedPickScanGuarded(
        tenant: TenantAddress,
        token: String,
        scan: QueuedPickScan,
        fallbackSessionId: String,
        admit: () -> Boolean,
    ): PickScanOutcome =
        if (admit()) sendQueuedPickScan(tenant, token, scan, fallbackSessionId)
        else PickScanOutcome(ok = false, code = "owner_changed", networkError = true)
}
