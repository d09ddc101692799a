/*
 * Schedules retries of diagnostic sending. ready reports whether the next attempt time has come,
 * and result sets that time after each attempt. deferUntil only moves it later. All methods lock
 * the instance.
 */
package ru.elmelix.tds.core

class TsdDiagnosticBackoff {
    var nextAttemptMs = 0L
        private set

    private var failures = 0

    @Synchronized
    fun deferUntil(time: Long) { nextAttemptMs = maxOf(nextAttemptMs, time) }

    @Synchronized
    fun ready(now: Long) = now >= nextAttemptMs

    /** После неудачи задержка удваивается от 5 с, но не более 5 минут. */
    @Synchronized
    fun result(now: Long, acknowledged: Boolean) {
        failures = if (acknowledged) 0 else (failures + 1).coerceAtMost(7)
        // Failures stop counting at 7, so waits run 5, 10, 20, 40, 80 and 160 s, then 320 s
        // clipped to 300 s. A success waits 5 s.
        val delay = if (acknowledged) 5_000L else (5_000L shl (failures - 1)).coerceAtMost(300_000L)
        nextAttemptMs = now + delay
    }
}
