package ru.elmelix.tds.core

/**
 * Результат разового сетевого действия.
 *
 * [code] несёт машинную причину отказа, [message] — текст для показа.
 */
data class PickActionResult(
    val ok: Boolean,
    val code: String = "",
    val message: String = "",
    /** Ошибка сети/транспорта. */
    val networkError: Boolean = false,
) {
    /** Сервер ответил кодом `already_picked`. */
    val alreadyPicked: Boolean get() = code == "already_picked"
}
