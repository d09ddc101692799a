/*
 * Persists the server base URL and access token in private SharedPreferences. save and clear keep
 * the image cache, recent work and diagnostics in step with those changes, and isLoggedIn needs
 * both values to be non-empty.
 */
package ru.elmelix.tds

import android.content.Context
import ru.elmelix.tds.core.TenantAddress

/**
 * Хранит адрес сервера и выданный им токен в SharedPreferences между перезапусками.
 */
class Session(context: Context) {
    private val prefsContext = context.applicationContext
    private val prefs = context.getSharedPreferences("tds-session", Context.MODE_PRIVATE)

    var baseUrl: String?
        get() = prefs.getString("baseUrl", null)
        private set(value) = prefs.edit().putString("baseUrl", value).apply()

    var accessToken: String?
        get() = prefs.getString("accessToken", null)
        private set(value) = prefs.edit().putString("accessToken", value).apply()

    fun save(tenant: TenantAddress, token: String) {
        // Кэш изображений принадлежит прежнему адресу/токену.
        if (baseUrl != tenant.baseUrl || accessToken != token) {
            ProductImages.clear()
        }
        // Diagnostics are invalidated before the write and notified after it; runCatching stops a
        // diagnostics failure from blocking the save.
        runCatching { TsdDiagnostics.invalidateSession() }
        // apply writes to disk in the background, but the getters see the new values straight
        // away.
        prefs.edit().putString("baseUrl", tenant.baseUrl).putString("accessToken", token).apply()
        runCatching { TsdDiagnostics.sessionChanged() }
    }

    fun clear() {
        runCatching { TsdDiagnostics.invalidateSession() }
        ProductImages.clear()
        RecentWork.clear(prefsContext)
        prefs.edit().clear().apply()
        runCatching { TsdDiagnostics.sessionChanged() }
    }

    val isLoggedIn: Boolean
        get() = !baseUrl.isNullOrEmpty() && !accessToken.isNullOrEmpty()
}
