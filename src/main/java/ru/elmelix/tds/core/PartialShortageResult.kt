/*
 * Outcome of one partial-shortage submission; applied holds only for terminal results in state
 * applied or partial.
 */
package ru.elmelix.tds.core

data class PartialShortageResult(
    val httpStatus: Int,
    val state: String,
    val requestedQty: Int,
    val placedQty: Int,
    val remainingQty: Int,
    val message: String,
    val terminal: Boolean,
    val bindingMismatch: Boolean,
    val routeMissing: Boolean,
    val cardDoborVersion: Int = 0
) { val applied: Boolean get() = terminal && (state == "applied" || state == "partial") }
