/*
 * Snapshot of how many steps and units a run confirmed.
 */
package ru.elmelix.tds.core

data class PickExecutionProgress(
    val completedSteps: Int, val totalSteps: Int, val confirmedQty: Int, val requestedQty: Int,
    val complete: Boolean, val message: String = "",
)
