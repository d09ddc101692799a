/*
 * Carries accepted ids, a rejection flag and a retry delay; every field defaults to empty or zero.
 */
package ru.elmelix.tds.core

data class TsdDiagnosticUploadResult(
    val accepted: Set<String> = emptySet(),
    val rejected: Boolean = false,
    val retryDelayMs: Long = 0L
)
