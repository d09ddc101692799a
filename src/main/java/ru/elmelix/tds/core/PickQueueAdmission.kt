/*
 * Holds the rules for queued scans: when two conflict, who owns one, and whether it may be sent.
 * overlaps treats a blank line id, a blank card key or a null stock as a wildcard. capture stamps
 * the owner and clears the pause hash. permitsSend then requires that owner and a scan that is
 * unpaused or in a 401 pause with a new token. It also requires receipt version 1, or version 0
 * with no attempt started.
 */
package ru.elmelix.tds.core

/** Правила допуска сканов в очередь и их отправки. */
object PickQueueAdmission {
    const val OVERLAP_MESSAGE =
        "Эта строка уже ожидает подтверждения · для сверки вернитесь в список сборки"

    /**
     * Two scans on the same order conflict unless a field is set on both and differs; for example,
     * line A against a blank line with equal stock gives true.
     */
    fun overlaps(left: QueuedPickScan, right: QueuedPickScan): Boolean =
        left.orderId == right.orderId &&
            (left.lineId.isBlank() || right.lineId.isBlank() || left.lineId == right.lineId) &&
            (left.expectedStockId == null || right.expectedStockId == null || left.expectedStockId == right.expectedStockId) &&
            (left.summaryCardKey.isBlank() || right.summaryCardKey.isBlank() || left.summaryCardKey == right.summaryCardKey)

    /** Привязывает скан к владельцу; скан другого владельца не захватывается. */
    fun capture(scan: QueuedPickScan, owner: String): QueuedPickScan {
        check(owner.isNotBlank()) { "Cannot capture a scan without authenticated ownership" }
        // Re-capturing by the same owner passes and still clears the pause hash.
        check(scan.ownerKey.isBlank() || scan.ownerKey == owner) { "Scan belongs to another owner" }
        // Capturing resets the stored pause token hash.
        return scan.copy(
            ownerKey = owner,
            pauseTokenHash = "",
        )
    }

    /** При паузе 401 отправка разрешена только с новым токеном, отличным от сохранённого. */
    fun permitsSend(scan: QueuedPickScan, owner: String, token: String = ""): Boolean =
        owner.isNotBlank() && scan.ownerKey == owner &&
            (
                scan.pauseStatus == 0 ||
                    (
                        scan.pauseStatus == SessionExpiry.UNAUTHORIZED &&
                            token.isNotBlank() &&
                            scan.pauseTokenHash.isNotBlank() &&
                            scan.pauseTokenHash != PickReceiptProtocol.barcodeHash(token)
                        )
                ) &&
            (
                scan.receiptVersion == 1 ||
                    (scan.receiptVersion == 0 && !scan.firstAttemptStarted)
                )
}
