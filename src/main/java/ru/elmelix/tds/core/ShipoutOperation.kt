/*
 * Derives its counts from the result rows on each read rather than storing them.
 */
package ru.elmelix.tds.core

data class ShipoutOperation(
    val operationId: String = "",
    val status: String = "",
    val results: List<ShipoutCloseRow> = emptyList(),
) {
    val completed: Boolean get() = status == "completed"
    val requested: Int get() = results.size
    val closed: Int get() = results.count { it.closed }
    /**
     * Any row that is not closed counts as failed: 5 results with 3 closed gives 2.
     */
    val failed: Int get() = requested - closed
}
