/*
 * Records one barcode placed into a cell; client and time default empty.
 */
package ru.elmelix.tds.core

data class PutawayHistoryEntry(
    val barcode: String,
    val cellAddress: String,
    val clientName: String = "",
    val autoCompleted: Boolean = false,
    val at: String = ""
)
