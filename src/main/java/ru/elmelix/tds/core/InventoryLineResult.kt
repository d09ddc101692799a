/*
 * Records one line's count outcome: expected versus actual quantity, a match flag, and success
 * with error text.
 */
package ru.elmelix.tds.core

data class InventoryLineResult(
    val stockId: Int? = null,
    val productId: String = "",
    val productName: String = "",
    val expected: Int = 0,
    val actual: Int = 0,
    val matched: Boolean = true,
    val ok: Boolean = true,
    val error: String = ""
)
