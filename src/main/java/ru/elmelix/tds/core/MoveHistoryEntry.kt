package ru.elmelix.tds.core

/** One entry of the move history. */
data class MoveHistoryEntry(
    val kind: MoveKind,
    val barcode: String,
    val fromAddress: String = "",
    val toAddress: String = "",
    val quantity: Int = 0,
    val productName: String = "",
    val at: String = "",
)
