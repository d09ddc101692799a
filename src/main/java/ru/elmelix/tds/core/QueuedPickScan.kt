/*
 * Carries one queued pick scan as an immutable value: the order, barcode, quantity, method and
 * operation id are required, while every other field defaults to an empty string, zero, false or
 * null, and no validation runs on construction.
 */
package ru.elmelix.tds.core

data class QueuedPickScan(
    val orderId: Int,
    val barcode: String,
    val qty: Int,
    val method: String,
    val operationId: String,
    val sessionInstanceId: String = "",
    val confirmRepeat: Boolean = false,
    val manualPick: Boolean = false,
    val lineId: String = "",
    val expectedStockId: Int? = null,
    val summaryCardKey: String = "",
    val simplePacking: Boolean = false,
    val ownerKey: String = "",
    val receiptVersion: Int = 0,
    val receiptActorId: Int = 0,
    val expectedClientId: Int = 0,
    val expectedProductId: String = "",
    val firstAttemptStarted: Boolean = false,
    val pauseStatus: Int = 0,
    val pauseCode: String = "",
    val pauseTokenHash: String = "",
    val quantityBatchId: String = "",
)
