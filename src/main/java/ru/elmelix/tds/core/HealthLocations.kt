package ru.elmelix.tds.core

/** Места хранения товара проблемы; при отказе строк нет, а [message] объясняет причину. */
data class HealthLocations(
    val rows: List<HealthLocation> = emptyList(),
    val truncated: Boolean = false,
    val message: String = "",
)
