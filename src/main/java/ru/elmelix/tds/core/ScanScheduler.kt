package ru.elmelix.tds.core

/** Порт планировщика отложенных задач. */
interface ScanScheduler {
    /**
     * Returns a Cancelable for the scheduled action; delayMs is in milliseconds.
     */
    fun schedule(delayMs: Long, action: () -> Unit): Cancelable
}
