/*
 * Carries one close result row; all fields default, so a bare instance holds zeros, false and
 * empty strings.
 */
package ru.elmelix.tds.core

data class ShipoutCloseRow(
    val supplyId: Int = 0,
    val name: String = "",
    val clientName: String = "",
    val ok: Boolean = false,
    val closed: Boolean = false,
    val parked: Boolean = false,
    val code: Int = 0,
    val shipped: Int = 0,
    val detail: String = "",
    val recoveryCode: String = "",
)
