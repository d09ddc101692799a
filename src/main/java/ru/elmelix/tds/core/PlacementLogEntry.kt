package ru.elmelix.tds.core

/**
 * Запись журнала размещения.
 */
data class PlacementLogEntry(
    val time: String = "",
    val location: String = "",
    val productName: String = "",
    val quantity: Int = 0,
    val storageInfo: String = "",
)
