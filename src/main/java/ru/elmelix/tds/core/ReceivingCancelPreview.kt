/*
 * Holds whether a receiving cancel is allowed, what blocks it, its impact and a summary text.
 */
package ru.elmelix.tds.core

data class ReceivingCancelPreview(
    val allowed: Boolean = false,
    val blocker: String = "",
    val impact: ru.elmelix.tds.core.ReceivingV2Board.CancelImpact = ru.elmelix.tds.core.ReceivingV2Board.CancelImpact(),
    val summary: String = "",
)
