/*
 * Builds Russian preview lines for queued pick scans and selects the scans that can be checked
 * against the server for one owner. previewLines keeps only scans with that exact owner, while
 * verifiable also accepts scans with a blank owner.
 */
package ru.elmelix.tds.core

object PickQueueRecovery {
    fun previewLine(scan: QueuedPickScan, state: String): String {
        return "операция ${scan.operationId} · заказ ${scan.orderId} · " +
            "строка ${scan.lineId} · ${scan.qty} шт · $state"
    }

    /**
     * Checks run in order, so receiptVersion 0 is labelled as an old record whatever its pause
     * status. Pauses 401 and 403 get their own labels, and any other nonzero pause shows its code.
     */
    fun stateLabel(scan: QueuedPickScan, applied: Boolean = false): String = when {
        applied -> "подтверждено сервером"
        scan.receiptVersion == 0 -> "старая запись, нужна сверка"
        scan.pauseStatus == 401 -> "нужен повторный вход"
        scan.pauseStatus == 403 -> "сервер отказал, нужна сверка"
        scan.pauseStatus != 0 -> "пауза ${scan.pauseStatus}"
        else -> "ждёт подтверждения"
    }

    fun previewLines(pending: List<QueuedPickScan>, owner: String): List<String> {
        // A blank owner yields no lines at all.
        if (owner.isBlank()) return emptyList()
        return pending.filter { it.ownerKey == owner }.map { scan ->
            previewLine(scan, stateLabel(scan))
        }
    }

    fun verifiable(pending: List<QueuedPickScan>, owner: String): List<QueuedPickScan> {
        if (owner.isBlank()) return emptyList()
        return pending.filter { scan ->
            (scan.ownerKey.isBlank() || scan.ownerKey == owner) && when {
                // Version 1 scans defer to PickReceiptProtocol.identityReady. Any other version
                // needs a non-manual pick with a positive order id, a line id, a positive expected
                // stock id (null counts as 0), a summary card key and an operation id.
                scan.receiptVersion == 1 -> PickReceiptProtocol.identityReady(scan)
                !scan.manualPick && scan.orderId > 0 && scan.lineId.isNotBlank() &&
                    (scan.expectedStockId ?: 0) > 0 && scan.summaryCardKey.isNotBlank() &&
                    scan.operationId.isNotBlank() -> true
                else -> false
            }
        }
    }
}
