/*
 * Immutable reply: ok is required; state, message and unknown have defaults.
 */
package ru.elmelix.tds.core

data class HealthReply(
    val ok: Boolean,
    val state: String = "",
    val message: String = "",
    val unknown: Boolean = false
)
