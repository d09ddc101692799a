package ru.elmelix.tds.core

/** View-модель состояния сканера. */
data class ScannerStateView(
    val ok: Boolean,
    val prompt: String = "",
    val state: String = "",
    val orderId: Int? = null,
    val lineId: String = "",
    val message: String = "",
    val code: String = "",
    /** Признак сетевой ошибки. */
    val networkError: Boolean = false,
)
