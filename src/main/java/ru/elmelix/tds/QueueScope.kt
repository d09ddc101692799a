package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import java.security.MessageDigest

// Имя offline-очереди, своё для каждого адреса сервера (baseUrl сессии):
// префикс + "-v2-" + SHA-256 от baseUrl в hex.
object QueueScope {
    /**
     * Each server address gets its own queue, so scans taken against one server are never mixed
     * with another's. If no baseUrl is set, the empty string is hashed, and all such sessions
     * share one name.
     */
    fun name(context: Context, prefix: String): String {
        val host = Session(context).baseUrl ?: ""
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(host.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "$prefix-v2-$hash"
    }

    // Если в прежней очереди (prefs с именем prefix) остались неотправленные
    // сканы, показывает диалог, который по кнопке закрывает экран, и
    // возвращает true: дальше идти нельзя.
    fun blockLegacy(activity: Activity, prefix: String): Boolean {
        val raw = activity.getSharedPreferences(prefix, Context.MODE_PRIVATE)
            .getString("pending", "[]")
        // A missing key reads as "[]". Only a blank value or exactly "[]" counts as empty.
        if (raw.isNullOrBlank() || raw == "[]") return false
        AlertDialog.Builder(activity)
            .setTitle("Есть неотправленные сканы прежней версии")
            .setMessage("Сначала отправьте их в прежней версии приложения. Сохранённые сканы остаются на терминале.")
            .setCancelable(false)
            .setPositiveButton("Вернуться") { _, _ -> activity.finish() }
            .show()
        // Returns as soon as the dialog is shown. The screen closes only when the button is
        // pressed.
        return true
    }
}
