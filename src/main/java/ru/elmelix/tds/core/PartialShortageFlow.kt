/*
 * Keeps one partial-shortage report persisted until the cabinet confirms it. prepare saves the
 * request body with its tenant and, for card-context requests, the current owner key. pending
 * reloads the report and rejects a different tenant or owner. submit and reconcile send or poll
 * through the client, and settle clears the saved entry only on a terminal result. prepare must
 * come first, since submit and reconcile throw when nothing is pending.
 */
package ru.elmelix.tds.core

class PartialShortageFlow(
    private val client: PartialShortageClient,
    private val json: JsonCodec,
    internal val store: PartialShortageStore,
) {
    fun prepare(tenant: TenantAddress, request: PartialShortageRequest): Boolean {
        // An existing saved report blocks a new one and returns false, so the old report must be
        // resolved first.
        if (store.read() != null) return false
        // Only card-context requests record an owner. Other requests store an empty key, which
        // pending requires for them.
        val owner = request.cardContext
            ?.let {
                store.currentOwner().also { key ->
                    require(key.isNotBlank()) { "Card shortage owner unavailable" }
                }
            }
            .orEmpty()
        return store.save(SavedPartialShortage(tenant.baseUrl, request.body, owner))
    }

    fun pending(tenant: TenantAddress): PartialShortageRequest? =
        store.read()?.let { saved ->
            require(saved.tenantBaseUrl == tenant.baseUrl) {
                "Pending shortage belongs to another cabinet"
            }
            val request = PartialShortageRequest.decode(saved.payload, json)
            require((request.cardContext == null && saved.ownerKey.isBlank()) ||
                (
                    request.cardContext != null &&
                        saved.ownerKey.isNotBlank() &&
                        saved.ownerKey == store.currentOwner()
                )
            ) {
                "Pending card shortage belongs to another operator or has no owner proof"
            }
            request
        }

    fun submit(
        tenant: TenantAddress,
        token: String,
        admit: () -> Boolean = { true },
    ): PartialShortageResult =
        requireNotNull(pending(tenant)).let {
            // The owner is captured before sending and rechecked in admit at send time, so a
            // change of operator in between stops the post.
            val owner = if (it.cardContext != null) store.currentOwner() else null
            settle(
                it,
                client.submit(tenant, token, it) {
                    admit() && (owner == null || owner.isNotBlank() && store.currentOwner() == owner)
                },
                owner,
            )
        }

    fun reconcile(tenant: TenantAddress, token: String): PartialShortageResult =
        requireNotNull(pending(tenant)).let {
            val owner = if (it.cardContext != null) store.currentOwner() else null
            settle(it, client.status(tenant, token, it), owner)
        }

    private fun settle(
        request: PartialShortageRequest,
        result: PartialShortageResult,
        owner: String? = null,
    ): PartialShortageResult {
        // The saved report is cleared only when the result is terminal and, for card requests, the
        // owner has not changed since sending.
        if (result.terminal && (owner == null || store.currentOwner() == owner)) {
            store.clear(request.operationId)
        }
        return result
    }
}
