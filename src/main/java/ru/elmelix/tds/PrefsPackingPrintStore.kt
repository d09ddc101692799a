/*
 * Stores print bindings as JSON strings in one SharedPreferences file, one entry per binding key.
 * load turns an entry back into a binding and returns null when the key is absent. save writes
 * synchronously and fails loudly if the write is not committed.
 */
package ru.elmelix.tds

import android.content.Context

import org.json.JSONObject

import ru.elmelix.tds.core.PackingPrintBinding
import ru.elmelix.tds.core.PackingPrintStore

internal class PrefsPackingPrintStore(context: Context) : PackingPrintStore {
    private val prefs = context.getSharedPreferences("packing_print_bindings", Context.MODE_PRIVATE)

    /**
     * Callers must pass the same key that save used, binding.key. owner, sessionId, intentId and
     * printerId are required, and getString throws if any is missing. The other fields fall back
     * to an empty string, and state falls back to "unknown".
     */
    override fun load(key: String): PackingPrintBinding? = prefs.getString(key, null)?.let {
        val json = JSONObject(it)
        PackingPrintBinding(
            owner = json.getString("owner"),
            sessionId = json.getString("sessionId"),
            intentId = json.getString("intentId"),
            printerId = json.getString("printerId"),
            jobId = json.optString("jobId"),
            state = json.optString("state", "unknown"),
            message = json.optString("message"),
            printerName = json.optString("printerName"),
            stationId = json.optString("stationId"),
            stationName = json.optString("stationName"),
            queue = json.optString("queue"),
        )
    }

    override fun save(binding: PackingPrintBinding) {
        val value = JSONObject()
            .put("owner", binding.owner)
            .put("sessionId", binding.sessionId)
            .put("intentId", binding.intentId)
            .put("printerId", binding.printerId)
            .put("jobId", binding.jobId)
            .put("state", binding.state)
            .put("message", binding.message)
            .put("printerName", binding.printerName)
            .put("stationId", binding.stationId)
            .put("stationName", binding.stationName)
            .put("queue", binding.queue)
            .toString()
        // check turns a false result from commit into an IllegalStateException carrying this
        // message, so a lost write is never silent.
        check(prefs.edit().putString(binding.key, value).commit()) {
            "Не удалось сохранить задание печати"
        }
    }
}
