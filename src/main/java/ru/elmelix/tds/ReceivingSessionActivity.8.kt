package ru.elmelix.tds

import android.app.AlertDialog
import android.widget.TextView
import ru.elmelix.tds.core.ReceivingCard
import ru.elmelix.tds.core.ReceivingCommand
import ru.elmelix.tds.core.ReceivingCommandScope
import ru.elmelix.tds.core.ReceivingCounters
import ru.elmelix.tds.core.ReceivingRetryGate
import ru.elmelix.tds.core.ReceivingStep

open class ReceivingSessionActivity : TdsActivity() {
    companion object
    private lateinit var result: TextView

    private var sentCount = 0
    private var sessionId: String = ""
    private var sending = false
    private var sendingControl = false
    private var finished = false
    private var pendingCapture: ReceivingCommand? = null
    private val journal = ReceivingCard.Journal()
    private val pallets = linkedSetOf<String>()
    private val cells = linkedSetOf<String>()
    private var commandScope: ReceivingCommandScope? = null
    @Volatile private var screenResumed = false
    private var isDemonstration = false

    /**
     * Order matters: a network error reads as saved offline before the duplicate and ok flags are
     * checked.
     */
    private fun describe(step: ReceivingStep): String = when {
        step.networkError -> getString(R.string.receiving_offline_saved)
        step.duplicate -> getString(R.string.receiving_duplicate)
        step.ok -> getString(R.string.receiving_accepted, step.acceptedQty, sentCount)
        else -> step.message.ifBlank { getString(R.string.receiving_rejected) }
    }

    private fun flushQueue() {
        val address = tenant ?: return
        val token = accessToken ?: return
        if (!sameLogin(address, token)) return
        var stoppedForWarehouseRisk = false
        // If pending scans cannot be persisted again, nothing is sent. The flush stops here, so no
        // scan is sent without a confirmed local record.
        runCatching { queue.retryPersistence() }.onFailure {
            stoppedForWarehouseRisk = true
            result.text =
                    "Запись сканов не подтверждена · данные сохранены, отправка остановлена"
            updateQueueLabel()
        }
        if (stoppedForWarehouseRisk) return
        commandScope?.let { scope ->
            runCatching {
                val gate = retryGate(address, scope)
                gate.retryPersistence()
                // Only commands of the current tenant, actor and cabinet scope are reconciled.
                // Commands of other logins stay in the queue untouched.
                val owned =
                        queue.pending().mapNotNull { it.command }.filter {
                            it.tenantBaseUrl == address.baseUrl &&
                            it.actorId == scope.actorId &&
                            it.cabinetScope == scope.cabinetScope
                        }
                gate.reconcile(owned)
                val local = owned.firstOrNull { it.sessionId == sessionId }
                // A command from this session comes first, and any recovery phase other than NONE
                // sends it to manual recovery. Without one, the gate may pick a recovery candidate
                // from the owned commands.
                if (local != null) {
                    if (gate.recoveryPhase(local) != null &&
                            gate.recoveryPhase(local) != ReceivingRetryGate.RecoveryPhase.NONE) {
                        gate.manualRecovery(local)
                    } else {
                        gate.manual(local)
                    }
                } else {
                    gate.recoveryCandidate(owned)?.let { gate.manualRecovery(it) }
                }
            }.onFailure {
                stoppedForWarehouseRisk = true
                result.text =
                        "Запись повторной отправки не подтверждена · сканы сохранены"
            }
            if (stoppedForWarehouseRisk) return
        }
        // An interrupted capture is persisted before the session is restored and scans are pumped,
        // so it is queued before sending starts.
        pendingCapture?.let { persistCapture() }
        restoreSession()
        pumpScans()
        showNotices()
        updateQueueLabel()
    }

    private fun showNotices() {
        val address = tenant ?: return
        val token = accessToken ?: return
        val scope = commandScope ?: return
        if (!sameLogin(address, token)) return
        // A failed read counts as no notice. Only the first notice is shown per call.
        val notice = runCatching {
            queue.notices(address, scope).firstOrNull()
        }.getOrNull() ?: return
        AlertDialog.Builder(this)
                .setTitle("Результат скана требует сверки")
                .setMessage("Код ${notice.command.barcode} · сессия ${notice.command.sessionId}\n${notice.message}")
                .setNegativeButton("Оставить напоминание", null)
                .setPositiveButton("Ознакомлен") { _, _ ->
                    if (sameLogin(address, token) && scope == commandScope) {
                        runCatching { queue.acknowledgeNotice(address, scope, notice) }
                        updateQueueLabel()
                    }
                }
                .show()
    }

    internal fun finishSession() {
        if (!controlsReady()) return
        val address = tenant ?: return
        val token = accessToken ?: return
        val scope = commandScope ?: return
        if (!invalidateCapture(address, token)) return
        // Both flags stay set until the worker's result reaches the UI thread.
        sending = true
        sendingControl = true
        updateQueueLabel()
        launchWorker {
            // Any failure, including from requireControlWorker, becomes a step that is not ok and
            // is flagged as a network error.
            val step = runCatching {
                requireControlWorker(address, token, scope)
                client.finish(address, token, sessionId)
            }.getOrElse {
                ReceivingStep(ok = false, networkError = true)
            }
            runOnUiThread {
                // The flags are cleared even when the result is dropped, so the controls do not
                // stay locked.
                if (!screenResumed || !sameLogin(address, token) || scope != commandScope) {
                    sending = false
                    sendingControl = false
                    return@runOnUiThread
                }
                sending = false
                sendingControl = false
                restoreSession()
                updateQueueLabel()
                ScanFeedback.focus(this)
                if (step.ok) {
                    finished = true
                    findViewById<TextView>(R.id.phase).text =
                            "Приёмка завершена · можно вернуться в список"
                    if (!isDemonstration()) RecentWork.clear(this)
                    updateQueueLabel()
                }
                val finish = step.finish
                // A finish payload is shown instead of the counter summary.
                if (step.ok && finish != null) {
                    showFinish(finish)
                    return@runOnUiThread
                }
                val summary =
                        ReceivingCounters.summary(
                                journal,
                                pallets.size,
                                cells.size
                        )
                result.text = if (step.ok) {
                    "${getString(R.string.receiving_finished, sentCount)} · ${ReceivingCounters.summaryLine(summary)}"
                } else {
                    step.message.ifBlank { getString(R.string.receiving_finish_failed) }
                }
            }
        }
    }
}
