/*
 * Keeps one saved partial shortage, a tenant base URL and a JSON payload, in a fixed prefs file.
 * save refuses while a payload exists, and clear removes it only when the payload's operationId
 * matches, so callers must clear before saving again.
 */
package ru.elmelix.tds

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

import ru.elmelix.tds.core.PartialShortageStore
import ru.elmelix.tds.core.SavedPartialShortage

class PrefsWholeBoxMissingStore(context: Context) : PartialShortageStore {
    private val prefs: SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    override fun read(): SavedPartialShortage? {
        if (!prefs.contains(PAYLOAD)) return null
        return SavedPartialShortage(prefs.getString("tenant", "").orEmpty(), prefs.getString(PAYLOAD, "").orEmpty())
    }
    /**
     * LOCK is in the companion object, so the check and the write are atomic across all instances;
     * read and clear do not take it.
     */
    override fun save(value: SavedPartialShortage): Boolean = synchronized(LOCK) {
        if (prefs.contains(PAYLOAD)) return@synchronized false
        val saved = prefs.edit().putString("tenant", value.tenantBaseUrl).putString(PAYLOAD, value.payload).commit()
        // After a failed commit, tries to remove both keys so a half-written entry does not block
        // later saves.
        if (!saved) prefs.edit().remove("tenant").remove(PAYLOAD).commit()
        saved
    }
    override fun clear(operationId: String): Boolean {
        // Nothing stored counts as already cleared.
        val payload = prefs.getString(PAYLOAD, null) ?: return true
        // An unparseable payload or one with no operationId cannot be cleared.
        if (runCatching { JSONObject(payload).getString("operationId") }.getOrNull() != operationId) return false
        return prefs.edit().remove("tenant").remove(PAYLOAD).commit()
    }

    companion object {
        private const val FILE = "tds-whole-box-missing-pending"
        private const val PAYLOAD = "payload"
        private val LOCK = Any()
        /**
         * Lets callers check for a saved entry without making a store instance.
         */
        fun hasPending(context: Context): Boolean = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).contains(PAYLOAD)
    }
}
