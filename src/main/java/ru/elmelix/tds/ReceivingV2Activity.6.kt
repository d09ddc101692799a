package ru.elmelix.tds

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import kotlin.concurrent.thread
import ru.elmelix.tds.core.ReceivingContainer
import ru.elmelix.tds.core.ReceivingSuggestion
import ru.elmelix.tds.core.ReceivingV2Board
import ru.elmelix.tds.core.ReceivingWorkspace

class ReceivingV2Activity : TdsActivity() {

    companion object {
        /**
         * The extra key must match the one read back as dealId.
         */
        fun intent(activity: Activity, dealId: Int): Intent =
            Intent(activity, ReceivingV2Activity::class.java).putExtra("dealId", dealId)
    }

    private lateinit var session: Session
    private var dealId: Int = 0

    private lateinit var result: TextView

    // Containers accepted for the current deal.
    private var containers: List<ReceivingContainer> = emptyList()
    // Reconciliation rows.
    private var reconRows: List<ReceivingV2Board.ReconRow> = emptyList()
    private var reconFilter: ReceivingV2Board.ReconFilter = ReceivingV2Board.ReconFilter.ALL
    private var workspace: ReceivingWorkspace? = null

    private var pane: ReceivingV2Board.Pane = ReceivingV2Board.Pane.DEALS

    private var currentBarcode: String = ""
    private var stockTarget: String = "warehouse"
    private var bufferPallets: List<ReceivingContainer> = emptyList()
    private var placeBarcode: String = ""
    private var suggestions: List<ReceivingSuggestion> = emptyList()

    private var inFlight = false

    // ── pane transitions ─────────────────────────────────────────────────────

    /** Show the reconciliation pane. */
    private fun goRecon() {
        // Reconciliation needs at least one accepted container.
        if (containers.isEmpty()) {
            ScanFeedback.show(this, result,
                "Не принято ни одного короба / паллеты", vibrate = true)
            return
        }
        // Reset our stock-target choice to the default.
        stockTarget = "warehouse"
        val t = getTenant() ?: return
        val token = session.accessToken ?: return
        thread {
            val refreshed = runCatching {
                client.reconciliation(t, token, dealId)
            }.getOrNull()
            runOnUiThread {
                // A failed or empty refresh keeps the previous rows, so the pane never opens blank
                // because of a network error.
                if (!refreshed.isNullOrEmpty()) reconRows = refreshed
                reconFilter = ReceivingV2Board.ReconFilter.ALL
                pane = ReceivingV2Board.Pane.RECON
                renderHeader()
                renderPanes()
            }
        }
    }

    /** Return to ITEMS, or to PALLET when no container is open. */
    private fun backToItems() {
        pane = if (currentBarcode.isNotBlank()) ReceivingV2Board.Pane.ITEMS
               else ReceivingV2Board.Pane.PALLET
        renderHeader()
        renderPanes()
    }

    /** Finish the receipt, then move to the buffer/place flow. */
    private fun confirmFinish() {
        val t = getTenant() ?: return
        val token = session.accessToken ?: return
        // The stock target is only sent when the workspace offers FBS targeting.
        val target = if (workspace?.fbsTargetAvailable == true) stockTarget else ""
        ScanFeedback.show(this, result, getString(R.string.receiving_v2_finishing), sound = false)
        thread {
            val r = runCatching {
                client.finishReceiving(t, token, dealId, target)
            }.getOrNull()
            runOnUiThread {
                if (r != null && r.ok) {
                    val msg = listOf(
                        r.stockTargetMessage,
                        "Приёмка завершена. Переходим к размещению.",
                    ).filter { it.isNotBlank() }.joinToString(" ")
                    ScanFeedback.show(this, result, msg, true)
                    // Move on to PLACE (which itself falls back to DONE if buffer empty).
                    currentBarcode = ""
                    // The status is changed only on the local copy; a null workspace stays null.
                    workspace = workspace?.copy(receivingStatus = "now")
                    loadBuffer(openPlace = true)
                } else {
                    // A missing reply is reported with an empty message.
                    ScanFeedback.show(this, result, ReceivingV2Board.finishFailed(r?.message ?: ""))
                }
            }
        }
    }

    // ── размещение буфера по ячейкам ─────────────────────────────────────────

    /** Load the deal's current buffer-pallet list. If [openPlace], there is a
     *  pallet waiting and buffer mode is off, transition to PLACE; otherwise show DONE. */
    private fun loadBuffer(openPlace: Boolean) {
        val t = getTenant() ?: return
        val token = session.accessToken ?: return
        thread {
            // A failed request counts as an empty buffer, so with openPlace set it leads to DONE
            // rather than an error.
            val pallets = runCatching { client.bufferPallets(t, token, dealId) }.getOrDefault(emptyList())
            runOnUiThread {
                bufferPallets = pallets
                if (openPlace) {
                    // PLACE opens only when a pallet is waiting and buffer mode is off; anything
                    // else ends in DONE. With openPlace false, only the list is refreshed and the
                    // pane stays as it is.
                    if (pallets.isNotEmpty() && !bufferMode()) {
                        pane = ReceivingV2Board.Pane.PLACE
                    } else {
                        pane = ReceivingV2Board.Pane.DONE
                        renderDone()
                    }
                }
                renderHeader(); renderPanes()
            }
        }
    }

    /** Select a buffered container for placement by its barcode. */
    private fun selectBufferPallet(code: String) {
        val pallet = bufferPallets.firstOrNull { it.barcode.equals(code.trim(), true) }
            ?: containers.firstOrNull { it.barcode.equals(code.trim(), true) && it.inBuffer }
        if (pallet == null) {
            ScanFeedback.show(this, result, ReceivingV2Board.refusal("", "Короб / паллета $code не ждёт размещения"),
                vibrate = true); return
        }
        startPlace(pallet.barcode)
    }

    /** Enter PLACE for a given pallet; fetch per-pallet suggestion in the background. */
    private fun startPlace(barcode: String) {
        placeBarcode = barcode
        // Suggestions from the previous pallet are dropped before the new fetch, so they are never
        // shown for this one.
        suggestions = emptyList()
        val t = getTenant() ?: return
        val token = session.accessToken ?: return
        thread {
            // A failed lookup still enters PLACE, just with no suggested cells.
            val s = runCatching { client.suggestCell(t, token, barcode) }.getOrDefault(emptyList())
            runOnUiThread {
                suggestions = s
                pane = ReceivingV2Board.Pane.PLACE
                renderHeader(); renderPanes()
            }
        }
    }

    /** Place the selected pallet into the given cell. */
    private fun placeCell(code: String) {
        if (placeBarcode.isBlank()) {
            ScanFeedback.show(this, result, "Сначала выберите короб / паллету", vibrate = true); return
        }
        place(placeBarcode, code)
    }

    private fun place(palletBarcode: String, cellRaw: String) {
        val t = getTenant() ?: return
        val token = session.accessToken ?: return
        // The flag is cleared on the UI thread after both success and failure.
        inFlight = true
        thread {
            val r = runCatching {
                client.placePallet(t, token, dealId, palletBarcode, cellRaw)
            }.getOrNull()
            runOnUiThread {
                inFlight = false
                if (r != null && r.ok) {
                    ScanFeedback.show(this, result,
                        ReceivingV2Board.placedIn(r.cellAddress),
                        true)
                    // After placing, refresh the buffer to pick up the next pallet.
                    placeBarcode = ""
                    suggestions = emptyList()
                    loadBuffer(openPlace = true)
                } else {
                    // Keep the server's suggested cells, if any.
                    if (r != null && r.suggestions.isNotEmpty()) {
                        // An error reply without suggestions leaves the current ones on screen.
                        suggestions = r.suggestions
                    }
                    ScanFeedback.show(this, result,
                        ReceivingV2Board.placeFailed(r?.message ?: ""))
                    renderHeader(); renderPanes()
                }
            }
        }
    }
}
