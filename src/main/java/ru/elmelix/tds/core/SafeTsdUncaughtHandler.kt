/*
 * Wraps an existing uncaught-exception handler: the error is first passed to the record callback,
 * then always forwarded to the wrapped handler with the same thread.
 */
package ru.elmelix.tds.core

internal class SafeTsdUncaughtHandler(
    private val record: (Throwable) -> Unit,
    private val original: Thread.UncaughtExceptionHandler
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        // Сбой записи не должен помешать передаче исключения исходному обработчику.
        try {
            record(error)
        } catch (_: Throwable) {
        }
        original.uncaughtException(thread, error)
    }
}
