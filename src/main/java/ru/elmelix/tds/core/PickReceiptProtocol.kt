/*
 * Decides which queued pick scans can take a version 1 receipt and checks a returned receipt
 * against its scan. supports sets which scans qualify, identityReady adds the fields a receipt
 * must echo back, and matches rebuilds that expected identity and compares it field by field.
 */
package ru.elmelix.tds.core

import java.security.MessageDigest

object PickReceiptProtocol {
    /**
     * Only the scan, camera and manual_qty methods qualify, and manual picks or simple packing
     * never do; a null expectedStockId counts as 0 and so fails.
     */
    fun supports(scan: QueuedPickScan): Boolean =
        scan.method in setOf("scan", "camera", "manual_qty") &&
            !scan.manualPick && !scan.simplePacking &&
            scan.lineId.isNotBlank() &&
            (scan.expectedStockId ?: 0) > 0 &&
            scan.summaryCardKey.isNotBlank()

    fun identityReady(scan: QueuedPickScan): Boolean =
        supports(scan) &&
            scan.ownerKey.isNotBlank() &&
            scan.receiptActorId > 0 &&
            scan.expectedClientId > 0 &&
            scan.expectedProductId.isNotBlank() &&
            scan.sessionInstanceId.isNotBlank() &&
            scan.operationId.isNotBlank()

    /**
     * Trimming first makes barcodes that differ only in outer whitespace hash alike; %02x gives
     * two lowercase hex digits per byte, 64 in all.
     */
    fun barcodeHash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.trim().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Checks that a version 1 receipt echoes back exactly the identity this scan was sent with.
     */
    fun matches(
        scan: QueuedPickScan,
        identity: Map<String, String>,
        version: Int,
        acceptedQty: Int,
        fingerprint: String,
    ): Boolean {
        // A receipt that accepts a different qty than was queued, partial or larger, fails here.
        if (scan.receiptVersion != 1 || version != 1 || acceptedQty != scan.qty) return false
        if (fingerprint.isBlank() || scan.receiptActorId <= 0 || scan.expectedClientId <= 0 ||
            scan.expectedProductId.isBlank() || scan.lineId.isBlank() ||
            (scan.expectedStockId ?: 0) <= 0 || scan.summaryCardKey.isBlank() || scan.sessionInstanceId.isBlank()) return false

        val expectedIdentity = mapOf(
            "receiptVersion" to "1",
            "actorId" to scan.receiptActorId.toString(),
            "clientId" to scan.expectedClientId.toString(),
            "productId" to scan.expectedProductId,
            "orderId" to scan.orderId.toString(),
            "lineId" to scan.lineId,
            "expectedStockId" to (scan.expectedStockId ?: 0).toString(),
            "summaryCardKey" to scan.summaryCardKey,
            "qty" to scan.qty.toString(),
            "method" to scan.method,
            "sessionInstanceId" to scan.sessionInstanceId,
            "operationId" to scan.operationId,
            "confirmRepeat" to scan.confirmRepeat.toString(),
            "barcodeSha256" to barcodeHash(scan.barcode),
        )
        // Only these keys are checked, so extra keys in the receipt are ignored, while a missing
        // key fails because null never equals a string.
        return expectedIdentity.all { identity[it.key] == it.value }
    }
}
