/*
 * Stores the queue of pick scans as one JSON array string in a private preferences file, named by
 * QueueScope unless a storage name is given. The ownership checks compare a scan with the current
 * owner from PrefsSourceSwitchPending, and permitsSend also passes the session access token to
 * PickQueueAdmission. load rebuilds scans and drops entries that cannot be used, and save writes
 * the whole list back. update wraps the two in a lock shared by every instance, so
 * read-modify-write changes made through it cannot interleave.
 */
package ru.elmelix.tds

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import ru.elmelix.tds.core.PickQueueAdmission
import ru.elmelix.tds.core.PickScanStore
import ru.elmelix.tds.core.QueuedPickScan

class PrefsPickQueueStore(
    private val context: Context,
    storageName: String? = null,
) : PickScanStore {
    private val prefs = context.getSharedPreferences(
        storageName ?: QueueScope.name(context, "tds-pick-queue"),
        Context.MODE_PRIVATE,
    )

    /**
     * When there is no current owner, an empty string is passed in its place.
     */
    override fun capture(scan: QueuedPickScan): QueuedPickScan =
        PickQueueAdmission.capture(scan, PrefsSourceSwitchPending.owner(context).orEmpty())

    /**
     * A blank ownerKey never matches, even when the current owner is empty too.
     */
    override fun sameOwner(scan: QueuedPickScan): Boolean =
        scan.ownerKey.isNotBlank() && scan.ownerKey == PrefsSourceSwitchPending.owner(context).orEmpty()

    override fun permitsSend(scan: QueuedPickScan): Boolean {
        val owner = PrefsSourceSwitchPending.owner(context).orEmpty()
        val token = Session(context).accessToken.orEmpty()
        return PickQueueAdmission.permitsSend(scan, owner, token)
    }

    override fun load(): List<QueuedPickScan> {
        // If nothing has been stored yet, an empty queue is returned.
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return try {
            val out = mutableListOf<QueuedPickScan>()
            val array = JSONArray(raw)
            for (i in 0 until array.length()) {
                // Array items that are not JSON objects are skipped.
                val obj = array.optJSONObject(i) ?: continue
                val barcode = obj.optString("barcode", "")
                val operationId = obj.optString("operationId", "")
                val orderId = obj.optInt("orderId", 0)
                // Entries without a barcode or operationId, or with orderId of zero or less, are
                // dropped. For example, {"barcode":"A","operationId":"x"} defaults orderId to 0
                // and is discarded.
                if (barcode.isBlank() || operationId.isBlank() || orderId <= 0) continue
                // A stored qty of 0 or less becomes 1. A missing or JSON-null expectedStockId
                // stays null rather than 0.
                out.add(
                    QueuedPickScan(
                        orderId = orderId,
                        barcode = barcode,
                        qty = obj.optInt("qty", 1).coerceAtLeast(1),
                        method = obj.optString("method", "scan"),
                        operationId = operationId,
                        sessionInstanceId = obj.optString("sessionInstanceId", ""),
                        confirmRepeat = obj.optBoolean("confirmRepeat", false),
                        manualPick = obj.optBoolean("manualPick", false),
                        lineId = obj.optString("lineId", ""),
                        summaryCardKey = obj.optString("summaryCardKey", ""),
                        simplePacking = obj.optBoolean("simplePacking", false),
                        ownerKey = obj.optString("ownerKey", ""),
                        receiptVersion = obj.optInt("receiptVersion", 0),
                        firstAttemptStarted = obj.optBoolean("firstAttemptStarted", false),
                        pauseStatus = obj.optInt("pauseStatus", 0),
                        pauseCode = obj.optString("pauseCode", ""),
                        pauseTokenHash = obj.optString("pauseTokenHash", ""),
                        receiptActorId = obj.optInt("receiptActorId", 0),
                        expectedClientId = obj.optInt("expectedClientId", 0),
                        expectedProductId = obj.optString("expectedProductId", ""),
                        quantityBatchId = obj.optString("quantityBatchId", ""),
                        expectedStockId = if (obj.has("expectedStockId") && !obj.isNull("expectedStockId")) obj.optInt("expectedStockId", 0) else null,
                    ),
                )
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    override fun save(scans: List<QueuedPickScan>) {
        val array = JSONArray()
        for (scan in scans) {
            val obj = JSONObject().apply {
                put("orderId", scan.orderId)
                put("barcode", scan.barcode)
                put("qty", scan.qty)
                put("method", scan.method)
                put("operationId", scan.operationId)
                put("sessionInstanceId", scan.sessionInstanceId)
                put("confirmRepeat", scan.confirmRepeat)
                put("manualPick", scan.manualPick)
                put("lineId", scan.lineId)
                put("summaryCardKey", scan.summaryCardKey)
                // An optional field is left out when it holds the default value that load would
                // substitute for it.
                if (scan.ownerKey.isNotBlank()) put("ownerKey", scan.ownerKey)
                if (scan.receiptVersion != 0) put("receiptVersion", scan.receiptVersion)
                if (scan.firstAttemptStarted) put("firstAttemptStarted", true)
                if (scan.pauseStatus != 0) {
                    put("pauseStatus", scan.pauseStatus); put("pauseCode", scan.pauseCode)
                    put("pauseTokenHash", scan.pauseTokenHash)
                }
                if (scan.receiptActorId > 0) put("receiptActorId", scan.receiptActorId)
                if (scan.expectedClientId > 0) put("expectedClientId", scan.expectedClientId)
                if (scan.expectedProductId.isNotBlank()) put("expectedProductId", scan.expectedProductId)
                if (scan.quantityBatchId.isNotBlank()) put("quantityBatchId", scan.quantityBatchId)
                if (scan.expectedStockId != null) put("expectedStockId", scan.expectedStockId)
                if (scan.simplePacking) put("simplePacking", true)
            }
            array.put(obj)
        }
        // The commit is synchronous, and a failed write throws IllegalStateException instead of
        // silently dropping the queue.
        check(prefs.edit().putString(KEY, array.toString()).commit()) { "Cannot persist pick queue" }
    }

    override fun update(change: (List<QueuedPickScan>) -> List<QueuedPickScan>) {
        // The lock is held across load, change and save, so edits from any instance cannot
        // overwrite each other when they all go through update.
        synchronized(LOCK) {
            save(change(load()))
        }
    }

    private companion object {
        /**
         * The entire queue lives under this single key as one JSON array.
         */
        const val KEY = "pending"
        val LOCK = Any()
    }
}
