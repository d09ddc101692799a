/*
 * Holds one pending partial-shortage submission in a fixed SharedPreferences file as three string
 * entries, and the "payload" entry marks that one is present. save refuses to overwrite, so a
 * second save returns false until clear removes the first. clear removes the entry only when the
 * payload's JSON operationId matches the given id. save and clear serialize on a class-wide lock,
 * while read and hasPending only check for the payload.
 */
package ru.elmelix.tds

import android.content.Context

import org.json.JSONObject

import ru.elmelix.tds.core.PartialShortageStore
import ru.elmelix.tds.core.SavedPartialShortage

internal class PrefsPartialShortageStore(private val context: Context) : PartialShortageStore {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    override fun read(): SavedPartialShortage? = if (!prefs.contains("payload")) {
        null
    } else {
        SavedPartialShortage(
            tenantBaseUrl = prefs.getString("tenant", "").orEmpty(),
            payload = prefs.getString("payload", "").orEmpty(),
            ownerKey = prefs.getString("owner", "").orEmpty(),
        )
    }

    override fun save(value: SavedPartialShortage): Boolean = synchronized(LOCK) {
        if (prefs.contains("payload")) return@synchronized false
        val saved = prefs.edit()
            .putString("tenant", value.tenantBaseUrl)
            .putString("payload", value.payload)
            .putString("owner", value.ownerKey)
            .commit()
        // When the commit fails, all three keys are removed so no half-written entry is left
        // behind. The result of that cleanup is not checked, and save returns false.
        if (!saved) prefs.edit().remove("tenant").remove("payload").remove("owner").commit()
        saved
    }

    override fun clear(operationId: String): Boolean = synchronized(LOCK) {
        // No payload means there is nothing to clear, which counts as success.
        val raw = prefs.getString("payload", null) ?: return@synchronized true
        // If the payload is not valid JSON or lacks operationId, this is null, never equal to the
        // given id, so clear returns false and keeps the entry.
        val saved = runCatching { JSONObject(raw).getString("operationId") }.getOrNull()
        saved == operationId && prefs.edit().remove("tenant").remove("payload").remove("owner").commit()
    }

    /**
     * The owner comes from PrefsSourceSwitchPending, and is empty when that returns null.
     */
    override fun currentOwner(): String = PrefsSourceSwitchPending.owner(context).orEmpty()

    companion object {
        private const val FILE = "tds-partial-shortage-pending"
        private val LOCK = Any()

        fun hasPending(context: Context): Boolean = context
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .contains("payload")
    }
}
