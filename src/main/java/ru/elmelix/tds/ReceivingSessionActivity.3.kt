package ru.elmelix.tds

import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import ru.elmelix.tds.core.ReceivingCard
import ru.elmelix.tds.core.ReceivingCommandScope
import ru.elmelix.tds.core.ReceivingScreen

/** Активная операция: ввод отсканированных штрихкодов коробов/паллет. */
class ReceivingSessionActivity : TdsActivity() {
    private lateinit var session: Session
    private var boxes: List<ReceivingScreen.Box> = emptyList()
    private lateinit var result: TextView
    private lateinit var cellField: EditText
    private val journal = ReceivingCard.Journal()
    private var commandScope: ReceivingCommandScope? = null
    @Volatile
    private var screenResumed = false
    private var sending = false
    private var sendingControl = false
    // id открытого короба; null — короб не выбран
    private var currentPalletId: Int? = null
    private var palletBarcode: String = ""
    private var palletLocation: String = ""
    private var sessionId = ""
    private var expected: Map<String, Int> = emptyMap()

    private var restoredTotal: Int = 0
    private var restoredKeys: List<String> = emptyList()
    private var totalsStale = false

    private fun bindParity() {
        val code = palletBarcode
        ReceivingScanCard.bindPallet(
            this,
            findViewById(R.id.receiving_pallet_plate),
            findViewById(R.id.receiving_pallet_bc),
            findViewById(R.id.receiving_pallet_loc),
            findViewById(R.id.receiving_pallet_hint),
            code,
            scannedCode(cellField),
        )
        ReceivingScanCard.bindSteps(
            this,
            findViewById(R.id.receiving_steps_card),
            findViewById(R.id.receiving_steps_title),
            findViewById(R.id.receiving_steps),
            findViewById(R.id.receiving_scanner_live),
            code,
            scannedCode(cellField),
        )
        ReceivingScanCard.bindCounters(
            findViewById(R.id.receiving_counter_total),
            findViewById(R.id.receiving_counter_total_label),
            findViewById(R.id.receiving_counter_unique),
            findViewById(R.id.receiving_counter_unique_label),
            restoredTotal,
            restoredKeys.toSet().size,
        )
        // Stale totals keep the last reconciled numbers, and only the labels change to say so.
        if (totalsStale) {
            findViewById<TextView>(R.id.receiving_counter_total_label).text =
                "Принято · по последней сверке"
            findViewById<TextView>(R.id.receiving_counter_unique_label).text =
                "Уникальных · по последней сверке"
        }
        val last = journal.last()
        // Expected is null when there is no last scan or its key has no expected quantity.
        val exp = last?.let { expected[it.key] }
        // Accepted is 0 when the journal is empty.
        val acc = last?.let { journal.acceptedFor(it.key) } ?: 0
        ReceivingScanCard.bindLastScan(
            this,
            findViewById(R.id.receiving_last_empty),
            findViewById(R.id.receiving_last_body),
            findViewById(R.id.receiving_last_photo),
            findViewById(R.id.receiving_last_name),
            findViewById(R.id.receiving_last_barcode),
            findViewById(R.id.receiving_last_other),
            findViewById(R.id.receiving_last_expected),
            findViewById(R.id.receiving_last_accepted),
            findViewById(R.id.receiving_last_delta),
            last,
            exp,
            acc,
            session.baseUrl,
            accessToken,
        )
        ReceivingScanCard.bindFeed(
            this,
            findViewById(R.id.receiving_feed_title),
            findViewById(R.id.receiving_feed_empty),
            findViewById(R.id.receiving_feed),
            journal.feed(),
            session.baseUrl,
            accessToken,
        )
    }

    private fun changePallet() {
        if (!controlsReady()) return
        // Without a login this does nothing, with no message.
        val address = tenant ?: return
        val token = accessToken ?: return
        // If the capture cannot be invalidated, the current pallet is kept unchanged.
        if (!invalidateCapture(address, token)) return
        palletBarcode = ""
        palletLocation = ""
        currentPalletId = null
        cellField.setText("")
        result.text = "Сканируйте новый короб / паллету."
        ScanFeedback.focus(this)
        bindParity()
        updateQueueLabel()
    }

    // Диалог со списком коробов сессии, загружаемым с сервера.
    private fun openBoxes() {
        val address = tenant
        val token = accessToken
        if (address == null || token == null) {
            result.text = getString(R.string.not_logged_in)
            return
        }
        val contentView = ReceivingScreenCards.boxesContent(this)
        ReceivingScreenCards.fillBoxesLoading(this, contentView)
        val dialog = ReceivingScreenCards.boxesDialog(this, contentView)
        dialog.setOnDismissListener { ScanFeedback.focus(this) }
        dialog.show()
        launchWorker {
            // Any failure, including an exception, becomes null and is shown as no server
            // response.
            val restored = runCatching { client.session(address, token, sessionId) }.getOrNull()
            runOnUiThread {
                // Ignore the reply if the login changed or the dialog was already closed.
                if (!sameLogin(address, token) || !dialog.isShowing) return@runOnUiThread
                if (restored == null) {
                    ReceivingScreenCards.fillBoxesFailed(this, contentView, "нет ответа сервера")
                    return@runOnUiThread
                }
                boxes = restored.boxes
                ReceivingScreenCards.fillBoxes(
                    this,
                    contentView,
                    boxes,
                    currentPalletId,
                ) { box: ReceivingScreen.Box -> reopenBox(dialog, box) }
            }
        }
    }

    /** Повторно открывает короб и делает его текущим. */
    private fun reopenBox(dialog: AlertDialog, box: ReceivingScreen.Box) {
        val address = tenant ?: return
        val token = accessToken ?: return
        if (!controlsReady()) return
        val scope = commandScope ?: return
        if (!invalidateCapture(address, token)) return
        // Both flags are set before the worker starts and are cleared on every reply path below.
        sending = true
        sendingControl = true
        updateQueueLabel()
        launchWorker {
            val step = runCatching {
                // If this check or the reopen call throws, step becomes null and the generic
                // rejection text is shown.
                requireControlWorker(address, token, scope)
                client.reopenPallet(address, token, sessionId, box.id)
            }.getOrNull()
            runOnUiThread {
                // A late reply is dropped if the screen is paused, the login changed or the
                // command scope was replaced. The sending flags are still cleared so the controls
                // do not stay locked.
                if (!screenResumed || !sameLogin(address, token) || scope != commandScope) {
                    sending = false
                    sendingControl = false
                    return@runOnUiThread
                }
                sending = false
                sendingControl = false
                updateQueueLabel()
                // The session is reloaded whether the reopen succeeded or failed.
                restoreSession()
                if (step != null && step.ok) {
                    // A blank barcode from the server falls back to the barcode of the box that
                    // was picked.
                    palletBarcode = step.palletBarcode.ifBlank { box.barcode }
                    palletLocation = step.palletLocation
                    currentPalletId = box.id
                    if (step.palletLocation.isNotBlank()) {
                        // ячейку паллеты подставляем, только если поле ещё пустое
                        if (cellField.text.isNullOrBlank()) cellField.setText(step.palletLocation)
                    }
                    // The local list is marked open so the dialog reflects it without another
                    // request.
                    boxes = boxes.map { if (it.id == box.id) it.copy(status = "open") else it }
                    result.text = "Короб ${palletBarcode} снова открыт. Сканируйте товары."
                    ScanFeedback.show(this, result, result.text.toString(), true)
                    if (dialog.isShowing) dialog.dismiss()
                    bindParity()
                    return@runOnUiThread
                }
                // A missing or blank server message falls back to the generic rejection string.
                val err = step?.message?.takeUnless { it.isBlank() }
                    ?: getString(R.string.receiving_rejected)
                result.text = "Не удалось открыть короб: $err"
                ScanFeedback.show(this, result, result.text.toString(), error = true)
            }
        }
    }

    companion object
}
