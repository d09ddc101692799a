/*
 * Holds at most one captured scan per owner under the "pending" key of a per-owner
 * SharedPreferences file. Every operation synchronizes on one lock shared by all instances.
 * replace and remove are compare-and-set steps that call load, save and clear while already
 * holding the lock, which works because JVM monitors are reentrant. load rejects an entry stored
 * for another owner, and the writers throw if commit fails.
 */
package ru.elmelix.tds

import android.content.Context

import org.json.JSONObject

import ru.elmelix.tds.core.PackingCapturedScan
import ru.elmelix.tds.core.PackingScanStore

internal class PrefsPackingScanStore(private val context: Context) : PackingScanStore {
    companion object {
        private val LOCK = Any()
    }

    private fun prefs(owner: String) = context.getSharedPreferences(
        "packing_scan_$owner",
        Context.MODE_PRIVATE,
    )

    override fun load(owner: String): PackingCapturedScan? = synchronized(LOCK) {
        val raw = prefs(owner).getString("pending", null) ?: return@synchronized null
        val j = JSONObject(raw)
        PackingCapturedScan(
            owner = j.getString("owner"),
            sessionId = j.getString("sessionId"),
            kind = j.getString("kind"),
            value = j.getString("value"),
            phase = j.getString("phase"),
            operationId = j.getString("operationId"),
            expectedVersion = j.getInt("expectedVersion"),
            orderId = j.optInt("orderId").takeIf { it > 0 },
            intentId = j.optString("intentId"),
            printerJobId = j.optString("printerJobId"),
            confirmOperationId = j.optString("confirmOperationId"),
        ).also { require(it.owner == owner) }
    }

    override fun save(
        scan: PackingCapturedScan,
    ) {
        synchronized(LOCK) {
            val value = JSONObject()
                .put("owner", scan.owner)
                .put("sessionId", scan.sessionId)
                .put("kind", scan.kind)
                .put("value", scan.value)
                .put("phase", scan.phase)
                .put("operationId", scan.operationId)
                .put("expectedVersion", scan.expectedVersion)
                .put("orderId", scan.orderId)
                .put("intentId", scan.intentId)
                .put("printerJobId", scan.printerJobId)
                .put("confirmOperationId", scan.confirmOperationId)
                .toString()
            check(prefs(scan.owner).edit().putString("pending", value).commit()) {
                "Не удалось сохранить скан"
            }
        }
    }

    override fun replace(expected: PackingCapturedScan, next: PackingCapturedScan): Boolean =
        synchronized(LOCK) {
            // Compares the whole stored scan with expected by equals. A mismatch, or no stored
            // scan, leaves the entry untouched and returns false.
            if (load(expected.owner) != expected) return@synchronized false
            save(next)
            true
        }

    override fun remove(expected: PackingCapturedScan): Boolean = synchronized(LOCK) {
        if (load(expected.owner) != expected) return@synchronized false
        // Deletes the entire pending entry for that owner.
        clear(expected.owner)
        true
    }

    override fun clear(owner: String) {
        synchronized(LOCK) {
            check(prefs(owner).edit().remove("pending").commit())
        }
    }
}
