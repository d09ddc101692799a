/*
 * Walks the historical queued scans, asks the server whether each scan's receipt was applied,
 * retires the proven ones from the local queue and counts unreadable and unresolved receipts. It
 * may also resume at most one paused replay, and ends the walk when it does. Each step compares
 * activity.retryScope() with the captured scope, so a changed scope stops or skips the remaining
 * work. The tallies are then posted through runOnUiThread, which shows feedback and then either
 * pumps the resumed operation or reloads.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PickQueueRecovery
import ru.elmelix.tds.core.PickRetryController
import ru.elmelix.tds.core.PickingClient
import ru.elmelix.tds.core.QueuedPickScan
import ru.elmelix.tds.core.TenantAddress

/** Verifies pending scans one request at a time and surfaces at most one resumed replay. */
internal class FlushQueueAction(
    private val historical: List<QueuedPickScan>,
    private val activity: PickingActivity,
    private val scope: PickRetryController.Scope,
    private val address: TenantAddress,
    private val actor: Int,
) : () -> Unit {
    override fun invoke() {
        var resolved = 0
        var unreadable = 0
        var unresolved = 0
        var resumedOperation: String? = null
        for (scan in historical) {
            // When the scope changes, the walk stops here, and the UI block below also returns
            // early, so the partial tallies are never shown.
            if (activity.retryScope() != scope) break
            // Only version 1 reads durable receipt state. Other versions use the legacy check,
            // which can only give APPLIED or UNKNOWN and never UNREADABLE.
            val read = if (scan.receiptVersion == 1) {
                activity.client.readDurableReceiptState(address, scope.token, scan).first
            } else if (activity.client.legacyReceiptApplied(address, scope.token, scan, actor)) {
                PickingClient.ReceiptRead.APPLIED
            } else {
                PickingClient.ReceiptRead.UNKNOWN
            }
            when {
                read == PickingClient.ReceiptRead.APPLIED -> {
                    // Scope is checked again after the network read. The scan is skipped here, and
                    // the loop head then breaks.
                    if (activity.retryScope() != scope) continue
                    // A version 0 scan with a blank ownerKey takes the ownerless legacy path. Both
                    // paths get a predicate that rechecks the scope during retirement.
                    val retired = if (scan.receiptVersion == 0 &&
                        scan.ownerKey.isBlank()
                    ) {
                        activity.queue.retireProvenOwnerlessLegacy(scan, scope.owner) {
                            activity.retryScope() == scope
                        }
                    } else {
                        activity.queue.retireProven(scan, scope.owner) {
                            activity.retryScope() == scope
                        }
                    }
                    // A scan is counted and previewed only when retirement reports true.
                    if (retired) {
                        resolved += 1
                        activity.confirmedPreview.add(
                            PickQueueRecovery.previewLine(
                                scan,
                                PickQueueRecovery.stateLabel(scan, true),
                            ),
                        )
                    }
                }
                read == PickingClient.ReceiptRead.UNREADABLE -> unreadable += 1
                // UNKNOWN counts as unresolved only when pauseStatus is 0. With any other
                // pauseStatus, the scan falls through to the resume branches.
                read == PickingClient.ReceiptRead.UNKNOWN && scan.pauseStatus == 0 -> unresolved += 1
                scan.receiptVersion != 1 -> Unit
                activity.retryScope() != scope -> Unit
                // An exception from resumePausedOnce counts as false, so the loop moves on to the
                // next scan.
                runCatching {
                    activity.queue.resumePausedOnce(scan, scope.token) {
                        activity.retryScope() == scope
                    }
                }.getOrDefault(false) -> {
                    // Stop after the first resumed replay; the UI continues with that operation.
                    resumedOperation = scan.operationId
                    break
                }
            }
        }
        activity.runOnUiThread {
            activity.legacyResolving = false
            // legacyResolving is cleared before this early return, so it is reset even when the
            // activity is destroyed or the scope has changed.
            if (activity.isDestroyed || activity.retryScope() != scope) return@runOnUiThread
            // A resumed replay replaces the whole tally text with a single fixed message.
            val message = resumedOperation?.let {
                "Повторяю тот же сохранённый запрос · номер операции и состав не изменены"
            } ?: buildString {
                append("Подтверждено сохранённых сканов: $resolved · остальные требуют сверки; ")
                append("повторные отметки не отправлялись")
                if (unreadable > 0) {
                    append("\nКвитанции не прочитаны у $unreadable · повтора не было, ")
                    append("попробуйте ещё раз при связи")
                }
                if (unresolved > 0) {
                    append("\nКвитанция не найдена у $unresolved · повтора не было, нужен разбор")
                }
                if (activity.confirmedPreview.isNotEmpty()) {
                    append("\nПодтверждено сервером:")
                    // Only the last five previews are listed. With 8 entries, entries 4 to 8
                    // appear.
                    activity.confirmedPreview.takeLast(5).forEach { append("\n· $it") }
                }
            }
            ScanFeedback.show(
                activity,
                activity.answer,
                message,
                pending = activity.queue.pendingCount() > 0,
            )
            activity.updateFlushButton()
            val resumed = resumedOperation
            // A resumed replay continues through pumpScan with its operation id. Otherwise the
            // screen reloads.
            if (resumed != null) {
                activity.pumpScan(true, resumed)
            } else {
                activity.load(false)
            }
        }
    }
}
