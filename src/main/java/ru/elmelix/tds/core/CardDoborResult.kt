/*
 * Outcome of a card dobor operation; every field has a default, so CardDoborResult() means state
 * "unknown", non-terminal, zero quantities and all flags false.
 */
package ru.elmelix.tds.core

data class CardDoborResult(
    val state: String = "unknown",
    val terminal: Boolean = false,
    val appliedQty: Int = 0,
    val requestedQty: Int = 0,
    val remainingQty: Int = 0,
    val bindingMismatch: Boolean = false,
    val message: String = "",
    val httpStatus: Int = 0,
    val canReplay: Boolean = false,
    val needsReview: Boolean = false,
)
