package ru.elmelix.tds

import android.content.Context
import android.content.Intent

/**
 * Незавершённая работа для кнопки «Продолжить» на главном экране: открытая приёмка
 * этого кабинета.
 */
object RecentWork {
    private const val PREFS = "tds-recent-work"
    private const val KEY_BASE_URL = "baseUrl"
    private const val KEY_SESSION_ID = "sessionId"
    private const val KEY_TITLE = "title"

    /** Запоминает открытую приёмку; учебная ([demo]) в недавние не попадает. */
    fun remember(context: Context, baseUrl: String?, demo: Boolean, sessionId: String, title: String) {
        if (demo || baseUrl.isNullOrBlank() || sessionId.isBlank()) return
        prefs(context).edit()
            .putString(KEY_BASE_URL, baseUrl)
            .putString(KEY_SESSION_ID, sessionId)
            .putString(KEY_TITLE, title)
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /** Подпись и переход к запомненной приёмке — только для того же кабинета. */
    fun intent(context: Context, baseUrl: String?): Pair<String, Intent>? {
        val prefs = prefs(context)
        val savedBase = prefs.getString(KEY_BASE_URL, null) ?: return null
        if (baseUrl.isNullOrBlank() || savedBase != baseUrl) return null
        val sessionId = prefs.getString(KEY_SESSION_ID, null)?.takeIf { it.isNotBlank() } ?: return null
        val title = prefs.getString(KEY_TITLE, null).orEmpty()
        val intent = Intent(context, ReceivingSessionActivity::class.java)
            .putExtra(ReceivingSessionActivity.EXTRA_SESSION_ID, sessionId)
            .putExtra(ReceivingSessionActivity.EXTRA_TITLE, title.ifBlank { null })
        return title.ifBlank { "Приёмка" } to intent
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
