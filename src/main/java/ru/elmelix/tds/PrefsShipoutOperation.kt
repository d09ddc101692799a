package ru.elmelix.tds

import android.content.Context

/**
 * Хранит идентификатор ожидающей операции закрытия отгрузки.
 */
class PrefsShipoutOperation(context: Context) {
    private val prefs = context.getSharedPreferences("tds-shipout", Context.MODE_PRIVATE)

    /** Возвращает активную операцию закрытия или пустую строку. */
    fun operationId(): String = prefs.getString(KEY, "").orEmpty()

    fun remember(id: String) {
        // apply() updates the in-memory value at once but writes to disk later.
        prefs.edit().putString(KEY, id).apply()
    }

    /** Удаляет сохранённый идентификатор операции. */
    fun forget() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "pendingCloseOperationId"
    }
}
