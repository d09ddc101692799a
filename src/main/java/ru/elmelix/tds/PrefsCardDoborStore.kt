/*
 * Keeps one pending card DOBOR intent as a single JSON string in private SharedPreferences and
 * rebuilds it with strict checks on every read. read parses all fields, decodes the parent body
 * with PartialShortageRequest.decode and requires the saved navigation order to belong to that
 * card context or to be covered by a matching anchor proof. replace is a compare-and-set: it
 * writes only when the stored value equals expected and the new value belongs to the current
 * owner. Both methods share one lock across all instances.
 */
package ru.elmelix.tds

import android.content.Context
import org.json.JSONObject
import ru.elmelix.tds.core.CardDoborAnchorProof
import ru.elmelix.tds.core.CardDoborRequest
import ru.elmelix.tds.core.CardDoborStore
import ru.elmelix.tds.core.PartialShortageRequest
import ru.elmelix.tds.core.SavedCardDobor

/* A failed write blocks every later read until the application is reopened. */
class PrefsCardDoborStore(private val context: Context) : CardDoborStore {
    private val prefs = context.getSharedPreferences("tds-card-dobor-v1", Context.MODE_PRIVATE)
    /**
     * A null owner becomes an empty string, and replace refuses blank owners, so nothing is
     * written while no owner is set.
     */
    override fun currentOwner() = PrefsSourceSwitchPending.owner(context).orEmpty()

    override fun read(): SavedCardDobor? = synchronized(LOCK) {
        // The flag is checked before any parsing, so even a readable entry is refused after a
        // rejected commit.
        if (failedCommit) error("Durable card DOBOR save failed; reopen application to recover")
        prefs.getString("intent", null)?.let {
            JSONObject(it).let { json ->
                require(json.has("navigationClientId")) { "Missing saved navigation client filter" }
                // optString and optInt fill absent keys with an empty string and 0; a missing
                // navigationOrderId therefore reads as 0 and fails the positive check below.
                SavedCardDobor(
                    json.getString("tenant"), json.getString("owner"), json.getString("parent"),
                    json.getString("operation"), json.getInt("stock"), json.getString("label"),
                    json.getInt("qty"), json.getBoolean("attempted"), json.getBoolean("finished"),
                    json.optString("terminalState", ""),
                    json.optString("reviewDetail", ""), json.optInt("navigationOrderId"),
                    if (json.isNull("navigationClientId")) null else json.getInt("navigationClientId").also { id -> require(id > 0) },
                    if (json.isNull("anchorProof")) null else json.getJSONObject("anchorProof").let { proof ->
                        CardDoborAnchorProof(
                            proof.getInt("actorId"), proof.getInt("clientId"),
                            proof.getInt("orderId"), proof.getString("lineId"),
                            proof.getInt("stockId"), proof.getString("productId"),
                            proof.getString("sourceCardKey"),
                            proof.getString("resolvedState"),
                        )
                    },
                ).also { saved ->
                    val parsed = PartialShortageRequest.decode(saved.parentBody, AndroidJson())
                    // The decoded parent must carry a card context, and owner, tenant and a
                    // positive order id must all be present.
                    require(parsed.cardContext != null && saved.ownerKey.isNotBlank() &&
                        saved.tenantBaseUrl.isNotBlank() && saved.navigationOrderId > 0)
                    parsed.cardContext!!.let { context ->
                        require(saved.navigationClientId == null || saved.navigationClientId == context.clientId)
                        // Example: for order 7 this passes if some member has orderId 7, or else
                        // if the anchor proof matches the parsed request for order 7.
                        require(context.members.any { it.orderId == saved.navigationOrderId } ||
                            saved.anchorProof?.matches(parsed, saved.navigationOrderId) == true)
                    }
                    if (saved.operationId.isNotBlank()) {
                        // The request is built and then dropped; only an exception from its
                        // construction affects the read.
                        CardDoborRequest(saved.operationId, parsed, saved.chosenStockId, saved.requestedQty)
                    } else {
                        // Without an operation id the record is a bare intent: no chosen stock,
                        // quantity 0 and never attempted.
                        require(saved.chosenStockId == 0 && saved.requestedQty == 0 &&
                            !saved.attempted)
                    }
                }
            }
        }
    }

    override fun replace(expected: SavedCardDobor?, value: SavedCardDobor): Boolean = synchronized(LOCK) {
        // JVM monitors are reentrant, so the nested read runs under the same lock; any exception
        // it throws for a corrupt entry or the failed-commit flag leaves replace without
        // returning.
        if (read() != expected || value.ownerKey.isBlank() || value.ownerKey != currentOwner()) {
            return@synchronized false
        }
        // Null fields are written as JSONObject.NULL so their keys stay present. commit is
        // synchronous, and a false result sets the shared flag.
        prefs.edit().putString("intent", JSONObject()
            .put("tenant", value.tenantBaseUrl).put("owner", value.ownerKey)
            .put("parent", value.parentBody)
            .put("operation", value.operationId).put("stock", value.chosenStockId)
            .put("label", value.chosenLabel).put("qty", value.requestedQty)
            .put("attempted", value.attempted).put("finished", value.finished)
            .put("terminalState", value.terminalState)
            .put("reviewDetail", value.reviewDetail)
            .put("navigationOrderId", value.navigationOrderId)
            .put("navigationClientId", value.navigationClientId ?: JSONObject.NULL)
            .put("anchorProof", value.anchorProof?.let { JSONObject()
                .put("actorId", it.actorId).put("clientId", it.clientId)
                .put("orderId", it.orderId).put("lineId", it.lineId)
                .put("stockId", it.stockId).put("productId", it.productId)
                .put("sourceCardKey", it.sourceCardKey)
                .put("resolvedState", it.resolvedState) } ?: JSONObject.NULL)
            .toString()).commit().also { accepted -> if (!accepted) failedCommit = true }
    }

    companion object {
        /**
         * Lock and flag live in the companion, so they are shared by every instance in the
         * process.
         */
        private val LOCK = Any()
        private var failedCommit = false
    }
}
