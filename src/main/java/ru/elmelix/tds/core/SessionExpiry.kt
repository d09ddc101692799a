package ru.elmelix.tds.core

/**
 * Сигнал «HTTP 401 на любом вызове»: подписчик получает статус через `listener`.
 */
object SessionExpiry {
    const val UNAUTHORIZED = 401

    /** `note` может вызываться из другого потока, чем тот, что пишет `listener`;
     * `@Volatile` снимает гонку видимости. */
    @Volatile
    var listener: ((Int) -> Unit)? = null

    /** Точка входа для HTTP-клиентов: сообщить о полученном статусе. */
    fun note(status: Int) {
        // Only HTTP 401 reaches the listener. The safe call reads the volatile field once, so
        // clearing it concurrently never causes a null invocation.
        if (!expired(status)) return
        listener?.invoke(status)
    }

    /** `true` только для HTTP 401: истёкшая/отозванная сессия. */
    fun expired(status: Int): Boolean = status == UNAUTHORIZED
}
