/*
 * Pairs a postpone request with its packing result and status flags, which default to pending
 * only.
 */
package ru.elmelix.tds.core

data class PackingPostponeOutcome(
    val request: PackingPostponeRequest,
    val response: PackingResult,
    val completed: Boolean = false,
    val pending: Boolean = true,
    val canRetry: Boolean = false,
    val needsReview: Boolean = false,
)
