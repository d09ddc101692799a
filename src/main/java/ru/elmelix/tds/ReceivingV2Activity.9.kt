package ru.elmelix.tds

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import ru.elmelix.tds.core.MarkingResult
import ru.elmelix.tds.core.MarkingSummary
import ru.elmelix.tds.core.ReceivingMarkingBoard
import ru.elmelix.tds.core.ReceivingMarkingBoard.actionFailed
import ru.elmelix.tds.core.ReceivingMarkingBoard.badge
import ru.elmelix.tds.core.ReceivingMarkingBoard.connectionText
import ru.elmelix.tds.core.ReceivingMarkingBoard.emptyRowsMessage
import ru.elmelix.tds.core.ReceivingMarkingBoard.exportVisible
import ru.elmelix.tds.core.ReceivingMarkingBoard.modeEnabled
import ru.elmelix.tds.core.ReceivingMarkingBoard.onlinePanelVisible
import ru.elmelix.tds.core.ReceivingMarkingBoard.onlineSummary
import ru.elmelix.tds.core.ReceivingMarkingBoard.panelVisible
import ru.elmelix.tds.core.ReceivingMarkingBoard.recheckVisible
import ru.elmelix.tds.core.ReceivingMarkingBoard.rowCheckboxEnabled
import ru.elmelix.tds.core.ReceivingMarkingBoard.settingsVisible
import ru.elmelix.tds.core.ReceivingMarkingBoard.waiveVisible
import ru.elmelix.tds.core.ReceivingMarkingBoard.workVisible
import ru.elmelix.tds.core.ReceivingScanSummary

class ReceivingV2Activity : TdsActivity() {

    companion object {
        fun intent(activity: Activity, dealId: Int): Intent =
            Intent(activity, ReceivingV2Activity::class.java).putExtra("dealId", dealId)
    }

    private var dealId = 0

    private lateinit var session: Session
    private lateinit var result: TextView
    private var lock: ReceivingScanSummary? = null

    private var inFlight = false
    private var marking: MarkingSummary? = null
    private var markingMode: ReceivingMarkingBoard.Mode? = null
    private var markingOnline = false
    private var markingExcluded: LinkedHashSet<Int> = linkedSetOf() // productId, исключённые из проверки
    private var markingOpen = false
    private var markingProductId = 0 // выбранный товар
    private var markingProductName = ""
    private var markingCodeKey = "" // выбранный скан
    private var markingRawCode = "" // или код с этикетки
    private var markingRawPending = false // сканируют ошибочно записанный код

    /**
     * Loads the summary on a background thread and applies it on the UI thread. It returns without
     * loading when there is no tenant, no access token or no deal (dealId 0).
     */
    private fun loadMarking() {
        val tenantAddressValue = getTenant() ?: return
        val authToken = session.accessToken ?: return
        if (dealId == 0) return
        thread {
            // Any exception from the client becomes null. A failed load then sets marking to null,
            // and renderMarking hides the whole panel instead of showing the previous data.
            val summary = runCatching {
                getMarkingClient()
                    .summary(tenantAddressValue, authToken, dealId)
            }
                .getOrNull()
            runOnUiThread {
                marking = summary
                if (summary != null) {
                    markingMode = summary.modeValue
                    markingOnline = summary.online.enabled
                    // Rebuilt from the server rows on every load, so checkbox changes that were
                    // never saved are discarded.
                    markingExcluded = summary.rows.filter { it.excluded }.map { it.productId }.toCollection(linkedSetOf())
                    // A chosen product that is no longer among the rows is cleared, and the picker
                    // falls back to its placeholder text.
                    val chosen = summary.rows.firstOrNull { row -> row.productId == markingProductId }
                    if (chosen == null) { markingProductId = 0; markingProductName = "" }
                }
                renderMarking()
                renderHeader()
            }
        }
    }

    /**
     * Scanning is accepted only when the panel is expanded, a deal is set, there is no lock and
     * the saved mode shows the work area.
     */
    private fun markingScanning(): Boolean = markingOpen && dealId > 0 && lock == null && (marking != null && workVisible(
            marking!!.modeValue
        ))

    private fun renderMarking() {
        val panel = findViewById<View>(R.id.rv2_marking)
        val markingBody = findViewById<View>(R.id.rv2_marking_body)
        // A lock or a missing deal hides the panel the same way a null summary does.
        val current = marking
            ?.takeIf { dealId > 0 && lock == null && panelVisible(it.modeValue, it.canConfigure) }
        panel.visibility = if (current != null) View.VISIBLE else View.GONE
        markingBody.visibility = if (current != null && markingOpen) View.VISIBLE else View.GONE
        if (current == null) return
        findViewById<TextView>(R.id.rv2_marking_badge).text = badge(current.modeValue, current.scannedCount)
        // The badge is refreshed even while the panel is collapsed. Everything below is refreshed
        // only when the body is open.
        if (!markingOpen) return

        findViewById<View>(R.id.rv2_marking_settings).visibility = if (
            settingsVisible(current.canConfigure, current.closed)
        ) View.VISIBLE
        else View.GONE

        // Mode buttons, the online flag and save are all disabled once modeEnabled rejects the
        // scanned count.
        val changeable = modeEnabled(current.scannedCount)
        listOf(
            R.id.rv2_marking_mode_off to ReceivingMarkingBoard.Mode.OFF,
            R.id.rv2_marking_mode_scan to ReceivingMarkingBoard.Mode.SCAN,
            R.id.rv2_marking_mode_whitelist to ReceivingMarkingBoard.Mode.WHITELIST
        ).forEach { (buttonId, mode) ->
            val button = findViewById<Button>(buttonId)
            // Highlights the locally chosen mode. It can differ from the saved modeValue until
            // saveMarking succeeds and the reload brings them back in line.
            button.background = getDrawable(if (mode != markingMode) R.drawable.tds_button else R.drawable.tds_primary)
            button.isEnabled = changeable
        }

        findViewById<CheckBox>(R.id.rv2_marking_online).apply {
            isChecked = markingOnline; isEnabled = changeable
        }
        findViewById<Button>(R.id.rv2_marking_save).isEnabled = changeable

        val work = findViewById<View>(R.id.rv2_marking_work)
        work.visibility = if (workVisible(current.modeValue)) View.VISIBLE else View.GONE
        // The work area follows the saved mode, not the local selection, so choosing a new mode
        // shows no work area until it is saved.
        if (!workVisible(current.modeValue)) return

        findViewById<TextView>(R.id.rv2_marking_cols).text = listOf(
            "Товар", "Принято", "Кодов", "В списке", "Осталось", "Без ЧЗ"
        ).joinToString("   ")
        val rows = findViewById<LinearLayout>(R.id.rv2_marking_rows)
        // Rows are rebuilt on every render. The checkbox callback only edits markingExcluded,
        // which reaches the server through saveMarking.
        rows.removeAllViews()
        val checkbox = rowCheckboxEnabled(current.canConfigure, current.closed, current.scannedCount)
        current.rows.forEach { row ->
            rows.addView(ReceivingMarkingCards.row(this, row, checkbox) { id, flip ->
                if (flip) markingExcluded.add(id) else markingExcluded.remove(id)
            })
        }
        val emptyNote = findViewById<TextView>(R.id.rv2_marking_empty)
        emptyNote.text = emptyRowsMessage(current.modeValue, current.rows.size)
        // An empty message from emptyRowsMessage means no note is needed, so the view is hidden.
        emptyNote.visibility = if (emptyNote.text.isEmpty()) {
            View.GONE
        } else View.VISIBLE

        findViewById<Button>(R.id.rv2_marking_product).text = markingProductName.ifBlank { "Выберите товар" }
        findViewById<TextView>(R.id.rv2_marking_code_hint).text = if (markingRawPending) "Сканируйте ошибочно записанный код"
        else "Сканируйте Data Matrix и нажмите Enter"
        val uploadVisible = ReceivingMarkingBoard.uploadVisible(current.canConfigure, current.closed, current.scannedCount)
        listOf(R.id.rv2_marking_file_label, R.id.rv2_marking_upload).forEach {
            findViewById<View>(it).visibility = if (uploadVisible) View.VISIBLE else View.GONE
        }

        val online = onlinePanelVisible(current.online.enabled)
        findViewById<View>(R.id.rv2_marking_online_panel).visibility = if (online) View.VISIBLE else View.GONE
        if (online) {
            findViewById<TextView>(R.id.rv2_marking_online_summary).text = onlineSummary(current.online.counts)
            findViewById<TextView>(R.id.rv2_marking_online_connection).text = connectionText(current.online.configured)
            findViewById<Button>(R.id.rv2_marking_recheck).visibility = if (recheckVisible(current.closed)) View.VISIBLE
            else View.GONE
            val codes = findViewById<LinearLayout>(R.id.rv2_marking_codes)
            codes.removeAllViews()
            current.codes.forEach { codes.addView(ReceivingMarkingCards.codeRow(this, it)) }
        }

        val correctionsVisible = ReceivingMarkingBoard.correctionsVisible(current.canConfigure, current.closed, current.scannedCount)
        findViewById<View>(R.id.rv2_marking_corrections).visibility = if (correctionsVisible) View.VISIBLE
        else View.GONE
        if (correctionsVisible) {
            findViewById<Button>(R.id.rv2_marking_pick_code).text = markingCodeKey.ifBlank { "Скан" }
            findViewById<Button>(R.id.rv2_marking_pick_raw).text = markingRawCode.ifBlank {
                "Или код с этикетки (если его нет среди последних 100)"
            }
            findViewById<Button>(R.id.rv2_marking_waive).visibility = if (waiveVisible(
                    current.online.enabled,
                    current.canConfigure,
                    current.closed
                )
            ) View.VISIBLE
            else View.GONE
        }

        findViewById<Button>(R.id.rv2_marking_export).visibility = if (exportVisible(current.scannedCount)) View.VISIBLE
        else View.GONE
    }

    private fun markingMessage(text: String, warn: Boolean = false) {
        findViewById<TextView>(R.id.rv2_marking_message).apply {
            this.text = text
            setTextColor(getColor(if (warn) R.color.tds_warning else R.color.tds_text))
        }
        // Only non-blank warnings also show scan feedback with vibration. Plain messages just
        // update the text.
        if (text.isNotBlank() && warn) {
            ScanFeedback.show(this, result, text, vibrate = true)
        }
    }

    private fun markingAction(run: () -> MarkingResult) {
        // A second action started while one is still running is dropped, not queued.
        if (inFlight) return
        inFlight = true

        Thread {
            // An exception thrown by run is reported the same way as no answer.
            val answer = runCatching(run).getOrNull()
            runOnUiThread {
                inFlight = false
                if (answer == null) {
                    return@runOnUiThread markingMessage(getString(R.string.receiving_v2_no_answer), warn = true)
                }
                if (!answer.ok) {
                    return@runOnUiThread markingMessage(answer.message.ifBlank { actionFailed(0) }, warn = true)
                }
                markingMessage(answer.message.ifBlank { "Сохранено" })
                // Only a successful action reloads the summary, which also resets the mode, online
                // flag and exclusions from the server.
                loadMarking()
            }
        }.start()
    }

    private fun saveMarking() {
        val tenantAddressValue = getTenant() ?: return
        val authToken = session.accessToken ?: return
        // Excluded ids are sent in the order they were added. markingMode is still null if no
        // summary has loaded yet.
        markingAction {
            getMarkingClient().settings(
                tenantAddressValue,
                authToken,
                dealId,
                markingMode,
                markingOnline,
                markingExcluded.toList()
            )
        }
    }

    private fun recheckMarking() {
        val tenantAddressValue = getTenant() ?: return
        val authToken = session.accessToken ?: return
        markingAction {
            getMarkingClient().recheck(tenantAddressValue, authToken, dealId)
        }
    }

}
