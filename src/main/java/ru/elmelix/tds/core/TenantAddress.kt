package ru.elmelix.tds.core

/**
 * Адрес кабинета арендатора. Чистая логика сопоставления slug → домен:
 * домен вида `<slug>.<базовый домен>`, либо собственное доменное имя
 * из таблицы собственных доменов.
 */
data class TenantAddress(
    /** Базовый URL `https://<host>` без завершающего слэша. */
    val baseUrl: String,
    /** Идентификатор арендатора (slug). */
    val slug: String,
) {
    companion object {
        /** Доменные имена, не укладывающиеся в `<slug>.<базовый домен>`. */
        private val OWN_DOMAINS = mapOf("logidex" to "app.partner-portal.example")
        /**
         * The reverse map lets a known own domain resolve to its slug rather than its first label.
         */
        private val OWN_SLUGS = OWN_DOMAINS.entries.associate { (k, v) -> v to k }

        private val SLUG_RE = Regex("^[a-z0-9][a-z0-9._-]*\$")

        /** Принимает slug, полный домен, URL, хвост. Бросает [IllegalArgumentException]. */
        fun parse(raw: String): TenantAddress {
            var s = raw.trim().lowercase()
            require(s.isNotEmpty()) { "Укажите адрес кабинета" }
            s = s.removePrefix("https://").removePrefix("http://").trimEnd('/')
            require(s.isNotEmpty()) { "Укажите адрес кабинета" }
            s = s.substringBefore('/')
            // Any dotted host is treated as a full domain. An unknown one takes its first label as
            // the slug, e.g. "acme.cabinet.example" → "acme".
            val slug = if (s.contains('.')) OWN_SLUGS[s] ?: s.substringBefore('.') else s
            require(SLUG_RE.matches(slug)) { "Непонятный адрес кабинета: $raw" }
            // A dotted host is kept as entered. A bare slug gets its own domain, or
            // `<slug>.cabinet.example`.
            val host = if (s.contains('.')) s else (OWN_DOMAINS[slug] ?: "$slug.cabinet.example")
            return TenantAddress(baseUrl = "https://$host", slug = slug)
        }
    }
}
