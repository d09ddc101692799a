/*
 * Immutable call outcome: only ok is required; others default false, zero or empty.
 */
package ru.elmelix.tds.core

data class MarkingResult(
    val ok: Boolean,
    val message: String = "",
    val networkError: Boolean = false,
    val imported: Int = 0,
    val duplicates: Int = 0,
    val idempotentReplay: Boolean = false
)
