package ru.elmelix.tds.core

/**
 * Итог приёмки по сканам.
 */
data class ReceivingScanSummary(
    val palletsCount: Int = 0,
    val positionsCount: Int = 0,
    val itemsCount: Int = 0,
    val lastScanAt: String = "",
    // Возраст последнего скана (сек), -1 = не пришло.
    val lastScanAgoSec: Int = -1,
    val hasManualMode: Boolean = false,
    val manualConfirmedAt: String = "",
    val state: String = "",
)
