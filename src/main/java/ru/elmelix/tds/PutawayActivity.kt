/*
 * Turns a box scan and a cell scan, taken in either order, into one placement request, or sends a
 * box straight to packing when packing mode is on. Input arrives through the burst detector or the
 * accept button and goes to scan(), which routes it by code type. The first scan is held in the
 * pending fields; the second one calls place(). place() re-checks the cell's mix rule and then
 * posts the placement, and onPlaced updates the list, the history and the counters. Network work
 * runs on plain threads. Every result comes back through runOnUiThread, so all fields are only
 * changed on the UI thread, and inFlight blocks a second request while one is running.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

import ru.elmelix.tds.core.PutawayBoard
import ru.elmelix.tds.core.PutawayCellSummary
import ru.elmelix.tds.core.PutawayClient
import ru.elmelix.tds.core.PutawayHistoryEntry
import ru.elmelix.tds.core.PutawayMode
import ru.elmelix.tds.core.PutawayPallet
import ru.elmelix.tds.core.PutawayPending
import ru.elmelix.tds.core.PutawayPlace
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.TenantAddress

/**
 * Доска «Размещение».
 *
 * Короб и ячейка сканируются в любом порядке: тот, что отсканирован вторым, сразу
 * размещает короб. В режиме «на упаковку» короб уходит в зону упаковки без ячейки.
 */
class PutawayActivity : TdsActivity() {

    /**
     * Created on first use, so no HTTP or JSON objects exist until the first request.
     */
    private val client by lazy { PutawayClient(HttpUrlClient(), AndroidJson()) }
    /**
     * Assigned in onCreate; tenant and every handler read it, so none of them may run before
     * onCreate.
     */
    private lateinit var session: Session

    private lateinit var buffer: EditText
    private lateinit var result: TextView
    private lateinit var detector: ScanBurstDetector

    /**
     * Local copy of the buffer. loadBuffer replaces it and each successful placement filters the
     * placed box out, so the list shrinks without a reload.
     */
    private var pallets: List<PutawayPallet> = emptyList()
    /**
     * Counts successful placements made by this activity instance; a buffer reload does not reset
     * it, and it feeds the placed counter through bufferSummary.
     */
    private var placed: Int = 0
    private var mode: PutawayMode = PutawayMode.CELL
    /**
     * Newest entry first; addHistory caps it at PutawayBoard.HISTORY_LIMIT entries.
     */
    private val history = ArrayList<PutawayHistoryEntry>()

    /**
     * Re-evaluated on every read, so a change to the session's base URL takes effect on the next
     * request; null when the session has no base URL.
     */
    private val tenant: TenantAddress?
        get() = session.baseUrl?.let { TenantAddress.parse(it) }
    private var pendingPallet: PutawayPallet? = null   // первый скан = короб
    private var pendingCellRaw = ""                    // первый скан = ячейка (код как отсканирован)
    private var pendingCellAddress = ""                // адрес ячейки от сервера
    private var cellSticky = false                     // ячейка остаётся выбранной после размещения
    private var summary: PutawayCellSummary? = null    // состав ячейки
    /**
     * Set just before a scan, place or packing request and cleared in its UI callback; loadBuffer
     * and loadCellSummary do not touch it.
     */
    private var inFlight = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_putaway)
        session = Session(this)

        buffer = findViewById(R.id.buffer)
        result = findViewById(R.id.result)

        findViewById<TextView>(R.id.putaway_subtitle).text =
            "Сканируйте короб и ячейку — в любом порядке"
        findViewById<TextView>(R.id.putaway_count_sub).text = "коробов и паллетов ждут размещения"
        findViewById<TextView>(R.id.putaway_banner).text =
            "Размещение — это когда короб только приняли и он ещё нигде не стоит.\n" +
                "Сканируйте: короб (STR-XXXXXX) или ячейку (ШК / адрес) — что угодно первым. " +
                "Второй скан другого типа сразу разместит короб."
        findViewById<TextView>(R.id.putaway_manual_hint).text =
            "Приняли товар по количеству — коробов нет? Разложите его через «Раскладку по ячейкам»."
        findViewById<TextView>(R.id.putaway_empty_title).text = "Все короба и паллеты размещены"
        findViewById<TextView>(R.id.putaway_empty_text).text =
            "Буфер приёмки пуст. Когда приёмщик закроет очередной короб или паллет — он появится здесь."
        findViewById<TextView>(R.id.putaway_history_title).text =
            "Последние размещения".uppercase()
        findViewById<TextView>(R.id.putaway_history_empty).text = "Пока пусто."

        // The callback goes through runOnUiThread so scan() and the state it changes always run on
        // the UI thread, whatever thread the scheduler fires on.
        detector = ScanBurstDetector(HandlerScheduler(), onAutoSubmit = { code ->
            runOnUiThread { scan(code) }
        })
        // Ввод в поле отдаём детектору, он распознаёт скан по быстрой серии символов.
        buffer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The whole current field text is passed on each change, not just the newly typed
                // characters.
                detector.onInput(s?.toString() ?: "")
            }
        })

        findViewById<Button>(R.id.accept).setOnClickListener {
            // Manual path for a typed code; an empty field only shows a prompt and sends no
            // request.
            val raw = buffer.scannedCode()
            if (raw.isEmpty()) result.setText(R.string.putaway_enter_code) else scan(raw)
        }
        findViewById<Button>(R.id.putaway_pending_reset).setOnClickListener { clearPending() }
        findViewById<Button>(R.id.putaway_refresh).setOnClickListener { loadBuffer() }
        findViewById<Button>(R.id.putaway_mode_cell).setOnClickListener { setMode(PutawayMode.CELL) }
        findViewById<Button>(R.id.putaway_mode_packing).setOnClickListener { confirmPackingMode() }

        // Экран не гаснет, пока открыта доска.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Render the empty board first so the screen is complete while the buffer loads in the
        // background.
        renderAll()
        loadBuffer()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so a session that ends while the app is in the background sends
        // the user to login and closes the board.
        if (!session.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    // ── Загрузка буфера ──

    private fun loadBuffer() {
        // Address and token are read once here and handed to the worker thread, so it never
        // touches the session.
        val address = tenant
        val token = session.accessToken
        if (address == null || token == null) { result.setText(R.string.not_logged_in); return }
        result.text = "Загружаю буфер размещения…"
        thread {
            // runCatching turns any exception into null, so a network failure and a response with
            // ok=false get the same handling below.
            val loaded = runCatching { client.bufferPage(address, token) }.getOrNull()
            runOnUiThread {
                // The activity may have been destroyed while the request ran; touching its views
                // then would fail.
                if (isDestroyed) return@runOnUiThread
                if (loaded == null || !loaded.ok) {
                    ScanFeedback.show(this, result,
                        loaded?.error?.ifBlank { null } ?: "Буфер размещения не прочитан")
                    // On failure the list is emptied rather than kept, so stale boxes are not
                    // shown as still waiting.
                    pallets = emptyList()
                } else {
                    pallets = PutawayBoard.sortForList(loaded.pallets)
                    result.text = if (pallets.isEmpty()) "Все короба и паллеты размещены" else ""
                }
                renderAll()
            }
        }
    }

    // ── Сканы ──

    private fun scan(raw: String) {
        val code = raw.trim()
        if (code.isEmpty()) { result.setText(R.string.putaway_enter_code); return }
        // A scan that arrives while a request is running is dropped without feedback and must be
        // repeated.
        if (inFlight) return
        buffer.setText("")
        detector.reset()

        // Anything that is not a pallet code is treated as a cell code; whether the cell exists is
        // left to the server.
        if (PutawayBoard.isPalletCode(code)) onPalletScanned(code) else onCellScanned(code)
    }

    private fun onPalletScanned(code: String) {
        // In packing mode the box is sent to packing at once, with no scanPallet check and no
        // pending state.
        if (mode == PutawayMode.PACKING) { placePacking(code); return }
        val address = tenant
        val token = session.accessToken
        if (address == null || token == null) { result.setText(R.string.not_logged_in); return }
        // Held until the response arrives, so a second box scan cannot start a parallel check.
        inFlight = true
        thread {
            val scanned = runCatching { client.scanPallet(address, token, code) }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // Cleared before a possible call to place() below, which would otherwise return
                // early on its own inFlight check.
                inFlight = false
                val pallet = scanned?.pallet
                if (scanned == null || !scanned.ok || pallet == null) {
                    ScanFeedback.show(this, result,
                        scanned?.let { PutawayBoard.scanFailureMessage(it) }
                            ?: "Короб не прочитан")
                    return@runOnUiThread
                }
                // Clearing the field and resetting the detector makes the next burst start from
                // empty text.
                buffer.setText("")
                detector.reset()
                ScanFeedback.focus(this)
                // Второй скан: ячейка уже выбрана — размещаем сразу.
                if (pendingCellRaw.isNotEmpty()) place(pallet, pendingCellRaw)
                else {
                    setPendingPallet(pallet)
                    ScanFeedback.show(this, result,
                        PutawayBoard.hint(PutawayPending.BOX), success = true)
                }
            }
        }
    }

    /**
     * Cell codes are not checked with the server here. With a box already pending, the placement
     * starts straight away, and its mix check is the first server contact for this cell.
     */
    private fun onCellScanned(code: String) {
        val pallet = pendingPallet
        if (pallet != null) { place(pallet, code); return }
        // The address stays empty until loadCellSummary or a placement fills it in.
        setPendingCell(code, address = "")
        ScanFeedback.show(this, result, PutawayBoard.hint(PutawayPending.CELL), success = true)
        // An empty pallet barcode asks for the cell's contents without any particular box.
        loadCellSummary(code, "")
    }

    private fun setPendingPallet(pallet: PutawayPallet) {
        pendingPallet = pallet
        // Any cell contents shown earlier are dropped, since the card now describes a box.
        summary = null
        renderPending()
    }

    /**
     * sticky defaults to false, so only onPlaced marks a cell as kept for the next box.
     */
    private fun setPendingCell(raw: String, address: String, sticky: Boolean = false) {
        pendingCellRaw = raw
        pendingCellAddress = address
        cellSticky = sticky
        renderPending()
    }

    /**
     * Also drops a sticky cell, which is the only way to leave a kept cell apart from scanning a
     * box into a different one.
     */
    private fun clearPending() {
        pendingPallet = null
        pendingCellRaw = ""
        pendingCellAddress = ""
        cellSticky = false
        summary = null
        renderPending()
        ScanFeedback.focus(this)
    }

    private fun place(pallet: PutawayPallet, cellRaw: String) {
        val address = tenant
        val token = session.accessToken
        if (address == null || token == null) { result.setText(R.string.not_logged_in); return }
        // Guards direct calls from onCellScanned, which do not pass through the inFlight check in
        // scan().
        if (inFlight) return
        inFlight = true

        thread {
            // Перед записью заново проверяем, не запрещено ли смешение в этой ячейке.
            val fetched = runCatching {
                // Passing the box barcode lets the server judge mixing for this exact box and
                // cell.
                client.cellSummary(address, token, cellRaw, pallet.barcode)
            }.getOrNull()
            if (PutawayBoard.mixBlocked(fetched)) {
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    inFlight = false
                    // Состав ячейки показываем в карточке ожидания.
                    summary = fetched
                    ScanFeedback.show(this, result,
                        PutawayBoard.mixMessage(fetched?.mixCode.orEmpty()))
                    renderPending()
                }
                // Ends the thread without calling place, so a blocked mix never reaches the server
                // as a placement; the box and the cell stay pending.
                return@thread
            }

            val outcome = runCatching { client.place(address, token, pallet.barcode, cellRaw) }
                .getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                inFlight = false
                // The client name is passed through only for the history entry; the box itself was
                // captured before the thread started.
                onPlaced(pallet.barcode, outcome, cellRaw, pallet.clientName)
            }
        }
    }

    private fun placePacking(barcode: String) {
        val address = tenant
        val token = session.accessToken
        if (address == null || token == null) { result.setText(R.string.not_logged_in); return }
        if (inFlight) return
        inFlight = true
        thread {
            val outcome = runCatching { client.placePacking(address, token, barcode) }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                inFlight = false
                onPacked(barcode, outcome)
            }
        }
    }

    // ── Результаты ──

    private fun onPlaced(barcode: String, outcome: PutawayPlace?, cellRaw: String, clientName: String?) {
        // null means the request threw, so the result is unknown and nothing local is changed.
        if (outcome == null) {
            // Ответа нет: список и история не меняются, короб остаётся в буфере.
            ScanFeedback.show(this, result,
                "Нет подтверждения размещения · короб не размещён")
            return
        }
        if (!outcome.ok) {
            ScanFeedback.show(this, result, PutawayBoard.failureMessage(outcome))
            return
        }
        // The server's address is preferred; a blank or whitespace-only address falls back to the
        // code as scanned, for example "  " trims to empty and yields cellRaw.
        val cell = outcome.cellAddress.trim().ifEmpty { cellRaw }
        addHistory(PutawayHistoryEntry(
            barcode = barcode,
            cellAddress = cell,
            clientName = clientName.orEmpty(),
            autoCompleted = outcome.autoCompleted,
            at = nowIso(),
        ))
        placed++
        // Размещённый короб сразу убираем из локального списка.
        pallets = pallets.filter { it.barcode != barcode }
        // Only the box is cleared. The cell set just below stays, so the next box scan goes
        // straight to place().
        pendingPallet = null
        buffer.setText("")
        detector.reset()
        // Ячейка приклеивается: следующий короб едет в неё же.
        setPendingCell(cellRaw, address = cell, sticky = true)
        ScanFeedback.show(this, result, PutawayBoard.placeMessage(barcode, outcome), success = true)
        renderAll()
        // Refresh the cell contents so the card shows the box just added.
        loadCellSummary(cellRaw, "")
    }

    private fun onPacked(barcode: String, outcome: PutawayPlace?) {
        if (outcome == null) {
            ScanFeedback.show(this, result,
                "Нет подтверждения размещения · короб не размещён")
            return
        }
        if (!outcome.ok) {
            ScanFeedback.show(this, result, PutawayBoard.failureMessage(outcome))
            return
        }
        // Packing entries carry a fixed cell label and no client name.
        addHistory(PutawayHistoryEntry(
            barcode = barcode,
            cellAddress = "Упаковка",
            autoCompleted = outcome.autoCompleted,
            at = nowIso(),
        ))
        placed++
        pallets = pallets.filter { it.barcode != barcode }
        buffer.setText("")
        detector.reset()
        ScanFeedback.show(this, result, PutawayBoard.packingMessage(barcode, outcome), success = true)
        renderAll()
    }

    private fun addHistory(entry: PutawayHistoryEntry) {
        // Insert at the front, then trim from the end: with 8 entries, adding a ninth removes the
        // oldest and leaves 8.
        history.add(0, entry)
        while (history.size > PutawayBoard.HISTORY_LIMIT) history.removeAt(history.size - 1)
    }

    private fun loadCellSummary(cellRaw: String, palletBarcode: String) {
        // Without a session the load is skipped silently; the card keeps whatever summary it had.
        val address = tenant ?: return
        val token = session.accessToken ?: return
        thread {
            val fetched = runCatching {
                client.cellSummary(address, token, cellRaw, palletBarcode)
            }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // Пока грузили, могли пересканировать ячейку — не перетираем чужим ответом.
                if (pendingCellRaw != cellRaw) return@runOnUiThread
                summary = fetched
                // An address already known, such as the one set by a placement, is never
                // overwritten by the summary.
                if (fetched != null && fetched.address.isNotBlank() && pendingCellAddress.isBlank()) {
                    pendingCellAddress = fetched.address
                }
                renderPending()
            }
        }
    }

    // ── Режим ──

    private fun setMode(next: PutawayMode) {
        mode = next
        renderMode()
        ScanFeedback.focus(this)
    }

    private fun confirmPackingMode() {
        // Leaving packing mode needs no confirmation; only entering it does, since boxes then skip
        // cells.
        if (mode == PutawayMode.PACKING) { setMode(PutawayMode.CELL); return }
        AlertDialog.Builder(this)
            .setTitle("На упаковку")
            .setMessage("Переключить режим на «на упаковку»?\n\n"
                + "Следующие отсканированные короба сразу поедут в зону упаковки, минуя "
                + "ячейку — пока не переключите обратно на «В ячейку».")
            .setPositiveButton("Переключить") { _, _ -> setMode(PutawayMode.PACKING) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // ── Рендер ──

    private fun renderAll() {
        renderCounters()
        renderPending()
        renderList()
        renderHistory()
        renderMode()
    }

    private fun renderCounters() {
        findViewById<TextView>(R.id.putaway_count_badge).text = "${pallets.size} шт"
        PutawayCards.bindCounters(
            listOf(
                findViewById<TextView>(R.id.putaway_counter_boxes) to
                    findViewById<TextView>(R.id.putaway_counter_boxes_label),
                findViewById<TextView>(R.id.putaway_counter_qty) to
                    findViewById<TextView>(R.id.putaway_counter_qty_label),
                findViewById<TextView>(R.id.putaway_counter_placed) to
                    findViewById<TextView>(R.id.putaway_counter_placed_label),
            ),
            PutawayBoard.bufferSummary(pallets, placed),
        )
    }

    private fun renderPending() {
        // A pending box takes precedence over a pending cell when choosing the card type.
        val kind = when {
            pendingPallet != null -> PutawayPending.BOX
            pendingCellRaw.isNotEmpty() -> PutawayPending.CELL
            else -> null
        }
        PutawayCards.bindPending(
            this,
            findViewById(R.id.putaway_pending_card),
            findViewById(R.id.putaway_pending_badge),
            findViewById(R.id.putaway_pending_title),
            findViewById(R.id.putaway_pending_client),
            findViewById(R.id.putaway_pending_counters),
            findViewById(R.id.putaway_pending_items),
            findViewById(R.id.putaway_pending_inside),
            findViewById(R.id.putaway_pending_warn),
            findViewById(R.id.putaway_pending_hint),
            kind,
            pendingPallet,
            pendingCellRaw,
            pendingCellAddress,
            cellSticky,
            summary,
        )
    }

    private fun renderList() {
        val container = findViewById<LinearLayout>(R.id.putaway_list)
        // The list is rebuilt from scratch on each render, so pallets is the only source of truth.
        container.removeAllViews()
        // One timestamp for all cards keeps their relative times consistent within a render.
        val now = System.currentTimeMillis()
        pallets.forEach { pallet ->
            container.addView(PutawayCards.palletCard(this, pallet, now) { scan(pallet.barcode) })
        }
        findViewById<View>(R.id.putaway_empty).visibility = if (pallets.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun renderHistory() {
        PutawayCards.bindHistory(this,
            findViewById(R.id.putaway_history_empty),
            findViewById(R.id.putaway_history),
            history)
    }

    private fun renderMode() {
        PutawayCards.bindMode(this,
            findViewById(R.id.putaway_mode_cell),
            findViewById(R.id.putaway_mode_packing),
            mode)
    }

    /**
     * Local device time with no zone offset, formatted with US digits so the output does not
     * depend on the device locale.
     */
    private fun nowIso(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
}
