package ru.elmelix.tds.core

/**
 * Файл этикетки из ответа сессии упаковки: тип ("png", "pdf", …) и данные в base64.
 * Тип может прийти и MIME-строкой ("image/png", "application/pdf").
 */
data class PackingLabel(val type: String, val data: String) {
    private val kind: String get() = type.trim().lowercase().substringAfter('/')

    /** Растровая картинка, которую можно показать на экране. */
    val isImage: Boolean get() = kind in setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")

    /** PDF печатается на рабочем месте, на экране не показывается. */
    val isPdf: Boolean get() = kind == "pdf"
}
