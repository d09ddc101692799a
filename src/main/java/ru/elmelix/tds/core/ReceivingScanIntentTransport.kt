package ru.elmelix.tds.core

/** Fresh, authenticated identifiers and the one retry request. Network failure is
 * signalled by exceptions; the orchestration keeps the intent untouched in that case. */
interface ReceivingScanIntentTransport {
    /**
     * retry sends nothing unless this scope equals the saved actor, deal and client.
     */
    fun scanScope(tenant: TenantAddress, token: String, dealId: Int): ReceivingScanScope?
    fun sendScanIntent(tenant: TenantAddress, token: String, intent: ReceivingScanIntent): ReceivingScanResult
}
