/*
 * Keeps at most one pending pick execution, made of a tenant URL, a payload and a step counter, in
 * a private preferences file, and treats the presence of "payload" as "something is pending".
 * Every call runs under a lock shared by all instances and writes with a synchronous commit. save
 * refuses while a record exists, advance moves the counter only when payload and expected step
 * both match, and clear removes the record only for the matching payload. If a commit fails, each
 * call tries to restore the previous state.
 */
package ru.elmelix.tds

import android.content.Context
import ru.elmelix.tds.core.PickExecutionStore
import ru.elmelix.tds.core.SavedPickExecution

class PrefsPickExecutionStore(context: Context) : PickExecutionStore {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    override fun read(): SavedPickExecution? = synchronized(LOCK) {
        if (!prefs.contains("payload")) return@synchronized null
        SavedPickExecution(
            tenantBaseUrl = prefs.getString("tenant", "").orEmpty(),
            payload = prefs.getString("payload", "").orEmpty(),
            next = prefs.getInt("next", 0),
        )
    }

    override fun save(value: SavedPickExecution): Boolean = synchronized(LOCK) {
        if (prefs.contains("payload")) return@synchronized false
        val committed = prefs.edit()
            .putString("tenant", value.tenantBaseUrl)
            .putString("payload", value.payload)
            .putInt("next", value.next)
            .commit()
        // On a failed commit, wipes the file so that no partly written record is read as pending.
        if (!committed) prefs.edit().clear().commit()
        committed
    }

    override fun advance(payload: String, expectedNext: Int): Boolean = synchronized(LOCK) {
        val current = prefs.getString("payload", null)
        // This works as a compare-and-set. With payload "p" and next 3 stored, advance("p", 3)
        // writes 4, and a repeated advance("p", 3) then returns false, so a retried step is
        // counted only once.
        if (current != payload || prefs.getInt("next", -1) != expectedNext) return@synchronized false
        val next = expectedNext + 1
        val committed = prefs.edit().putInt("next", next).commit()
        if (!committed) prefs.edit().putInt("next", expectedNext).commit()
        committed
    }

    override fun clear(payload: String): Boolean = synchronized(LOCK) {
        if (prefs.getString("payload", null) != payload) return@synchronized false
        // read takes LOCK again; JVM monitors are reentrant, so this nested call does not
        // deadlock.
        val old = read() ?: return@synchronized true
        val committed = prefs.edit().clear().commit()
        if (!committed) {
            prefs.edit()
                .putString("tenant", old.tenantBaseUrl)
                .putString("payload", old.payload)
                .putInt("next", old.next)
                .commit()
        }
        committed
    }

    companion object {
        /**
         * Reads without LOCK, so it only reports whether a payload key exists at this moment.
         */
        fun hasPending(context: Context): Boolean =
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE).contains("payload")
        private const val FILE = "tds-pick-card-execution-pending"
        private val LOCK = Any()
    }
}
