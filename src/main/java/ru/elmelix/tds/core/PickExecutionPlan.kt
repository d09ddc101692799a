/*
 * Immutable description of one pick: the card, requested quantity and ordered scan steps.
 */
package ru.elmelix.tds.core

data class PickExecutionPlan(
    val cardKey: String, val requestedQty: Int, val steps: kotlin.collections.List<PickExecutionStep>, val actorId: Int = 0, val clientId: Int? = null, val sheetId: Int? = null, val warehouseCode: String = ""
)
