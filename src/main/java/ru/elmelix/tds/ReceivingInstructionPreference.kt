/*
 * Stores whether the receiving instruction is hidden, as a boolean in the shared "tds-session"
 * prefs. It reads false until written, and writes are saved asynchronously through apply.
 */
package ru.elmelix.tds

import android.content.Context

object ReceivingInstructionPreference {
    private const val KEY = "tds-receiving-instruction-hidden"

    fun read(context: Context) =
        context.getSharedPreferences("tds-session", Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun write(context: Context, hidden: Boolean) {
        context.getSharedPreferences("tds-session", Context.MODE_PRIVATE).edit().putBoolean(KEY, hidden).apply()
    }
}
