/*
 * Immutable summary of a packed item as three strings, each defaulting to empty.
 */
package ru.elmelix.tds.core

data class PackingPacked(
    val orderNumber: String = "",
    val productName: String = "",
    val boxHint: String = "",
)
