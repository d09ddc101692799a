package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import ru.elmelix.tds.core.MarkingExportResult
import ru.elmelix.tds.core.MarkingSummary
import ru.elmelix.tds.core.ReceivingCancelPreview
import ru.elmelix.tds.core.ReceivingContainer
import ru.elmelix.tds.core.ReceivingMarkingBoard
import ru.elmelix.tds.core.ReceivingScanSummary
import ru.elmelix.tds.core.ReceivingSuggestion
import ru.elmelix.tds.core.ReceivingV2Board
import ru.elmelix.tds.core.ReceivingWorkspace

class ReceivingV2Activity : TdsActivity() {

    private var dealId = 0
    private var workspace: ReceivingWorkspace? = null
    private var pane = ReceivingV2Board.Pane.DEALS
    private var containers: List<ReceivingContainer> = emptyList()
    private var currentBarcode = ""
    private var placeBarcode = ""
    private var suggestions: List<ReceivingSuggestion> = emptyList()
    private var lock: ReceivingScanSummary? = null
    private var inFlight = false

    // Состояние раздела маркировки.
    private var markingMode = ReceivingMarkingBoard.Mode.OFF
    private var marking: MarkingSummary? = null
    private var markingOpen = false
    private var markingOnline = false
    private var markingExcluded: LinkedHashSet<Int> = LinkedHashSet()
    private var markingProductId = 0
    private var markingProductName = ""
    private var markingCodeKey = ""
    private var markingRawCode = ""
    private var markingRawPending = false
    private var pendingExport: MarkingExportResult? = null

    private lateinit var session: Session
    private lateinit var result: TextView

    // Размещение текущего короба / паллеты в предложенную ячейку.
    private fun useSuggestion(suggestion: ReceivingSuggestion) {
        if (placeBarcode.isBlank()) return
        val tenant = getTenant() ?: return
        val token = session.accessToken ?: return
        // Set before the worker thread starts and cleared only on the UI thread, once the request
        // has finished either way.
        inFlight = true
        thread {
            // A thrown network or server error becomes null, so it is reported just like a refused
            // placement.
            val placed = runCatching {
                getClient().placePallet(tenant, token, dealId, placeBarcode, "", suggestion.id)
            }.getOrNull()
            runOnUiThread {
                inFlight = false
                if (placed == null || !placed.ok) {
                    // When there is no response, an empty message is passed, so the board supplies
                    // its own text.
                    ScanFeedback.show(this, result, ReceivingV2Board.placeFailed(placed?.message ?: ""))
                    return@runOnUiThread
                }
                ScanFeedback.show(this, result, ReceivingV2Board.placedIn(placed.cellAddress), true)
                // After a placement succeeds, the pending barcode and its suggestions are dropped
                // and the buffer is reloaded.
                placeBarcode = ""
                suggestions = emptyList()
                loadBuffer(true)
            }
        }
    }

    private fun cancelPlace() {
        placeBarcode = ""
        suggestions = emptyList()
        pane = ReceivingV2Board.Pane.PLACE
        renderHeader(); renderPanes()
    }

    private fun leaveInBuffer() {
        // Copied before the dialog opens, so the question shows the barcode as it was when the
        // user asked.
        val barcode = placeBarcode
        if (barcode.isBlank()) return
        AlertDialog.Builder(this)
            .setMessage(ReceivingV2Board.leaveInBufferQuestion(barcode))
            .setPositiveButton("Оставить без ячейки (в буфере)") { _, _ ->
                cancelPlace()
                ScanFeedback.show(this, result, "Короб / паллета оставлен в буфере без ячейки", warning = true)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun openMenu() {
        // A dealId of 0 means no receiving card is open.
        if (dealId == 0) return
        val items = mutableListOf("Перейти к сверке")
        // With a null workspace, both checks are not true, so the cancel item is still offered.
        if (workspace?.stockWritten != true && workspace?.cancelled != true) {
            items.add("Отменить приёмку")
        }
        items.add("Закрыть")
        val choices = items.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Открыть карточку приёмки")
            .setItems(choices) { _, position ->
                when (choices[position]) {
                    "Перейти к сверке" -> goRecon()
                    "Отменить приёмку" -> openCancel()
                }
            }
            .setNeutralButton("Закрыть", null)
            .show()
    }

    // ── Отмена приёмки: сначала превью последствий, затем запрос с причиной ──
    private fun openCancel() {
        val tenant = getTenant() ?: return
        val token = session.accessToken ?: return
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 8, 24, 8)
            addView(ReceivingV2Cards.text(this@ReceivingV2Activity, "Считаем, что будет затронуто…", 15f, R.color.tds_muted))
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Отменить приёмку?")
            .setView(body)
            .setNegativeButton("Закрыть", null)
            .create()
        // The dialog is shown at once with a placeholder. The preview arrives later and replaces
        // the contents of body.
        dialog.show()
        thread {
            val preview = runCatching { getClient().cancelPreview(tenant, token, dealId) }.getOrNull()
            runOnUiThread { renderCancelDialog(dialog, body, preview) }
        }
    }

    private fun renderCancelDialog(dialog: AlertDialog, box: LinearLayout, preview: ReceivingCancelPreview?) {
        box.removeAllViews()
        // Null covers both an exception and a missing answer.
        if (preview == null) {
            box.addView(ReceivingV2Cards.text(this,
                ReceivingV2Board.cancelPreviewFailed(getString(R.string.receiving_v2_no_answer)), 14f, R.color.tds_danger))
            return
        }
        if (!preview.allowed) {
            // A blank blocker from the server falls back to a generic text.
            val blocker = preview.blocker.ifBlank { "Отмена сейчас недоступна" }
            box.addView(ReceivingV2Cards.text(this, blocker, 15f, R.color.tds_danger))
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Понятно, закрыть") { _, _ -> }
            return
        }
        ReceivingV2Cards.cancelLines(this, box, ReceivingV2Board.cancelLines(preview.impact))
        val input = EditText(this).apply {
            hint = "Например: клиент привёз не тот товар"
            textSize = 15f
        }
        box.addView(ReceivingV2Cards.text(this, "Причина отмены", 12f, R.color.tds_muted))
        box.addView(input)
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Отменить приёмку") { _, _ ->
            val reason = input.text.toString().trim()
            // A blank or whitespace-only reason never reaches the server.
            if (reason.isEmpty()) {
                ScanFeedback.show(this, result, "Укажите причину отмены — она попадёт в историю приёмки", warning = true)
                return@setButton
            }
            cancelReceiving(reason)
        }
    }

    private fun cancelReceiving(reason: String) {
        val tenant = getTenant() ?: return
        val token = session.accessToken ?: return
        thread {
            val outcome = runCatching { getClient().cancel(tenant, token, dealId, reason) }.getOrNull()
            runOnUiThread {
                // A null outcome, including a failed call, counts as not cancelled.
                if (outcome?.ok != true) {
                    ScanFeedback.show(this, result, ReceivingV2Board.refusal(
                        outcome?.message ?: "", "Приёмка НЕ отменена"))
                    return@runOnUiThread
                }
                ScanFeedback.show(this, result, "Приёмка отменена", warning = true)
                // Only on success does it leave the card and return to the deals list.
                openList()
            }
        }
    }

    private fun openList() {
        // Clears every per-deal field and the marking state before reloading the list, so nothing
        // from the cancelled deal carries over.
        dealId = 0
        workspace = null
        containers = emptyList()
        currentBarcode = ""
        placeBarcode = ""
        lock = null
        resetMarking()
        pane = ReceivingV2Board.Pane.DEALS
        renderHeader(); renderPanes()
        loadDeals()
    }

    private fun resetMarking() {
        marking = null
        markingOpen = false
        markingMode = ReceivingMarkingBoard.Mode.OFF
        markingOnline = false
        // A new set is assigned instead of clearing the old one in place.
        markingExcluded = LinkedHashSet()
        markingProductId = 0
        markingProductName = ""
        markingCodeKey = ""
        markingRawCode = ""
        markingRawPending = false
        pendingExport = null
        findViewById<TextView>(R.id.rv2_marking_message).text = ""
    }

    companion object {
        private const val EXTRA_DEAL_ID = "dealId"
        fun intent(activity: Activity, dealId: Int): Intent =
            Intent(activity, ReceivingV2Activity::class.java).putExtra(EXTRA_DEAL_ID, dealId)
    }
}
