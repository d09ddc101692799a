/*
 * Builds manifest and APK download URLs from a base address. It returns null when the base is not
 * https with a host, or when the file is not a bare .apk name.
 */
package ru.elmelix.tds.core

import java.net.URI

object UpdateAddress {
    const val DOWNLOADS = "downloads"
    const val MANIFEST_FILE = "tsd-package.json"

    private val APK_NAME = Regex("^[A-Za-z0-9._-]+\\.apk$")

    fun manifestUrl(baseUrl: String?): String? = origin(baseUrl)?.let { "$it/$DOWNLOADS/$MANIFEST_FILE" }

    fun apkName(file: String): String? {
        val name = file.trim()
        // The regex allows dots anywhere, so a name like a..apk passes it; the '..' check rejects
        // that name.
        return name.takeIf { it.isNotEmpty() && ".." !in it && APK_NAME.matches(it) }
    }

    fun apkUrl(baseUrl: String?, file: String): String? = origin(baseUrl)?.let { origin ->
        apkName(file)?.let { "$origin/$DOWNLOADS/$it" }
    }

    // Только https с непустым хостом и без userinfo; иначе null.
    private fun origin(baseUrl: String?): String? {
        val trimmed = baseUrl?.trim()?.trimEnd('/') ?: return null
        if (trimmed.isEmpty()) return null
        val uri = try {
            URI(trimmed)
        } catch (_: Exception) {
            return null
        }
        if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null) return null
        val port = if (uri.port == -1) "" else ":${uri.port}"
        val path = uri.path.orEmpty().trimEnd('/')
        // The query and fragment are dropped, so only scheme, host, port and path reach the built
        // URLs.
        return "${uri.scheme}://${uri.host}$port$path"
    }
}
