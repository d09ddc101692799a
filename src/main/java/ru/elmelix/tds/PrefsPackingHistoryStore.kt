/*
 * Adapts SharedPreferences to PackingHistoryStorage: read returns the stored string or null, and
 * write commits synchronously and reports whether the commit persisted. load and appendClosed pass
 * straight through to a PackingHistoryStore built with AndroidJson and the scope supplier.
 */
package ru.elmelix.tds

import android.content.Context
import ru.elmelix.tds.core.PackingHistoryAppend
import ru.elmelix.tds.core.PackingHistoryRecord
import ru.elmelix.tds.core.PackingHistoryScope
import ru.elmelix.tds.core.PackingHistoryStorage
import ru.elmelix.tds.core.PackingHistoryStore
import ru.elmelix.tds.core.PackingView

/* Backs the shared packing-history store with a SharedPreferences file. */
class PrefsPackingHistoryStore(context: Context, currentScope: () -> PackingHistoryScope?) {
    private val prefs = context.getSharedPreferences("packing_v2_history_v1", Context.MODE_PRIVATE)
    private val history = PackingHistoryStore(
        object : PackingHistoryStorage {
            override fun read(key: String) = prefs.getString(key, null)
            // commit blocks until the change is written and returns false when it is not
            // persisted.
            override fun write(key: String, payload: String) = prefs.edit().putString(key, payload).commit()
        }, AndroidJson(), currentScope,
    )

    fun load(scope: PackingHistoryScope): List<PackingHistoryRecord> = history.load(scope)
    fun appendClosed(scope: PackingHistoryScope, view: PackingView): PackingHistoryAppend = history.appendClosed(scope, view)
}
