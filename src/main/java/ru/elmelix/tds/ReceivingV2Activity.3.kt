package ru.elmelix.tds

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import ru.elmelix.tds.core.ReceivingContainer
import ru.elmelix.tds.core.ReceivingScanResult
import ru.elmelix.tds.core.ReceivingScanSummary
import ru.elmelix.tds.core.ReceivingV2Board
import ru.elmelix.tds.core.ReceivingV2Board.Pane
import ru.elmelix.tds.core.ReceivingV2Board.Volume
import ru.elmelix.tds.core.ReceivingWorkspace

class ReceivingV2Activity : TdsActivity() {

    private lateinit var session: Session
    private lateinit var result: TextView
    private lateinit var buffer: EditText

    private var dealId = 0
    private var workspace: ReceivingWorkspace? = null
    private var lock: ReceivingScanSummary? = null
    private var pane = Pane.DEALS
    private var containers: List<ReceivingContainer> = emptyList()
    private var reconRows: List<ReceivingV2Board.ReconRow> = emptyList()
    private var volume = Volume.PALLET
    private var scanStep = 1
    private var currentBarcode = ""

    /** Цель размещения; по умолчанию «warehouse». */
    private var stockTarget = "warehouse"

    /** Штрихкод паллеты, выбранной для раскладки; пустой — паллета ещё не выбрана. */
    private var placeBarcode = ""

    private var arbitraryScanStep = false
    private var inFlight = false

    companion object {
        /**
         * The deal id travels under the "dealId" extra.
         */
        fun intent(activity: Activity, dealId: Int): Intent =
            Intent(activity, ReceivingV2Activity::class.java).putExtra("dealId", dealId)
    }

    private fun loadDeals() {
        val t = getTenant()
        val token = session.accessToken
        val status = findViewById<TextView>(R.id.rv2_deals_status)
        if (t == null || token == null) {
            status.text = getString(R.string.not_logged_in)
            return
        }
        pane = Pane.DEALS
        status.text = getString(R.string.receiving_v2_deals_loading)

        thread {
            // A failed request looks the same as an empty list and shows the "no active deals"
            // message.
            val deals = runCatching { getClient().activeDeals(t, token) }.getOrDefault(emptyList())
            runOnUiThread {
                status.text = if (deals.isEmpty()) "Активных приёмок нет." else ""
                val box = findViewById<LinearLayout>(R.id.rv2_deals)
                box.removeAllViews()
                deals.forEach { box.addView(ReceivingV2Cards.dealRow(this, it) { deal -> openDeal(deal.id) }) }
                renderHeader()
                renderPanes()
            }
        }
    }

    fun openDeal(dealId: Int) {
        val t = getTenant() ?: return
        val token = session.accessToken ?: return
        this.dealId = dealId
        ScanFeedback.show(this, result, getString(R.string.receiving_v2_loading), false, false, false)

        thread {
            val summary = runCatching { getClient().scannedSummary(t, token, dealId) }.getOrNull()
            val ws = runCatching { getClient().workspace(t, token, dealId) }.getOrNull()
            // If the flag cannot be fetched, arbitrary scan steps stay off.
            val arbitrary = runCatching { getClient().arbitraryScanStepEnabled(t, token) }.getOrNull() ?: false
            runOnUiThread {
                // The deal is locked only when the summary reports manual mode; if the summary
                // request fails, nothing is locked.
                lock = summary?.takeIf { it.hasManualMode }
                scanStep = 1
                arbitraryScanStep = arbitrary
                setStep(scanStep)
                // With no workspace, the earlier workspace, pallets and pane stay as they were,
                // while dealId and the scan step are already switched.
                if (ws == null) {
                    ScanFeedback.show(
                        this, result,
                        ReceivingV2Board.refusal("", getString(R.string.receiving_v2_not_found))
                    )
                    return@runOnUiThread
                }
                workspace = ws
                containers = ws.pallets
                reconRows = ws.reconciliation
                // The placement target goes back to the default for every opened deal.
                stockTarget = "warehouse"
                resetMarking()
                if (lock != null) {
                    pane = Pane.DEALS
                    // Safe because lock is only non-null when summary is.
                    renderLock(summary!!)
                } else {
                    route(ws)
                    loadMarking()
                }
                renderHeader()
                renderPanes()
                bindPlacementMode()
            }
        }
    }

    /** Куда направить оператора после входа в приёмку. */
    private fun route(ws: ReceivingWorkspace) {
        when {
            ws.done -> {
                pane = Pane.DONE
                renderDone()
            }
            // В режиме буфера сразу показываем итог, иначе загружаем буфер для раскладки.
            ws.placing -> {
                if (bufferMode()) {
                    pane = Pane.DONE
                    renderDone()
                } else {
                    loadBuffer(true)
                }
            }
            // The current pallet is kept only while the new workspace still contains it; otherwise
            // it is cleared and the pallet is asked for again.
            currentBarcode.isNotBlank() && ws.container(currentBarcode) != null -> pane = Pane.ITEMS
            else -> {
                currentBarcode = ""
                pane = Pane.PALLET
            }
        }
    }

    private fun submit(rawCode: String) {
        val code = rawCode.trim()
        // Blank input and scans that arrive while a request is still running are dropped, not
        // queued.
        if (code.isEmpty() || inFlight) return
        // The input is cleared before dispatch, so each scan is handled once.
        buffer.setText("")

        // Пока идёт маркировка, скан принадлежит ей, а не рабочему экрану.
        if (markingScanning()) {
            markingScan(code)
            return
        }
        when (pane) {
            Pane.PALLET -> scanPallet(code)
            Pane.ITEMS -> scanItem(code, scanStep)
            // Сначала выбираем паллету из буфера, затем ячейку.
            Pane.PLACE -> if (placeBarcode.isBlank()) selectBufferPallet(code) else placeCell(code)
            Pane.RECON, Pane.DONE, Pane.DEALS ->
                ScanFeedback.show(this, result, getString(R.string.receiving_v2_nowhere_to_scan), error = true)
        }
    }

    private fun scanPallet(code: String) {
        val t = getTenant() ?: return
        val token = session.accessToken ?: return
        inFlight = true
        thread {
            val res = runCatching { getClient().scanPallet(t, token, dealId, code, volume.raw) }
                .getOrElse { ReceivingScanResult(ok = false, message = it.message ?: "", networkError = true) }
            runOnUiThread {
                inFlight = false
                val container = res.container
                if (res.ok && container != null) {
                    currentBarcode = container.barcode
                    // One entry per barcode: an existing pallet with this barcode is replaced, and
                    // the pallet moves to the end of the list.
                    containers = containers.filterNot { it.barcode == container.barcode } + container
                    pane = Pane.ITEMS
                    ScanFeedback.show(this, result, container.barcode, ok = true)
                } else {
                    ScanFeedback.show(
                        this, result,
                        ReceivingV2Board.refusal(res.message, "Этикетка не принята")
                    )
                }
                renderHeader()
                renderPanes()
                ScanFeedback.focus(this)
            }
        }
    }

}
