/*
 * Resolves image addresses against a base and decides whether credentials may go with a request to
 * them.
 */
package ru.elmelix.tds.core

import java.net.URI

object ImageAddress {
    fun resolve(raw: String, base: String?): String? = runCatching {
        if (raw.isBlank()) return null
        var uri = URI(raw)
        // A relative address needs a base, and the result must be https with a host and no user
        // info, otherwise null; parse errors also give null.
        if (!uri.isAbsolute) {
            if (base == null) return null
            uri = URI(base).resolve(uri)
        }
        if (uri.scheme != "https" ||
            uri.host.isNullOrBlank() ||
            uri.userInfo != null
        ) {
            null
        } else {
            uri.toString()
        }
    }.getOrNull()

    fun mayAuthorize(url: String, base: String?): Boolean = runCatching {
        val image = URI(url)
        val source = URI(base ?: return false)
        image.scheme == "https" && source.scheme == "https" &&
            image.host.equals(source.host, ignoreCase = true) &&
            effectivePort(image) == effectivePort(source) &&
            image.userInfo == null
    }.getOrDefault(false)

    private fun effectivePort(uri: URI) = if (uri.port == -1) 443 else uri.port
}
