/*
 * Builds a ReceivingContextCache over one SharedPreferences file, giving it a reader that returns
 * the stored string or null and a writer that commits synchronously and returns whether the commit
 * succeeded.
 */
package ru.elmelix.tds

import android.content.Context
import ru.elmelix.tds.core.ReceivingContextCache

/** Persistent store of receiving context backed by SharedPreferences. */
fun receivingContextCache(
  context: Context,
): ReceivingContextCache {
  val prefs = context.getSharedPreferences("tds-receiving-context-v2", Context.MODE_PRIVATE)
  return ReceivingContextCache(
    { key: String -> prefs.getString(key, null) },
    { key: String, raw: String -> prefs.edit().putString(key, raw).commit() },
  )
}
