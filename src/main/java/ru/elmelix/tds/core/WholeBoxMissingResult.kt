/*
 * Immutable outcome of a whole-box-missing report, holding stock counts, the box barcode and
 * freeze and resolution flags, with equality across every field.
 */
package ru.elmelix.tds.core

data class WholeBoxMissingResult(
    val status: Int,
    val state: String,
    val code: String,
    val message: String,
    val plannedStocks: Int,
    val confirmedStocks: Int,
    val boxBarcode: String,
    val fullFreezeConfirmed: Boolean,
    val partlyFrozen: Boolean,
    val resolutionStatus: String,
    val terminal: Boolean,
    val bindingMismatch: Boolean,
    val routeMissing: Boolean
)
