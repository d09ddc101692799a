/*
 * Wraps a pending count and derives whether sending is possible.
 */
package ru.elmelix.tds.core

/** Индикатор очереди. */
data class QueueIndicator(val pending: Int) {
    /**
     * Zero or negative counts give false; for example, pending 1 gives true.
     */
    val canSend: Boolean get() = pending > 0
}
