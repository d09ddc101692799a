/*
 * Result of a placement escalation: success flag, message, target, and whether a network error
 * occurred.
 */
package ru.elmelix.tds.core

data class PlacementEscalateResult(
    val ok: Boolean,
    val message: String = "",
    val to: String = "",
    val networkError: Boolean = false,
)
