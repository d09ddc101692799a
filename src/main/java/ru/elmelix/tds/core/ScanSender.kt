package ru.elmelix.tds.core

/** Port for sending scans. */
interface ScanSender {
    /**
     * qty defaults to 1 when omitted; the reply is a ReceivingStep.
     */
    fun scanProduct(tenant: TenantAddress, token: String, sessionId: String, barcode: String, qty: Int = 1): ReceivingStep
}
