/*
 * Holds the outcome of finishing receiving, and only ok is required.
 */
package ru.elmelix.tds.core

data class ReceivingFinishResult(
    val ok: Boolean,
    val message: String = "",
    val stockTarget: String = "",
    val stockTargetMessage: String = "",
    val networkError: Boolean = false,
)
