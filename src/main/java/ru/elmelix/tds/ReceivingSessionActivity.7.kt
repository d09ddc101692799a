package ru.elmelix.tds

import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import ru.elmelix.tds.core.ReceivingCommand
import ru.elmelix.tds.core.ReceivingCommandScope
import ru.elmelix.tds.core.ReceivingRetryGate
import ru.elmelix.tds.core.ReceivingStep
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.TenantAddress

open class ReceivingSessionActivity : TdsActivity() {
    companion object

    private lateinit var buffer: EditText
    private lateinit var cellField: EditText
    private var commandScope: ReceivingCommandScope? = null
    private lateinit var detector: ScanBurstDetector
    private var finished = false
    private var placementBuffer = false
    private lateinit var result: TextView
    private var retryMessage: String? = null
    @Volatile
    private var screenResumed = false
    private var sending = false
    private var sendingControl = false
    private var sessionId = ""

    private var palletBarcode: String? = null

    private var palletLocation: String? = null

    private val cells = LinkedHashSet<String>()
    private val pallets = LinkedHashSet<String>()

    // Prefers the current session's command, otherwise the first held or exhausted one;
    // the pick is returned only while its completion is held or exhausted.
    private fun receiptRenewalTarget(
        gate: ReceivingRetryGate,
        owned: List<ReceivingCommand>,
    ): ReceivingCommand? {
        val phases = listOf(
            ReceivingRetryGate.CompletionPhase.HELD,
            ReceivingRetryGate.CompletionPhase.EXHAUSTED,
        )
        val command = owned.firstOrNull { it.sessionId == sessionId }
            ?: owned.firstOrNull { operation ->
                runCatching { gate.completionPhase(operation) }
                    .getOrNull()
                    .let { it in phases }
            }
        // The current session's command wins even when it is neither held nor exhausted. In that
        // case the result is null, and no other held command is offered.
        return command?.takeIf {
            runCatching { gate.completionPhase(it) }
                .getOrNull() in phases
        }
    }

    private fun confirmReceiptRenewal() {
        if (!screenResumed || sending || finished || !sameLogin()) return
        val target = tenant ?: return; val token = accessToken ?: return; val scope = commandScope ?: return
        val gate = retryGate(target, scope)
        val claim = readPending() ?: return
        // Only commands for this tenant URL, actor and cabinet scope can be renewed from this
        // screen.
        val owned = claim.mapNotNull { it.command }.filter { it.tenantBaseUrl == target.baseUrl && it.actorId == scope.actorId && it.cabinetScope == scope.cabinetScope }
        val command = receiptRenewalTarget(gate, owned) ?: return
        AlertDialog.Builder(this)
            .setTitle("Продолжить обработку сохранённого скана?")
            .setMessage("Код ${command.barcode} · приёмка ${command.sessionId}\nПовторно проверим исходный результат и попробуем завершить обработку. Скан сохранится до подтверждения.")
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton("Продолжить") { _, _ ->
                if (screenResumed && !sending && !finished && sameLogin(target, token) && scope == commandScope) {
                    // The dialog may have stayed open while the queue or gate changed. Any failed
                    // check below leaves the scan stored, shows the reconciliation message and
                    // skips pumping.
                    val renewed = runCatching {
                        val renewalClaim = queue.pending()
                        val currentOwned = renewalClaim.mapNotNull { it.command }
                            .filter {
                                it.tenantBaseUrl == target.baseUrl &&
                                    it.actorId == scope.actorId &&
                                    it.cabinetScope == scope.cabinetScope
                            }
                        // The queue is read again, and the same command must still be the pick and
                        // still be owned.
                        check(receiptRenewalTarget(gate, currentOwned) == command && command in currentOwned)
                        gate.reconcile(currentOwned)
                        check(!gate.hasInterruptedOwner())
                        // reconcile may take time, so screen, login and scope are checked again
                        // right before the completion is changed.
                        check(screenResumed && !sending && !finished && sameLogin(target, token) && scope == commandScope)
                        gate.manualCompletion(command)
                        // Renewal counts only if the gate moved this command to NEEDS_STATUS.
                        check(gate.completionPhase(command) == ReceivingRetryGate.CompletionPhase.NEEDS_STATUS)
                    }
                    retryMessage = renewed.fold({ "Попытки завершения разрешены · проверьте исходный результат" },{ "Скан сохранён · завершение требует сверки" })
                    updateQueueLabel()
                    if (renewed.isSuccess) pumpScans()
                }
            }
            .show()
    }
    private fun scanPallet(barcode: String, target: TenantAddress, token: String) {
        if (!controlsReady()) return
        val scope = commandScope ?: return
        val cell = cellField.scannedCode()
        // A cell may be empty only in placement-buffer mode.
        if (cell.isEmpty() && !placementBuffer) { result.text = getString(R.string.receiving_cell_required); return }
        // If capture cannot be invalidated, the scan stops before the busy flags are set.
        if (!invalidateCapture(target, token)) return
        sending = true
        sendingControl = true
        // Pending burst input is dropped so it cannot join the next scan.
        buffer.setText(""); detector.reset()
        updateQueueLabel(); result.text = getString(R.string.receiving_pallet_sending, barcode, cell)
        launchWorker {
            val step = runCatching {
                requireControlWorker(target, token, scope)
                client.scanPallet(target, token, sessionId, barcode, cell)
            }.getOrElse { ReceivingStep(ok = false, networkError = true) }
            runOnUiThread {
                // A result that arrives after pause, a login change or a scope change only clears
                // the busy flags. The step is not shown or recorded.
                if (!screenResumed || !sameLogin(target, token) || scope != commandScope) { sending = false; sendingControl = false; return@runOnUiThread }
                sending = false; sendingControl = false; restoreSession()
                if (step.ok) findViewById<TextView>(R.id.phase).text = "Паллет $barcode · ячейка $cell"
                result.text = if (step.ok) getString(R.string.receiving_pallet_accepted, barcode, cell) else step.message.ifBlank { getString(R.string.receiving_rejected) }
                ScanFeedback.show(this, result, result.text.toString(), step.ok, step.networkError); ScanFeedback.focus(this)
                // Only accepted scans are recorded. The linked sets keep first-seen order and
                // ignore repeats.
                if (step.ok) { palletBarcode = barcode; palletLocation = cell; pallets += barcode; cells += cell }
                bindParity(); updateQueueLabel()
            }
        }
    }

    internal fun closePallet() {
        if (!controlsReady()) return
        val target = tenant ?: return
        val token = accessToken ?: return
        val scope = commandScope ?: return
        if (!invalidateCapture(target, token)) return
        sending = true
        sendingControl = true; updateQueueLabel()
        launchWorker {
            val step = runCatching {
                requireControlWorker(target, token, scope)
                client.closePallet(target, token, sessionId)
            }.getOrElse { ReceivingStep(ok = false, networkError = true) }
            runOnUiThread {
                if (!screenResumed || !sameLogin(target, token) || scope != commandScope) { sending = false; sendingControl = false; return@runOnUiThread }
                sending = false; sendingControl = false; restoreSession()
                if (step.ok) findViewById<TextView>(R.id.phase).text = "Паллет закрыт · отсканируйте следующий"
                updateQueueLabel(); ScanFeedback.focus(this)
                result.text = if (step.ok) getString(R.string.receiving_pallet_closed) else step.message.ifBlank { getString(R.string.receiving_rejected) }
                // After closing, the pallet code becomes an empty string, not null, and the
                // location is kept.
                if (step.ok) { palletBarcode = ""; bindParity() }
            }
        }
    }

}
