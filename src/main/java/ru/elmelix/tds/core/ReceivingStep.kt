/*
 * Carries the result of one receiving step, including product details and running scan counts, and
 * can turn that result into a scan card.
 */
package ru.elmelix.tds.core

data class ReceivingStep(
    val ok: Boolean,
    val duplicate: Boolean = false,
    val acceptedQty: Int = 0,
    val message: String = "",
    val sessionId: String? = null,
    val networkError: Boolean = false,
    val productId: String = "",
    val productName: String = "",
    val productImage: String = "",
    val productBarcodes: List<String> = emptyList(),
    val currentScanCount: Int = 0,
    val totalScanned: Int = 0,
    val expected: Map<String, Int> = emptyMap(),
    val finish: ReceivingScreen.Finish? = null,
    val palletBarcode: String = "",
    val palletLocation: String = "",
    val outcomePending: Boolean = false,
) {
    /**
     * Combines this step's product fields with the caller's barcode and quantity; currentScanCount
     * passes through unchanged, and only the barcode and quantity come from outside.
     */
    fun scan(barcode: String, qty: Int): ReceivingCard.Scan = ReceivingCard.Scan(
        productId, productName, barcode, productBarcodes, productImage, qty, currentScanCount,
    )
}
