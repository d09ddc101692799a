/*
 * Carries a scan response: success, message, optional box, its lines, a network-failure flag and a
 * count token.
 */
package ru.elmelix.tds.core

data class InventoryScan(
    val ok: Boolean,
    val message: String = "",
    val box: InventoryBox? = null,
    val lines: List<InventoryLine> = emptyList(),
    val networkError: Boolean = false,
    val countToken: String = "",
    val protectedCount: Boolean = false
)
