package ru.elmelix.tds.core

/**
 * Результат проверки полученного файла.
 *
 * @property ok     файл можно отправлять на печать
 * @property code   машиночитаемая причина
 * @property headline короткий заголовок карточки
 * @property detail  подробность для оператора
 */
data class DownloadVerdict(
    val ok: Boolean,
    val code: String,
    val headline: String,
    val detail: String
)
