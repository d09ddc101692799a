/*
 * Server reply to a source switch; omitted fields default to empty, zero, false or null.
 */
package ru.elmelix.tds.core

data class PickSourceSwitchResult(
    val ok: Boolean,
    val code: String = "",
    val message: String = "",
    val fromStockId: Int = 0,
    val toStockId: Int = 0,
    val qty: Int = 0,
    val idempotent: Boolean = false,
    val cardBinding: PickCardBinding? = null,
    val networkError: Boolean = false,
)
