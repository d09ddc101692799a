/*
 * Replay outcome: server result, whether a scan remains stored, and session.
 */
package ru.elmelix.tds.core

data class PackingScanProgress(
    val result: PackingResult,
    val pending: Boolean,
    val sessionId: String,
)
