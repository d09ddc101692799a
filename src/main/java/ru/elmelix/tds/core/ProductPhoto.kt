package ru.elmelix.tds.core

/**
 * Превращает ссылку на фото в **уменьшенный вариант**.
 *
 * Провайдера узнаём по виду URL:
 *  - **Ozon**: `…/s3/multimedia-<…>/<file>.<ext>[?…]` — размер вставляется
 *    отдельным сегментом пути.
 *  - **Wildberries**: размер задаётся в пути.
 *
 * Внутренний бэкенд (`…/api/v1/files/images/<rest>`) переписывается в
 * `…/api/v1/product/images/thumbnail/<rest>?size=…`.
 */
object ProductPhoto {

    /** Маленький размер. */
    const val SIZE_SM = "sm"

    /** Средний размер, используется по умолчанию. */
    const val SIZE_MD = "md"

    /** Крупный размер. */
    const val SIZE_LG = "lg"

    /** Ничего не уменьшаем — вернуть исходный URL. */
    const val SIZE_ORIG = "orig"

    // Ozon: /s3/multimedia-…/<файл>.<ext>[?…]
    private val OZON = Regex(
        """(/s3/multimedia-[^/]+/)([^/]+\.(?:jpg|jpeg|png|webp))(\?|$)""",
        RegexOption.IGNORE_CASE,
    )

    private val OZON_SIZES = mapOf(SIZE_SM to "wc250", SIZE_MD to "wc500", SIZE_LG to "wc1000")

    // Уже вставленный сегмент размера — переписывается целиком.
    private val OZON_READY = Regex("""/wc[0-9]+/""")

    // Wildberries: размер в пути.
    private val WB = Regex("""(/images/)(big|tm|c[0-9]+x[0-9]+)(/)""", RegexOption.IGNORE_CASE)

    private val WB_SIZES = mapOf(SIZE_SM to "c246x328", SIZE_MD to "c516x688", SIZE_LG to "big")

    // Внутренний эндпоинт изображений.
    private val INTERNAL = Regex("""^(https?://[^/]+)?/api/v1/files/images/([^?#]+)(\?.*)?$""",
        RegexOption.IGNORE_CASE)

    /**
     * Возвращает URL уменьшенного варианта. Неизвестный размер заменяется на
     * [SIZE_MD]; если URL не опознан, возвращается он же без пробелов по краям.
     */
    fun toThumbUrl(url: String, size: String = SIZE_MD): String {
        val u = url.trim()
        if (u.isEmpty()) return ""
        if (size == SIZE_ORIG) return u
        val sz = if (size in OZON_SIZES) size else SIZE_MD
        return when {
            u.contains("ozone.ru") || u.contains("ozon.ru") -> {
                val ozonSize = OZON_SIZES.getValue(sz)
                when {
                    OZON_READY.containsMatchIn(u) -> OZON_READY.replaceFirst(u, "/$ozonSize/")
                    else -> OZON.replaceFirst(u, "$1$ozonSize/$2$3")
                }
            }
            WB.containsMatchIn(u) -> {
                val wbSize = WB_SIZES.getValue(sz)
                WB.replaceFirst(u, "$1$wbSize$3")
            }
            else -> {
                val m = INTERNAL.find(u)
                if (m != null) {
                    "${m.groupValues[1]}/api/v1/product/images/thumbnail/${m.groupValues[2]}?size=$sz"
                } else u
            }
        }
    }

    /**
     * Список кандидатов в порядке попытки загрузки: сначала миниатюра,
     * дальше — как есть. Все приведены к абсолютному виду через [absolute].
     */
    fun sources(rawUrl: String, size: String = SIZE_MD, baseUrl: String = ""): List<String> {
        val abs = absolute(rawUrl, baseUrl)
        if (abs.isEmpty()) return emptyList()
        val thumb = toThumbUrl(abs, size)
        return if (thumb.isEmpty() || thumb == abs) listOf(abs) else listOf(thumb, abs)
    }

    /** Приводит относительный путь (типа `/api/v1/files/images/…`) к абсолютному. */
    fun absolute(url: String, baseUrl: String = ""): String {
        val u = url.trim()
        if (u.isEmpty() || u.startsWith("http://") || u.startsWith("https://")) return u
        val base = baseUrl.trim().trimEnd('/')
        if (base.isEmpty()) return u
        return if (u.startsWith("/")) base + u else "$base/$u"
    }

    /** Нужна ли для этой ссылки авторизация. */
    fun needsAuth(url: String, baseUrl: String = ""): Boolean {
        val abs = absolute(url, baseUrl)
        val base = baseUrl.trim().trimEnd('/')
        return if (base.isEmpty()) abs.startsWith("/") else abs.startsWith(base)
    }
}
