/*
 * Immutable move outcome in which only ok must be given, networkError flags a network failure, and
 * sourceRemaining stays null unless set.
 */
package ru.elmelix.tds.core

data class MoveResult(
    val ok: Boolean,
    val message: String = "",
    val quantity: Int = 0,
    val productName: String = "",
    val sourceBarcode: String = "",
    val targetBarcode: String = "",
    val cellAddress: String = "",
    val sourceRemaining: Int? = null,
    val networkError: Boolean = false
)
