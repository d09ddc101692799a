/*
 * Moves a box that already stands in a cell. A box scan loads the box; then either the whole box
 * goes into a scanned cell, or some items go into another box (scanned as the target) or are laid
 * out into cells one item and quantity at a time. Input arrives through the burst detector or the
 * accept button and goes to scan(), which routes it by the stage. Network work runs on plain
 * threads; every result comes back through runOnUiThread, and inFlight blocks a second request
 * while one is running. Every state change ends in renderAll.
 */
package ru.elmelix.tds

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
import java.util.UUID

import kotlin.concurrent.thread

import ru.elmelix.tds.core.MoveBoard
import ru.elmelix.tds.core.MoveClient
import ru.elmelix.tds.core.MoveHistoryEntry
import ru.elmelix.tds.core.MoveItem
import ru.elmelix.tds.core.MoveKind
import ru.elmelix.tds.core.MovePlace
import ru.elmelix.tds.core.MoveResult
import ru.elmelix.tds.core.MoveScan
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.TenantAddress

/** Экран «Перемещение»: короб целиком в ячейку, часть товара в другой короб или по ячейкам. */
class MoveActivity : TdsActivity() {

    /**
     * SCAN waits for the source box, CARD shows it with the two choices, TARGET waits for the
     * destination, ITEM picks an item and quantity, SUCCESS shows the last move.
     */
    private enum class Stage { SCAN, CARD, TARGET, ITEM, SUCCESS }

    /**
     * Created on first use, so the HTTP and JSON helpers exist only once a request is made.
     */
    private val client by lazy { MoveClient(HttpUrlClient(), AndroidJson()) }
    private lateinit var session: Session

    /**
     * Parsed again on every read; it is null when the session holds no base URL.
     */
    private val tenant: TenantAddress?
        get() = session.baseUrl?.let { TenantAddress.parse(it) }

    /**
     * Field the scanner types into; it is cleared after each handled scan and by reset.
     */
    private lateinit var buffer: EditText
    private lateinit var result: TextView
    private lateinit var qtyInput: EditText
    private lateinit var detector: ScanBurstDetector

    /**
     * Decides how scan() routes a code and which screens renderStage shows.
     */
    private var stage = Stage.SCAN
    /** Source box of the current move. */
    private var place: MovePlace? = null
    /** Target box when part of the items goes into another box; null while laying out into cells. */
    private var targetBox: MovePlace? = null
    /**
     * Item highlighted in the ITEM list; choosing it fills qtyInput with its full quantity.
     */
    private var selected: MoveItem? = null
    /** Item and quantity waiting for their cell (TARGET stage of a layout). */
    private var pendingItem: MoveItem? = null
    private var pendingQty = 0
    /** Items moved out of the current box. */
    private var boxCount = 0
    /**
     * Session counters that reset() never clears: whole-box moves and item transfers.
     */
    private var movedBoxes = 0
    private var laidOut = 0
    /**
     * Newest history entry, read by the SUCCESS screen and by finishItems.
     */
    private var lastEntry: MoveHistoryEntry? = null
    /** Newest first; capped at MoveBoard.HISTORY_LIMIT. */
    private val history = ArrayList<MoveHistoryEntry>()
    /**
     * A transfer retried with the same source, item, quantity and destination keeps its key, so
     * the server applies it once.
     */
    private var transferKey = ""
    /**
     * Signature of the transfer that owns transferKey; clearing it forces a new key on the next
     * transfer.
     */
    private var transferSignature = ""
    /**
     * Set while a scan lookup, whole-box move or transfer runs; each request method sets it, and
     * actions that start one return early while it is set.
     */
    private var inFlight = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_move)
        session = Session(this)

        buffer = findViewById(R.id.buffer)
        result = findViewById(R.id.result)
        qtyInput = findViewById(R.id.move_qty_input)

        findViewById<TextView>(R.id.move_banner).text =
            MoveBoard.BANNER_WHAT + "\n" + MoveBoard.BANNER_HOW + "\n" + MoveBoard.BANNER_VS
        findViewById<TextView>(R.id.move_choice_banner).text = MoveBoard.CHOICE_BANNER
        findViewById<TextView>(R.id.move_scan_hint).text = MoveBoard.SCAN_HINT
        findViewById<TextView>(R.id.move_not_found_text).text = MoveBoard.NOT_FOUND_ADVICE
        findViewById<TextView>(R.id.move_history_title).text = MoveBoard.HISTORY_TITLE.uppercase()
        findViewById<TextView>(R.id.move_history_empty).text = MoveBoard.HISTORY_EMPTY
        findViewById<Button>(R.id.move_item_finish).text = MoveBoard.ITEM_FINISH
        findViewById<Button>(R.id.move_success_again).text = MoveBoard.SUCCESS_AGAIN
        findViewById<Button>(R.id.move_cancel).text = MoveBoard.CANCEL
        MoveCards.bindActionButton(this, findViewById(R.id.move_button_whole),
            MoveBoard.BUTTON_MOVE, MoveBoard.BUTTON_MOVE_SUB, false)
        MoveCards.bindActionButton(this, findViewById(R.id.move_button_items),
            MoveBoard.BUTTON_ITEMS, MoveBoard.BUTTON_ITEMS_SUB, true)
        MoveCards.qtyInput(this, qtyInput)

        // The callback moves to the UI thread because scan touches views.
        detector = ScanBurstDetector(HandlerScheduler(), onAutoSubmit = { code ->
            runOnUiThread { scan(code) }
        })
        // Each text change goes through the detector, which submits a fast burst by itself.
        buffer.addTextChangedListener(ScanInputWatcher(detector))

        findViewById<Button>(R.id.accept).setOnClickListener {
            // Manual entry: accept with an empty buffer shows a hint instead of scanning.
            val raw = buffer.scannedCode()
            if (raw.isEmpty()) result.setText(R.string.move_needs_code) else scan(raw)
        }
        findViewById<Button>(R.id.move_button_whole).setOnClickListener { chooseWhole() }
        findViewById<Button>(R.id.move_button_items).setOnClickListener { chooseItems() }
        findViewById<Button>(R.id.move_item_confirm).setOnClickListener { confirmItem() }
        findViewById<Button>(R.id.move_item_finish).setOnClickListener { finishItems() }
        findViewById<Button>(R.id.move_success_again).setOnClickListener { reset() }
        findViewById<Button>(R.id.move_cancel).setOnClickListener { cancel() }

        // Keeps the display on while this screen is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        renderAll()
    }

    override fun onResume() {
        super.onResume()
        if (!session.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    // ── Сканы ──

    private fun scan(raw: String) {
        // An empty or blank code only shows the hint.
        val code = raw.trim()
        if (code.isEmpty()) { result.setText(R.string.move_needs_code); return }
        // A scan that arrives during a request is dropped.
        if (inFlight) return
        // The buffer and detector are cleared so the next scan starts fresh.
        buffer.setText("")
        detector.reset()
        // In SCAN, CARD and SUCCESS any scan starts a new source box. In TARGET the pending item
        // chooses between item and whole-box targets. In ITEM scans are refused until an item is
        // confirmed.
        when (stage) {
            Stage.SCAN, Stage.CARD, Stage.SUCCESS -> scanSource(code)
            Stage.TARGET -> if (pendingItem != null) scanItemTarget(code) else scanWholeTarget(code)
            Stage.ITEM -> ScanFeedback.show(this, result, MoveBoard.ITEM_PICK, warning = true)
        }
    }

    private fun scanSource(code: String) {
        // Only codes that isPalletCode accepts can be a source box.
        if (!MoveBoard.isPalletCode(code)) {
            ScanFeedback.show(this, result, MoveBoard.notPalletMessage(code))
            return
        }
        loadPlace(code) { scanned, found ->
            if (found == null) {
                showNotFound(code, scanned)
                return@loadPlace
            }
            // Reset without rendering drops any earlier move; the found box then becomes the card
            // and one renderAll draws it.
            reset(render = false)
            place = found
            stage = Stage.CARD
            ScanFeedback.show(this, result, MoveBoard.SUBTITLE_CARD, success = true)
            renderAll()
        }
    }

    /**
     * In a whole-box move a box code picks the target box for part of the items; any other code
     * is the cell the whole box goes into.
     */
    private fun scanWholeTarget(code: String) {
        // Without a source box the screen resets.
        val source = place ?: return reset()
        if (!MoveBoard.isPalletCode(code)) {
            placeWholeBox(source, code)
            return
        }
        // Compared ignoring case, so the source box can't be chosen as its own target.
        if (code.equals(source.barcode, ignoreCase = true)) {
            ScanFeedback.show(this, result, MoveBoard.SAME_BOX)
            return
        }
        // An empty box has nothing to split, so no lookup is made.
        if (source.items.isEmpty()) {
            ScanFeedback.show(this, result, MoveBoard.NO_ITEMS_TRANSFER)
            return
        }
        loadPlace(code) { scanned, found ->
            if (found == null) {
                ScanFeedback.show(this, result,
                    if (scanned == null || scanned.networkError) MoveBoard.scanFailureMessage(scanned)
                    else MoveBoard.targetNotFound(code))
                return@loadPlace
            }
            // Moves to the item list with the target fixed; confirmItem then sends each item
            // straight to this box.
            targetBox = found
            selected = null
            stage = Stage.ITEM
            ScanFeedback.show(this, result, MoveBoard.SUBTITLE_ITEM, success = true)
            renderAll()
        }
    }

    /** The chosen item goes into a scanned cell, or into a box when a box code is scanned. */
    private fun scanItemTarget(code: String) {
        val source = place ?: return reset()
        val item = pendingItem ?: return
        // A box code sends the pending item into that box without loading it first; any other code
        // is treated as a cell.
        if (MoveBoard.isPalletCode(code)) {
            if (code.equals(source.barcode, ignoreCase = true)) {
                ScanFeedback.show(this, result, MoveBoard.SAME_BOX)
                return
            }
            transfer(source, item, pendingQty, code, MoveKind.ITEM_TO_BOX)
        } else {
            transfer(source, item, pendingQty, code, MoveKind.ITEM_TO_CELL)
        }
    }

    /**
     * done runs on the UI thread with the raw reply and the box, which is null unless the reply is
     * ok. Without a login, done never runs and inFlight stays false.
     */
    private fun loadPlace(code: String, done: (MoveScan?, MovePlace?) -> Unit) {
        val address = tenant
        val token = session.accessToken
        if (address == null || token == null) { result.text = MoveBoard.NOT_LOGGED_IN; return }
        inFlight = true
        thread {
            // Any exception becomes a null reply, which the callers show as a failure.
            val scanned = runCatching { client.scan(address, token, code) }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                inFlight = false
                val found = scanned?.place
                done(scanned, if (scanned != null && scanned.ok) found else null)
            }
        }
    }

    /**
     * A definitive answer without the box shows the not-found card; no reply or a network error
     * only shows the failure text.
     */
    private fun showNotFound(code: String, scanned: MoveScan?) {
        if (scanned == null || scanned.networkError) {
            ScanFeedback.show(this, result, MoveBoard.scanFailureMessage(scanned))
            return
        }
        // The not-found card stays until reset hides it or renderStage hides it outside SCAN.
        findViewById<View>(R.id.move_not_found).visibility = View.VISIBLE
        findViewById<TextView>(R.id.move_not_found_title).text = MoveBoard.notFoundTitle(code)
        ScanFeedback.show(this, result, MoveBoard.notFoundToast(code))
    }

    // ── Выбор ──

    private fun chooseWhole() {
        if (place == null || inFlight) return
        // Clearing the target box and the pending item makes scan() route to scanWholeTarget.
        targetBox = null
        pendingItem = null
        stage = Stage.TARGET
        ScanFeedback.focus(this)
        renderAll()
    }

    private fun chooseItems() {
        val source = place ?: return
        if (inFlight) return
        // Laying out needs items, so an empty box shows the message and stays on the card.
        if (source.items.isEmpty()) {
            ScanFeedback.show(this, result, MoveBoard.NO_ITEMS_LAYOUT)
            return
        }
        targetBox = null
        selected = null
        stage = Stage.ITEM
        renderAll()
    }

    private fun select(item: MoveItem) {
        selected = item
        // Fills in the item's full quantity as the default.
        qtyInput.setText(item.quantity.toString())
        renderAll()
    }

    private fun confirmItem() {
        val source = place ?: return
        val item = selected ?: run {
            ScanFeedback.show(this, result, MoveBoard.ITEM_PICK, warning = true)
            return
        }
        if (inFlight) return
        val raw = qtyInput.text.toString()
        // qtyError returns an empty string when raw is valid for the item's quantity.
        val error = MoveBoard.qtyError(raw, item.quantity)
        if (error.isNotEmpty()) {
            ScanFeedback.show(this, result, error)
            qtyInput.requestFocus()
            return
        }
        val qty = MoveBoard.pickedQty(raw, item.quantity)
        val target = targetBox
        // With a target box the transfer starts at once; otherwise the item and quantity wait for
        // a cell.
        if (target != null) {
            transfer(source, item, qty, target.barcode, MoveKind.ITEM_TO_BOX)
            return
        }
        // Laying out: the cell is scanned next.
        pendingItem = item
        pendingQty = qty
        stage = Stage.TARGET
        ScanFeedback.focus(this)
        renderAll()
    }

    // ── Перемещение ──

    private fun placeWholeBox(source: MovePlace, cellRaw: String) {
        val address = tenant
        val token = session.accessToken
        if (address == null || token == null) { result.text = MoveBoard.NOT_LOGGED_IN; return }
        // Checked after the login test, so a missing login shows its message even during a
        // request.
        if (inFlight) return
        inFlight = true
        thread {
            val outcome = runCatching { client.placeWholeBox(address, token, source.id, cellRaw) }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                inFlight = false
                if (outcome == null || !outcome.ok) {
                    ScanFeedback.show(this, result, failureMessage(outcome))
                    return@runOnUiThread
                }
                // The server's cell address goes into history when it is not blank; otherwise the
                // scanned text is used.
                movedBoxes++
                val entry = MoveHistoryEntry(
                    kind = MoveKind.WHOLE_BOX,
                    barcode = source.barcode,
                    fromAddress = source.locationAddress,
                    toAddress = outcome.cellAddress.trim().ifEmpty { cellRaw },
                    at = nowIso(),
                )
                addHistory(entry)
                showSuccess(entry)
            }
        }
    }

    private fun transfer(source: MovePlace, item: MoveItem, qty: Int, destination: String, kind: MoveKind) {
        val address = tenant
        val token = session.accessToken
        if (address == null || token == null) { result.text = MoveBoard.NOT_LOGGED_IN; return }
        if (inFlight) return
        // The signature joins source id, product, quantity, kind and the trimmed, upper-cased
        // destination. For example, retrying 3 units into a-1 after A-1 keeps the same key, while
        // changing to 2 units gets a new one.
        val key = keyFor("${source.id}|${item.productId}|$qty|$kind|${destination.trim().uppercase()}")
        inFlight = true
        thread {
            val outcome = runCatching {
                if (kind == MoveKind.ITEM_TO_BOX) {
                    client.transferItemToBox(address, token, source.id, item.productId, qty, destination, key)
                } else {
                    client.transferItemToCell(address, token, source.id, item.productId, qty, destination, key)
                }
            }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                inFlight = false
                if (outcome == null || !outcome.ok) {
                    // Without a definitive answer the key is kept for the retry.
                    if (outcome != null && !outcome.networkError) transferSignature = ""
                    ScanFeedback.show(this, result, failureMessage(outcome))
                    return@runOnUiThread
                }
                // After a success, the next transfer gets a new key, even an identical one.
                transferSignature = ""
                onTransferred(source, item, qty, destination, kind, outcome)
            }
        }
    }

    private fun onTransferred(
        source: MovePlace,
        item: MoveItem,
        qty: Int,
        destination: String,
        kind: MoveKind,
        outcome: MoveResult,
    ) {
        // The server's quantity is used when it is positive; otherwise the requested one. For
        // example, a reply of 0 with qty 3 records 3.
        val moved = outcome.quantity.takeIf { it > 0 } ?: qty
        val to = if (kind == MoveKind.ITEM_TO_BOX) outcome.targetBarcode else outcome.cellAddress
        val entry = MoveHistoryEntry(
            kind = kind,
            barcode = source.barcode,
            fromAddress = source.locationAddress,
            toAddress = to.trim().ifEmpty { destination },
            quantity = moved,
            productName = outcome.productName.ifBlank { MoveBoard.itemTitle(item) },
            at = nowIso(),
        )
        addHistory(entry)
        // laidOut counts for the whole session; boxCount counts only this box and reset clears it.
        laidOut++
        boxCount++
        // The source box keeps what is left of the item; an item with nothing left drops out.
        val left = outcome.sourceRemaining ?: (item.quantity - moved)
        // An item matches only when both product id and barcode are equal.
        val items = source.items.mapNotNull {
            if (it.productId == item.productId && it.barcode == item.barcode) {
                if (left > 0) it.copy(quantity = left) else null
            } else it
        }
        // The box total is recomputed from the items that remain.
        place = source.copy(items = items, quantity = items.sumOf { it.quantity })
        selected = null
        pendingItem = null
        pendingQty = 0
        // An emptied box ends the move; otherwise the list returns for the next item.
        if (items.isEmpty()) {
            showSuccess(entry)
            return
        }
        stage = Stage.ITEM
        ScanFeedback.show(this, result, MoveBoard.historyLine(entry), success = true)
        renderAll()
    }

    private fun finishItems() {
        val source = place ?: return reset()
        if (inFlight) return
        val entry = lastEntry
        // If no item left this box, or there is no entry yet, finishing just resets; otherwise
        // SUCCESS shows the last entry.
        if (boxCount == 0 || entry == null) {
            reset()
            return
        }
        ScanFeedback.show(this, result, MoveBoard.finishToast(source.barcode, boxCount), success = true)
        stage = Stage.SUCCESS
        renderAll()
    }

    private fun showSuccess(entry: MoveHistoryEntry) {
        stage = Stage.SUCCESS
        ScanFeedback.show(this, result, MoveBoard.historyLine(entry), success = true)
        renderAll()
    }

    /**
     * Uses the server message when it is not blank; otherwise a fixed text, which is also used
     * when there was no reply.
     */
    private fun failureMessage(outcome: MoveResult?): String =
        outcome?.message?.trim()?.ifEmpty { null } ?: "Нет подтверждения сервера · перемещение не выполнено"

    private fun addHistory(entry: MoveHistoryEntry) {
        lastEntry = entry
        // New entries go to the front and the oldest drop off the end, so the list never exceeds
        // HISTORY_LIMIT.
        history.add(0, entry)
        while (history.size > MoveBoard.HISTORY_LIMIT) history.removeAt(history.size - 1)
    }

    private fun keyFor(signature: String): String {
        // The same signature with a key already set reuses that key; a new signature or an empty
        // key gets a fresh random UUID.
        if (signature != transferSignature || transferKey.isEmpty()) {
            transferSignature = signature
            transferKey = UUID.randomUUID().toString()
        }
        return transferKey
    }

    /** Back to the item list while a cell is awaited; otherwise the move is dropped. */
    private fun cancel() {
        // Ignored while a request runs.
        if (inFlight) return
        if (stage == Stage.TARGET && pendingItem != null) {
            pendingItem = null
            pendingQty = 0
            stage = Stage.ITEM
            renderAll()
            return
        }
        reset()
    }

    /**
     * Clears the move and boxCount but keeps history, lastEntry, movedBoxes and laidOut. With
     * render false, a caller can set new state before a single renderAll.
     */
    private fun reset(render: Boolean = true) {
        stage = Stage.SCAN
        place = null
        targetBox = null
        selected = null
        pendingItem = null
        pendingQty = 0
        boxCount = 0
        // Cleared so the next transfer gets a new key.
        transferSignature = ""
        findViewById<View>(R.id.move_not_found).visibility = View.GONE
        buffer.setText("")
        detector.reset()
        ScanFeedback.focus(this)
        if (render) renderAll()
    }

    // ── Рендер ──

    private fun renderAll() {
        // Each part reads only fields, so this can follow any change; renderItems and
        // renderSuccess return early outside their stage.
        renderStage()
        renderCard()
        renderItems()
        renderSuccess()
        renderCounters()
        MoveCards.bindHistory(this,
            findViewById(R.id.move_history_empty),
            findViewById(R.id.move_history),
            history)
    }

    private fun renderStage() {
        fun show(id: Int, on: Boolean) { findViewById<View>(id).visibility = if (on) View.VISIBLE else View.GONE }
        show(R.id.move_screen_scan, stage == Stage.SCAN)
        // The card stays visible while the target is awaited.
        show(R.id.move_screen_card, stage == Stage.CARD || stage == Stage.TARGET)
        show(R.id.move_screen_choice, stage == Stage.CARD)
        show(R.id.move_screen_target, stage == Stage.TARGET)
        show(R.id.move_screen_item, stage == Stage.ITEM)
        show(R.id.move_screen_success, stage == Stage.SUCCESS)
        show(R.id.move_cancel, stage == Stage.CARD || stage == Stage.TARGET || stage == Stage.ITEM)
        // The not-found card can show only on the SCAN screen.
        if (stage != Stage.SCAN) show(R.id.move_not_found, false)

        findViewById<TextView>(R.id.move_step_sub).text = when (stage) {
            Stage.SCAN -> MoveBoard.SUBTITLE_STEP1
            Stage.CARD -> MoveBoard.SUBTITLE_CARD
            Stage.TARGET -> MoveBoard.SUBTITLE_STEP2
            Stage.ITEM -> MoveBoard.SUBTITLE_ITEM
            Stage.SUCCESS -> MoveBoard.SUBTITLE_DONE
        }
        findViewById<TextView>(R.id.title).text =
            if (stage == Stage.TARGET || stage == Stage.ITEM) MoveBoard.stepTwoTitle(place?.barcode.orEmpty())
            else MoveBoard.TITLE
        // The hint follows what the next scan means: a cell in TARGET, a box otherwise.
        buffer.hint = if (stage == Stage.TARGET) MoveBoard.MANUAL_CELL_PLACEHOLDER else MoveBoard.MANUAL_PALLET_PLACEHOLDER
        // In TARGET for a whole box, cancel drops the move, so it gets its own label; with a
        // pending item, cancel returns to the list.
        findViewById<Button>(R.id.move_cancel).text =
            if (stage == Stage.TARGET && pendingItem == null) MoveBoard.CANCEL_MOVE else MoveBoard.CANCEL
    }

    private fun renderCard() {
        // Without a box nothing is rebound, so the card views keep their last content while
        // hidden.
        val current = place ?: return
        MoveCards.bindCard(this,
            findViewById(R.id.move_card_bc),
            findViewById(R.id.move_card_address),
            findViewById(R.id.move_card_client),
            findViewById(R.id.move_card_counters),
            current)
        val lines = findViewById<LinearLayout>(R.id.move_card_items)
        lines.removeAllViews()
        // Only the first listItems() items get rows; each row receives the tenant base URL and the
        // token.
        current.items.take(MoveCards.listItems()).forEach {
            lines.addView(MoveCards.itemRow(this, it, tenant?.baseUrl, session.accessToken))
        }
        MoveCards.bindSteps(this,
            findViewById(R.id.move_step1),
            findViewById(R.id.move_step2),
            current, pendingItem != null, pendingItem, pendingQty)
    }

    private fun renderItems() {
        if (stage != Stage.ITEM) return
        val current = place ?: return
        val target = targetBox
        findViewById<TextView>(R.id.move_item_route).text =
            "${MoveBoard.ITEM_FROM} ${current.barcode}" + (target?.let { MoveBoard.ARROW + it.barcode } ?: "")
        // Empty when otherClientWarning finds nothing, and the view is then hidden.
        val warn = MoveBoard.otherClientWarning(current, target)
        findViewById<TextView>(R.id.move_item_warn).apply {
            text = warn
            visibility = if (warn.isEmpty()) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.move_item_progress).text = MoveBoard.progressLine(boxCount)
        MoveCards.bindItemPicker(this, findViewById(R.id.move_item_list), current.items, selected) { select(it) }
        val item = selected
        findViewById<View>(R.id.move_qty_block).visibility = if (item == null) View.GONE else View.VISIBLE
        if (item != null) findViewById<TextView>(R.id.move_qty_label).text = MoveBoard.qtyLabel(item.quantity)
        // True means laying out into cells; false means moving into the target box.
        findViewById<Button>(R.id.move_item_confirm).text = MoveBoard.confirmLabel(target == null)
    }

    private fun renderSuccess() {
        if (stage != Stage.SUCCESS) return
        val entry = lastEntry ?: return
        MoveCards.bindSuccess(this,
            findViewById(R.id.move_success_icon),
            findViewById(R.id.move_success_title),
            findViewById(R.id.move_success_headline),
            findViewById(R.id.move_success_route),
            entry)
    }

    /**
     * The third counter is the number of item lines left in the box, or 0 without a box.
     */
    private fun renderCounters() {
        MoveCards.bindCounters(
            listOf(
                findViewById<TextView>(R.id.move_counter_moved) to findViewById<TextView>(R.id.move_counter_moved_label),
                findViewById<TextView>(R.id.move_counter_items) to findViewById<TextView>(R.id.move_counter_items_label),
                findViewById<TextView>(R.id.move_counter_in_box) to findViewById<TextView>(R.id.move_counter_in_box_label),
            ),
            MoveBoard.counters(movedBoxes, laidOut, place?.items?.size ?: 0),
        )
    }

    /** Local device time with no zone offset, US digits. */
    private fun nowIso(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
}
