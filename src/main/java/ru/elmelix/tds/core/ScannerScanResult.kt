package ru.elmelix.tds.core

/**
 * Результат обработки скана.
 */
data class ScannerScanResult(
    val ok: Boolean,
    val prompt: String = "",
    val state: String = "",
    val message: String = "",
    val sound: String = "",
    val scanType: String = "",
    val orderId: Int? = null,
    val closedOrderId: Int? = null,
    val printUrl: String = "",
    val supply: String = "",
    val replayed: Boolean = false,
    val code: String = "",
    val networkError: Boolean = false,
)
