package ru.elmelix.tds.core

/** Одна операция сканирования товара в коробку. */
data class ScanOp(
    val id: String,
    val dealId: Int,
    val boxBarcode: String,
    val itemBarcode: String,
    val qty: Int,
    val scannedAt: String,
)
