package ru.elmelix.tds.core

/** A health task and its scan requirements. */
data class HealthTask(
    val id: Int,
    val clientId: Int,
    val problemId: String,
    val state: String,
    val kind: String,
    val boxBarcode: String,
    val productBarcode: String,
    val targetBarcode: String,
    val from: String,
    val to: String,
    val canClaim: Boolean,
    val canComplete: Boolean,
    val operationId: String = "",
    // Alternative barcodes accepted for each scan step.
    val sourceScanCodes: List<String> = emptyList(),
    val productScanCodes: List<String> = emptyList(),
    val targetScanCodes: List<String> = emptyList(),
    val foundQuantity: Int? = null,
    val requiresProductScan: Boolean = false,
    val note: String = "",
    val productName: String = "",
    val imageUrl: String = "",
)
