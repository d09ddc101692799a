/*
 * Immutable box record; every field has a default, so callers may supply any subset.
 */
package ru.elmelix.tds.core

data class InventoryBox(
    val id: Int? = null,
    val barcode: String = "",
    val status: String = "",
    val locationAddress: String = "",
    val clientName: String = "",
)
