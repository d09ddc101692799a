package ru.elmelix.tds.core

/**
 * Транспорт печати.
 */
interface PrintTransport {
    /** Человекочитаемое описание транспорта. */
    val description: String
    /** Отправляет готовые данные на принтер. */
    fun send(payload: ByteArray): PrintOutcome
}
