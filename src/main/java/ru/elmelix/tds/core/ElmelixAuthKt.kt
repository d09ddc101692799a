@file:JvmName("ElmelixAuthKt")

package ru.elmelix.tds.core

const val TDS_ROUTER_BASE_URL = "https://auth.tenants.example"

const val TDS_QR_CODE_PREFIX = "TDS1."

/**
 * Builds a tenant address from the router's slug and base URL. A base URL that is
 * empty or the default one for the slug falls back to parsing the slug.
 */
fun tenantAddressFromRouter(slug: String?, baseUrl: String?): TenantAddress? {
    val safeSlug = slug?.trim().orEmpty()
    val safeBaseUrl = baseUrl?.trim()?.trimEnd('/').orEmpty()
    if (safeSlug.isEmpty() && safeBaseUrl.isEmpty()) return null
    if (safeSlug.isEmpty()) return TenantAddress(baseUrl = safeBaseUrl, slug = "")
    val parsed = runCatching { TenantAddress.parse(safeSlug) }.getOrNull()
    // A base URL equal to the one derived from the slug adds nothing, so the parsed slug is used;
    // if parsing throws, the result is null.
    return if (safeBaseUrl.isEmpty() || safeBaseUrl == "https://$safeSlug.tenants.example") {
        parsed
    } else {
        TenantAddress(baseUrl = safeBaseUrl, slug = safeSlug)
    }
}

/** Defensive parse: a bare TDS1 token, or a URL carrying `code=` (the tail after
 *  `&` dropped) → the bare `TDS1.…`. Surrounding whitespace is trimmed before
 *  matching; anything not starting with `TDS1.` is rejected. */
fun qrCodeFromScan(raw: String): String? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    // Takes the first "code=" value up to the next "&": "…?code=TDS1.ab&v=2" gives "TDS1.ab".
    val code = if ("code=" in trimmed) trimmed.substringAfter("code=").substringBefore("&").trim() else trimmed
    return code.takeIf { it.startsWith(TDS_QR_CODE_PREFIX) }
}
