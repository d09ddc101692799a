package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import ru.elmelix.tds.core.ReceivingContainer
import ru.elmelix.tds.core.ReceivingItem
import ru.elmelix.tds.core.ReceivingScanResult
import ru.elmelix.tds.core.ReceivingV2Board
import ru.elmelix.tds.core.ReceivingWorkspace

class ReceivingV2Activity : TdsActivity() {
    companion object {
        private const val EXTRA_DEAL = "dealId"
        fun intent(activity: Activity, dealId: Int): Intent =
            Intent(activity, ReceivingV2Activity::class.java).putExtra(EXTRA_DEAL, dealId)
    }

    private var dealId = 0
    private var workspace: ReceivingWorkspace? = null
    private lateinit var session: Session
    private var pane = ReceivingV2Board.Pane.DEALS
    private var containers: List<ReceivingContainer> = emptyList()
    private var currentBarcode = ""
    private var inFlight = false
    private lateinit var result: TextView
    private var pendingScanDialog: AlertDialog? = null

    private fun sendPendingScan() {
        if (inFlight) return
        val address = getTenant() ?: return
        val token = session.accessToken ?: return
        // No saved scan, or a failure while reading it, ends here quietly, before inFlight is set
        // or the buttons are disabled.
        val pending = runCatching { getScanIntentFlow().pending() }.getOrNull() ?: return
        inFlight = true
        // Both dialog buttons stay disabled while the retry runs, so the saved scan can't be sent
        // twice or dropped mid-request. Only a non-terminal outcome turns them back on.
        pendingScanDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
        pendingScanDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
        // A non-terminal outcome keeps the dialog open so the saved scan can be retried.
        thread {
            val send = getScanIntentFlow().retry(address, token)
            runOnUiThread {
                // inFlight is cleared before the destroyed check, so it is reset even when the
                // result is dropped.
                inFlight = false
                if (isDestroyed) return@runOnUiThread
                if (!send.terminal) {
                    val message = send.result.message
                    pendingScanDialog?.setMessage(
                        if (message.isBlank()) {
                            "Ответ не подтверждён. Скан сохранён; проверьте результат повторно"
                        } else message
                    )
                    pendingScanDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
                    pendingScanDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = true
                    return@runOnUiThread
                }
                pendingScanDialog?.dismiss()
                pendingScanDialog = null
                val scan = send.result
                if (scan.ok) {
                    // Removing any container with the same barcode before appending keeps one
                    // entry per barcode. The updated entry moves to the end of the list.
                    scan.container?.let { updated ->
                        containers = containers.filter { it.barcode != updated.barcode } + updated
                    }
                    ScanFeedback.show(
                        this,
                        result,
                        ReceivingV2Board.scanToast(
                            pending.quantity,
                            scan.productName,
                            pending.productBarcode,
                            scan.replay
                        ),
                        true
                    )
                } else {
                    ScanFeedback.show(
                        this,
                        result,
                        ReceivingV2Board.refusal(scan.message, "Товар не принят"),
                        error = true
                    )
                }
                val current = workspace
                // The saved scan can belong to a different deal than the one on screen, or none
                // may be loaded. In that case its deal is opened instead of redrawing the current
                // panes.
                if (current == null || current.dealId != pending.dealId) {
                    openDeal(pending.dealId)
                } else {
                    renderHeader()
                    renderPanes()
                    ScanFeedback.focus(this)
                }
            }
        }
    }

    private fun askQuantity(code: String) {
        val adjustments = ReceivingV2Board.ASK_QTY_ADJUST
        val context = this
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 8, 24, 8)
            addView(ReceivingV2Cards.text(context, code, 15f, R.color.tds_accent))
        }
        val input = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText("1")
            textSize = 24f
        }
        content.addView(input)
        for (adjustment in adjustments) {
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(
                Button(context).apply {
                    text = if (adjustment > 0) "+$adjustment" else adjustment.toString()
                    minHeight = 44
                    setOnClickListener {
                        // Text that doesn't parse counts as 1, and a result below 1 becomes 1. For
                        // example, 3 with −5 gives 1. The buttons set no upper bound; the check on
                        // "Добавить" enforces 9999.
                        val current = input.text.toString().toIntOrNull() ?: 1
                        val next = current + adjustment
                        input.setText(if (next < 1) "1" else next.toString())
                    }
                }
            )
            content.addView(row)
        }
        AlertDialog.Builder(context)
            .setTitle("Сколько штук добавить?")
            .setView(content)
            .setPositiveButton("Добавить") { _, _ ->
                val qty = input.text.toString().toIntOrNull()
                // The field accepts digits only, but it can be empty or too large for Int, and
                // toIntOrNull turns both into null.
                if (qty == null || qty !in 1..9999) {
                    ScanFeedback.show(
                        this,
                        result,
                        "Количество должно быть целым от 1 до 9999. Ничего не принято",
                        error = true
                    )
                } else {
                    scanItem(code, qty, quantityConfirmed = true)
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun undo(item: ReceivingItem) {
        // Undo needs a selected box or pallet and no other request in flight. Otherwise it does
        // nothing and shows no message.
        if (currentBarcode.isBlank() || inFlight) return
        val address = getTenant() ?: return
        val token = session.accessToken ?: return
        inFlight = true
        thread {
            // This local result shadows the TextView field, so the UI code below reaches the view
            // as this.result. A thrown exception becomes a failed result marked networkError.
            val result = runCatching {
                getClient().removeItem(address, token, dealId, currentBarcode, item.productId)
            }.getOrElse { err ->
                ReceivingScanResult(false, err.message ?: "", networkError = true)
            }
            runOnUiThread {
                inFlight = false
                if (result.ok) {
                    result.container?.let { updated ->
                        containers = containers.filter { it.barcode != updated.barcode } + updated
                    }
                    ScanFeedback.show(this, this.result, "Откат: −1 шт", true)
                } else {
                    ScanFeedback.show(this, this.result, ReceivingV2Board.refusal(result.message, "Не удалось откатить"))
                }
                renderHeader()
                renderPanes()
            }
        }
    }

    private fun finishPallet() {
        if (currentBarcode.isBlank()) {
            ScanFeedback.show(this, result, "Сначала выберите короб / паллету", error = true); return
        }
        val address = getTenant() ?: return
        val token = session.accessToken ?: return
        inFlight = true
        thread {
            val result = runCatching {
                getClient().finishPallet(address, token, dealId, currentBarcode)
            }.getOrElse { err ->
                ReceivingScanResult(false, err.message ?: "", networkError = true)
            }
            runOnUiThread {
                inFlight = false
                if (result.ok) {
                    // After a successful close the selection is cleared and the pallet pane is
                    // shown, so the next box or pallet has to be chosen again.
                    currentBarcode = ""
                    pane = ReceivingV2Board.Pane.PALLET
                    ScanFeedback.show(this, this.result, getString(R.string.receiving_v2_pallet_closed), true)
                    renderHeader(); renderPanes()
                    ScanFeedback.focus(this)
                } else {
                    ScanFeedback.show(this, this.result, ReceivingV2Board.refusal(result.message, "Не удалось закрыть короб / паллету"))
                }
            }
        }
    }

}
