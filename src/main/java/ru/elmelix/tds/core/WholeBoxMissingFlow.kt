/*
 * Saves a single whole-box-missing intent in a store and drives it to a terminal state. prepare
 * checks a preview against the request and the current operator before saving. run reloads the
 * intent, checks the operator again, and then either resubmits or polls, clearing the store only
 * on a terminal result.
 */
package ru.elmelix.tds.core

class WholeBoxMissingFlow(
    private val client: WholeBoxMissingClient,
    private val json: JsonCodec,
    private val store: PartialShortageStore,
) {
    fun prepare(
        t: TenantAddress,
        token: String,
        req: WholeBoxMissingRequest,
        preview: WholeBoxMissingPreview,
    ): Boolean {
        // Only one pending intent may exist; an existing one blocks any new save.
        if (store.read() != null) return false
        // The preview must allow freezing and must describe the same order, line, box barcode and
        // storage place the request expects.
        if (!preview.canFreezeWholeBox || preview.orderId != req.orderId || preview.lineId != req.lineId || preview.boxBarcode != req.expectedBoxBarcode || preview.storagePlaceId != req.expectedStoragePlaceId) return false
        val currentActor = client.actor(t, token)
        // The actor saved with the intent is the one fetched now, and it must equal the preview's
        // actor.
        require(currentActor == preview.actorId) { "Operator changed after preview" }
        return store.save(
            SavedPartialShortage(
                t.baseUrl,
                req.saved(currentActor),
            )
        )
    }

    fun pending(t: TenantAddress): Pair<WholeBoxMissingRequest, Int>? {
        val saved = store.read() ?: return null
        // An intent saved under another tenant URL throws instead of being returned or cleared.
        require(saved.tenantBaseUrl == t.baseUrl) { "Whole-box intent belongs to another cabinet" }
        return WholeBoxMissingRequest.restore(saved.payload, json)
    }

    fun run(
        t: TenantAddress,
        token: String,
        replay: Boolean
    ): WholeBoxMissingResult {
        // Without a saved intent, requireNotNull throws.
        val (request, actor) = requireNotNull(pending(t))
        val currentActor = client.actor(t, token)
        require(currentActor == actor) { "Whole-box intent belongs to another operator" }
        // replay resends the POST; otherwise only the status endpoint is read.
        val result = if (replay) client.submit(t, token, request, actor)
        else client.status(t, token, request, actor)
        // A non-terminal result keeps the intent for a later run.
        if (result.terminal) store.clear(request.operationId)
        return result
    }
}
