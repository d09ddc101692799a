package ru.elmelix.tds

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import ru.elmelix.tds.core.ReceivingContainer
import ru.elmelix.tds.core.ReceivingScanSummary
import ru.elmelix.tds.core.ReceivingSuggestion
import ru.elmelix.tds.core.ReceivingV2Board
import ru.elmelix.tds.core.ReceivingWorkspace

/**
 * Single screen for the whole receiving flow. `pane` picks which section is shown. `lock`,
 * `dealId` and the marking scan state decide whether the scan bar appears on top of it.
 */
class ReceivingV2Activity : TdsActivity() {
    private var dealId = 0
    private var lock: ReceivingScanSummary? = null
    private var markingRawPending = false
    private var workspace: ReceivingWorkspace? = null
    private var pane = ReceivingV2Board.Pane.DEALS
    private var containers = listOf<ReceivingContainer>()
    private var reconRows = listOf<ReceivingV2Board.ReconRow>()
    private var reconFilter = ReceivingV2Board.ReconFilter.ALL
    private var qtyMode = ReceivingV2Board.QtyMode.ONE
    private var scanStep = 1
    private var currentBarcode = ""
    private var bufferPallets = listOf<ReceivingContainer>()
    private var placeBarcode = ""
    private var suggestions = listOf<ReceivingSuggestion>()

    private fun prompt(): String = when (pane) {
        ReceivingV2Board.Pane.DEALS -> getString(R.string.receiving_v2_pick_deal)
        ReceivingV2Board.Pane.PALLET ->
            "Возьмите напечатанную STR, наклейте на короб / паллету и пикните ШК сканером (ТСД) или введите вручную."
        ReceivingV2Board.Pane.ITEMS -> ReceivingV2Board.itemHint(qtyMode, scanStep)
        ReceivingV2Board.Pane.RECON ->
            "Сейчас нужно: проверьте расхождения и обязательные даты, затем подтвердите завершение приёмки."
        // The place step has two phases. While `placeBarcode` is blank a pallet must be picked
        // from the buffer, and after that a cell address is asked for.
        ReceivingV2Board.Pane.PLACE ->
            if (placeBarcode.isBlank()) ReceivingV2Board.placeWaiting(bufferPallets.size)
            else "Сейчас нужно: пикните ШК ячейки сканером (ТСД), либо введите адрес вручную."
        ReceivingV2Board.Pane.DONE -> getString(R.string.receiving_v2_done_prompt)
    }

    private fun scanHint(): String {
        // An active marking scan overrides the pane-specific hint. `markingRawPending` switches it
        // to asking for the wrongly recorded code.
        if (markingScanning()) {
            return if (markingRawPending) "Сканируйте ошибочно записанный код"
            else "Сканируйте Data Matrix и нажмите Enter"
        }
        return when (pane) {
            ReceivingV2Board.Pane.PALLET -> "Пикните ШК короба / паллеты"
            ReceivingV2Board.Pane.ITEMS -> "Пикните ШК товара"
            // Until a pallet is chosen for placement, the scanner still expects a pallet barcode
            ReceivingV2Board.Pane.PLACE ->
                if (placeBarcode.isBlank()) "Пикните ШК короба / паллеты"
                else "Введите адрес или ШК ячейки"
            else -> ""
        }
    }

    private fun renderPanes() {
        updateScreenAwake()
        // Exactly one pane container is visible, the one equal to `pane`.
        mapOf(
            R.id.rv2_pane_deals to ReceivingV2Board.Pane.DEALS,
            R.id.rv2_pane_pallet to ReceivingV2Board.Pane.PALLET,
            R.id.rv2_pane_items to ReceivingV2Board.Pane.ITEMS,
            R.id.rv2_pane_recon to ReceivingV2Board.Pane.RECON,
            R.id.rv2_pane_place to ReceivingV2Board.Pane.PLACE,
            R.id.rv2_pane_done to ReceivingV2Board.Pane.DONE,
        ).forEach { (id, p) -> findViewById<View>(id).isVisible = pane == p }

        val locked = lock != null
        findViewById<View>(R.id.rv2_lock).isVisible = locked
        // `dealId` of 0 means no deal is chosen, so there is no progress to show.
        findViewById<View>(R.id.rv2_progress).isVisible = dealId > 0
        renderMarking()
        // The scan bar is hidden while locked or before a deal is chosen. DEALS, RECON and DONE
        // take no scans unless a marking scan is running.
        val scanBarVisible =
            !locked &&
                dealId > 0 &&
                ((pane != ReceivingV2Board.Pane.DONE &&
                    pane != ReceivingV2Board.Pane.DEALS &&
                    pane != ReceivingV2Board.Pane.RECON) || markingScanning())
        findViewById<View>(R.id.buffer).isVisible = scanBarVisible
        findViewById<View>(R.id.accept).isVisible = scanBarVisible
        findViewById<View>(R.id.rv2_scan_hint).isVisible = scanBarVisible
        // Focus is requested only when the input is visible, so scanner keystrokes land in the
        // buffer field.
        if (scanBarVisible) {
            ScanFeedback.focus(this)
        }

        when (pane) {
            ReceivingV2Board.Pane.PALLET -> renderPallet()
            ReceivingV2Board.Pane.ITEMS -> renderItems()
            ReceivingV2Board.Pane.PLACE -> renderPlace()
            ReceivingV2Board.Pane.RECON -> renderRecon()
            else -> Unit
        }
    }

    private fun renderPallet() {
        val p = workspace
        findViewById<TextView>(R.id.rv2_str_where).text = ReceivingV2Board.strWhereToGet(false)
        findViewById<View>(R.id.rv2_mode_warn).isVisible = p?.manualMode == true
    }

    private fun renderItems() {
        findViewById<TextView>(R.id.rv2_current_bc).text = ReceivingV2Board.currentContainer(currentBarcode)
        // If no container matches `currentBarcode`, for example while it is still empty, the
        // quantity shows 0 and the empty-items card is shown.
        val total = containers.firstOrNull { it.barcode == currentBarcode }?.totalQty ?: 0
        findViewById<TextView>(R.id.rv2_current_qty).text = total.toString()
        val list = findViewById<LinearLayout>(R.id.rv2_items)
        // Views are cleared before re-adding, so repeated renders never duplicate rows.
        list.removeAllViews()
        val items =
            containers.firstOrNull { it.barcode == currentBarcode }?.items
                ?: emptyList()
        if (items.isEmpty()) {
            list.addView(ReceivingV2Cards.emptyItems(this))
        } else {
            for (line in items) {
                list.addView(ReceivingV2Cards.itemRow(this, line, { undo(it) }))
            }
        }
    }

    private fun renderRecon() {
        val counts = ReceivingV2Board.counts(reconRows)
        // The filter row is rebuilt on every render. Choosing a filter re-renders only the recon
        // pane.
        ReceivingV2Cards.filters(this, findViewById(R.id.rv2_filters), counts, reconFilter) {
            reconFilter = it
            renderRecon()
        }
        val wrap = findViewById<LinearLayout>(R.id.rv2_recon_rows)
        wrap.removeAllViews()
        // This case is a deal with no rows at all. It is kept apart from rows hidden by the
        // current filter, where the empty card below offers a filter switch.
        if (reconRows.isEmpty()) {
            wrap.addView(
                ReceivingV2Cards.reconEmpty(this, ReceivingV2Board.RECON_EMPTY_DEAL),
            )
            return
        }
        val rows = ReceivingV2Board.visible(reconRows, reconFilter)
        if (rows.isEmpty()) {
            wrap.addView(
                ReceivingV2Cards.reconEmpty(
                    this,
                    ReceivingV2Board.reconEmpty(reconFilter, counts),
                ) {
                    reconFilter = it
                    renderRecon()
                },
            )
            return
        }
        for (row in rows) {
            wrap.addView(ReceivingV2Cards.reconRow(this, row))
        }
    }

    private fun renderPlace() {
        findViewById<View>(R.id.rv2_place_select).isVisible = placeBarcode.isBlank()
        findViewById<View>(R.id.rv2_place_cell).isVisible = placeBarcode.isNotBlank()
        findViewById<TextView>(R.id.rv2_place_hint).text = ReceivingV2Board.placeWaiting(bufferPallets.size)
        val buf = findViewById<LinearLayout>(R.id.rv2_buffer)
        buf.removeAllViews()
        if (bufferPallets.isNotEmpty()) {
            for (pal in bufferPallets) {
                buf.addView(
                    ReceivingV2Cards.bufferRow(this, pal) { startPlace(it.barcode) },
                )
            }
        } else {
            buf.addView(
                ReceivingV2Cards.emptyItems(this).apply {
                    text = "Буфер пуст. Все короба / паллеты размещены."
                },
            )
        }
        // Suggestions are only filled once a pallet is selected.
        if (placeBarcode.isBlank()) {
            return
        }
        findViewById<TextView>(R.id.rv2_place_pallet_bc).text = placeBarcode
        // The primary suggestion is the first preferred one, otherwise the first one. With no
        // suggestions the address and hint stay blank.
        val primary = suggestions.firstOrNull { it.preferred } ?: suggestions.firstOrNull()
        findViewById<TextView>(R.id.rv2_suggest_addr).text = primary?.label ?: ""
        findViewById<TextView>(R.id.rv2_suggest_hint).text =
            when {
                primary == null -> ""
                primary.preferred -> "Свободна, рядом другие короба / паллеты этого клиента"
                else -> "Свободна"
            }
        // The primary is excluded by id, so any other suggestion sharing that id is dropped too.
        val others = suggestions.filter { it.id != primary?.id }
        findViewById<View>(R.id.rv2_suggest_others_label).isVisible = others.isNotEmpty()
        val others_ = findViewById<LinearLayout>(R.id.rv2_suggest_others)
        others_.removeAllViews()
        for (s in others) {
            others_.addView(
                ReceivingV2Cards.suggestionRow(this, s) { useSuggestion(it) },
            )
        }
    }

}
