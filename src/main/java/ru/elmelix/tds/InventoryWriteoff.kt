/*
 * Builds a write-off request from the counted quantity, reason and client id. It copies three
 * non-null fields from an optional proof JSON string, and a proof that is not JSON throws.
 */
package ru.elmelix.tds

import org.json.JSONObject

object InventoryWriteoff {
    fun body(counted: Int, reason: String, clientId: Int, proof: String?): JSONObject {
        val out = JSONObject().put("countedQuantity", counted).put("comment", reason).put("clientId", clientId)
        if (!proof.isNullOrBlank()) {
            val p = JSONObject(proof)
            listOf("expectedShortageHoldOps", "expectedHoldFingerprint", "expectedStockSource").forEach {
                if (p.has(it) && !p.isNull(it)) out.put(it, p.get(it))
            }
        }
        return out
    }
}
