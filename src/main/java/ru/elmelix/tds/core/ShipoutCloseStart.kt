/*
 * Only ok must be given; the rest default to false, blank text or no rows.
 */
package ru.elmelix.tds.core

data class ShipoutCloseStart(
    val ok: Boolean,
    val accepted: Boolean = false,
    val operationId: String = "",
    val message: String = "",
    val rows: List<ShipoutCloseRow> = emptyList(),
    val unknownOutcome: Boolean = false,
)
