/*
 * Immutable per-product marking line; every field defaults to zero or false.
 */
package ru.elmelix.tds.core

data class MarkingRow(
    val productId: Int = 0,
    val name: String = "",
    val quantity: Int = 0,
    val scanned: Int = 0,
    val expected: Int = 0,
    val excluded: Boolean = false,
    val remaining: Int = 0
)
