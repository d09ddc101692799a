/*
 * Runs a handheld-terminal screen where one input field takes both scanner bursts and typed text,
 * and each submitted code goes through PlacementItemsBoard.decide either to cell selection or to a
 * server lookup of the product's placement card. The fields product, lookup, chosen, showcaseMode
 * and keepCellAfterPlace hold the current step, and each handler changes them and then re-runs the
 * render and prompt routines so the views follow that state. Network calls run on plain background
 * threads and post their results back with runOnUiThread, while inFlight turns away scans and
 * placements as long as a product lookup, placement or manager appeal is pending. A successful
 * placement adds a log entry at the top, drops the product card and can keep the chosen cell for
 * the next item.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import ru.elmelix.tds.core.CellOrder
import ru.elmelix.tds.core.PlacementCell
import ru.elmelix.tds.core.PlacementEscalateResult
import ru.elmelix.tds.core.PlacementInfo
import ru.elmelix.tds.core.PlacementItemsBoard
import ru.elmelix.tds.core.PlacementItemsClient
import ru.elmelix.tds.core.PlacementLogEntry
import ru.elmelix.tds.core.PlacementLookup
import ru.elmelix.tds.core.PlacementProduct
import ru.elmelix.tds.core.PlacementResult
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.TenantAddress

/**
 * ТСД · «Раскладка по ячейкам»: штучный товар раскладывается по ячейкам.
 *
 * Скан-поле служит и полем ручного ввода. Штрихкод товара → карточка товара; адрес ячейки → выбор ячейки.
 * Ячейку можно выбрать чипами (где товар уже лежит и свободные) или поиском по адресам ячеек кабинета,
 * затем указать количество и нажать «РАЗМЕСТИТЬ». «Не могу» отправляет обращение менеджеру.
 */
class PlacementItemsActivity : TdsActivity() {

    /**
     * Assigned in onCreate before anything reads it; tenant() and every network method depend on
     * it, so none of them may run before onCreate.
     */
    private lateinit var session: Session
    /**
     * First used inside a background thread; Kotlin's default lazy mode is synchronized, so only
     * one client is built even if several threads ask at once.
     */
    private val client by lazy { PlacementItemsClient(HttpUrlClient(), AndroidJson()) }
    private lateinit var buffer: EditText
    private lateinit var result: TextView
    /**
     * Fed with every change of the scan field; its auto-submit callback runs on the scheduler, so
     * it hops to the UI thread before calling submit, which touches views.
     */
    private lateinit var detector: ScanBurstDetector
    /** Адреса ячеек кабинета — для поиска по адресу (грузятся при открытии). */
    private var cells = listOf<PlacementCell>()
    /** Текущий товар (по ШК) — null, пока не отсканирован. */
    private var product: PlacementProduct? = null
    /** Карточка размещения — витрина, нераскладённое, ячейки. */
    private var lookup: PlacementInfo? = null
    /** Выбранная ячейка куда класть. */
    private var chosen: PlacementCell? = null
    /** Ячейку после размещения не сбрасывать. */
    private var keepCellAfterPlace = false
    /** Раскладываем витрину (кнопка «Разместить витрину»). */
    private var showcaseMode = false
    /**
     * Newest entry first, trimmed to LOG_LIMIT, of which renderLog shows LOG_SHOWN; it lives only
     * in this activity instance.
     */
    private val log = ArrayList<PlacementLogEntry>()
    /**
     * Set on the UI thread just before a worker thread starts and cleared inside that worker's
     * runOnUiThread block, so it is only touched on the UI thread.
     */
    private var inFlight = false
    /**
     * Text of the last appeal that has not gone through: set before sending, cleared only on
     * success, so the dialog reopened after a failure shows the same text.
     */
    private var lastEscalateReason = ""

    /**
     * Null when the session has no base URL, or whatever TenantAddress.parse returns for it, which
     * may itself be null.
     */
    private fun tenant(): TenantAddress? = session.baseUrl?.let { TenantAddress.parse(it) }

    /**
     * Views and labels are bound first, then listeners, then the initial render with all state
     * empty, and the cell list is requested last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_placement_items)
        session = Session(this)
        buffer = findViewById(R.id.buffer)
        result = findViewById(R.id.result)

        findViewById<TextView>(R.id.pi_title).text = "Раскладка по ячейкам"
        findViewById<TextView>(R.id.pi_sub).text =
            "Раскладывайте штучный товар из коробок в маленькие ячейки. Сканируйте товар → ячейку → количество."
        // Same hint that updatePrompt produces when there is neither a product nor a cell.
        findViewById<TextView>(R.id.pi_prompt).text = PlacementItemsBoard.stepHint(false, false)
        findViewById<TextView>(R.id.pi_empty_title).text = "Раскладка штучного товара по ячейкам"
        findViewById<TextView>(R.id.pi_empty_note).text = "Система сама определит: это товар или ячейка."
        findViewById<TextView>(R.id.pi_manual_label).text = "Ручной ввод"
        findViewById<TextView>(R.id.pi_existing_label).text = "Уже лежит:"
        findViewById<TextView>(R.id.pi_suggested_label).text = "Свободные ячейки:"
        findViewById<TextView>(R.id.pi_chips_hint).text = "Листайте →"
        findViewById<TextView>(R.id.pi_prefill_hint).text = "Ячейка уже подставлена — можно изменить"
        findViewById<TextView>(R.id.pi_cell_search_label).text =
            "Найти ячейку по адресу"
        findViewById<EditText>(R.id.pi_cell_search_input).hint = "Напр. ФИ или ФИ-1-1-1"
        findViewById<TextView>(R.id.pi_qty_label).text = "или указать количество:"
        findViewById<TextView>(R.id.pi_log_title).text = "Последние операции"
        findViewById<TextView>(R.id.pi_escalate_hint).text =
            "Если штрихкод не считывается или не понятно куда положить — нажмите «Не могу», менеджер подойдёт."
        findViewById<TextView>(R.id.pi_qty_title).text = "Разместить в"
        findViewById<TextView>(R.id.pi_place_btn).text = "РАЗМЕСТИТЬ"
        // Label with a count of zero; renderQty rewrites it with the computed count once a product
        // and a cell are chosen.
        findViewById<TextView>(R.id.pi_all_btn).text = PlacementItemsBoard.allButton(0)
        findViewById<TextView>(R.id.pi_help_btn).text = "Как работает"
        findViewById<TextView>(R.id.pi_escalate_btn).text = "Не могу"
        findViewById<TextView>(R.id.pi_showcase_btn).text = "Разместить витрину"

        // Сценарный пустой экран — шаги, что делать первым сканом.
        val emptySteps: LinearLayout = findViewById(R.id.pi_empty_steps)
        listOf(
            "1. Отсканируйте штрихкод товара или ячейки",
            "2. Выберите ячейку (или отсканируйте)",
            "3. Нажмите «Все N шт» или введите количество",
        ).forEach {
            emptySteps.addView(PlacementItemsCards.emptyStep(this, it))
        }

        // The detector decides when a burst of typed characters forms a finished scan and then
        // submits it with manual = false.
        detector = ScanBurstDetector(
            HandlerScheduler(),
            onAutoSubmit = { code -> runOnUiThread { submit(code, manual = false) } },
        )
        // Every edit of the scan field reaches the detector, including submit's own clearing with
        // an empty string, which is why submit resets the detector right after clearing.
        buffer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { detector.onInput(s?.toString().orEmpty()) }
        })
        // The accept button sends the field's code with manual = true, so decide can tell typed
        // input from scanner bursts.
        findViewById<Button>(R.id.accept).setOnClickListener { submit(buffer.scannedCode(), manual = true) }
        findViewById<Button>(R.id.pi_product_clear).setOnClickListener { clearProduct() }
        findViewById<Button>(R.id.pi_showcase_btn).setOnClickListener { startShowcasePlace() }
        findViewById<Button>(R.id.pi_all_btn).setOnClickListener { placeAll() }
        findViewById<Button>(R.id.pi_place_btn).setOnClickListener { doPlace() }
        findViewById<Button>(R.id.pi_qty_minus10).setOnClickListener { adjustQuantity(-10) }
        findViewById<Button>(R.id.pi_qty_minus1).setOnClickListener { adjustQuantity(-1) }
        findViewById<Button>(R.id.pi_qty_plus1).setOnClickListener { adjustQuantity(1) }
        findViewById<Button>(R.id.pi_qty_plus10).setOnClickListener { adjustQuantity(10) }
        findViewById<Button>(R.id.pi_help_btn).setOnClickListener { showHelp() }
        findViewById<Button>(R.id.pi_escalate_btn).setOnClickListener { openEscalate() }
        // Places on IME Done unless the event is a key-up, or on a hardware Enter key-down, and
        // consumes only those. A soft keyboard Done usually arrives with a null event:
        // event?.action is then null, not ACTION_UP, so go is true; an Enter key-up gives false
        // and is left to the system.
        findViewById<EditText>(R.id.pi_qty_input).setOnEditorActionListener { _, actionId, event ->
            val go = actionId == EditorInfo.IME_ACTION_DONE && event?.action != KeyEvent.ACTION_UP ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            if (go) {
                doPlace()
                true
            } else {
                false
            }
        }
        // Filtering runs on each keystroke and rebuilds the whole hit list from scratch.
        findViewById<EditText>(R.id.pi_cell_search_input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { renderCellSearch(s?.toString().orEmpty()) }
        })

        // Keeps the display lit while this window is shown, as the operator works hands-busy
        // between scans.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        renderLog()
        renderEmptyOrWork()
        // Cells start as an empty list, so decide and the address search see no cells until this
        // background load finishes.
        loadCells()
    }

    /** Подгрузить адреса ячеек кабинета для поиска — не блокирует работу экрана. */
    private fun loadCells() {
        val t = tenant()
        val token = session.accessToken
        if (t == null || token == null) {
            showResult(getString(R.string.not_logged_in), false)
            return
        }
        thread {
            val loaded = runCatching { client.locations(t, token) }.getOrElse { emptyList() }
            runOnUiThread {
                cells = loaded
                if (loaded.isEmpty()) {
                    showResult("Ячейки кабинета не прочитаны — поиск по адресу недоступен", false)
                }
            }
        }
    }

    /** Обработать скан или ручной ввод: пусто → подсказка, идёт операция → отказ. */
    private fun submit(raw: String, manual: Boolean) {
        val scanned = raw.trim()
        buffer.setText("")
        detector.reset()
        if (scanned.isEmpty()) {
            showResult("Отсканируйте штрихкод товара или ячейки", false)
            return
        }
        if (inFlight) {
            showResult("Подождите — операция выполняется", false)
            return
        }
        // decide receives the code, whether a product is already loaded, the cabinet cells and the
        // manual flag; a Cell result selects without keeping it after placement, a Product result
        // starts a server lookup, a Failed result only shows its message.
        when (val d = PlacementItemsBoard.decide(scanned, product != null, cells, manual)) {
            is PlacementItemsBoard.Decision.Cell -> selectCell(d.cell, keepCellAfterPlace = false)
            is PlacementItemsBoard.Decision.Product -> loadProduct(d.barcode)
            is PlacementItemsBoard.Decision.Failed -> showResult(d.message, false)
        }
    }

    /** Карточка размещения по ШК — товар, нераскладённое, ячейки, витрина. */
    private fun loadProduct(barcode: String) {
        val t = tenant() ?: return
        val token = session.accessToken ?: return
        inFlight = true
        thread {
            val resp = runCatching { client.placementInfo(t, token, barcode) }
                .getOrElse {
                    PlacementLookup(false, message = "Нет связи с сервером. Повторите, когда появится сеть.")
                }
            runOnUiThread {
                inFlight = false
                val info = resp.info
                // A response marked ok but carrying no card is treated as a failure; a blank
                // message falls back to the product-not-found text.
                if (!resp.ok || info == null) {
                    showResult(resp.message.ifBlank { "Товар не найден" }, false)
                    return@runOnUiThread
                }
                setProduct(info)
                val name = info.product.name.ifBlank { info.product.article }
                showResult("$name · ${PlacementItemsBoard.unplaced(info.unplacedCount)}", true)
            }
        }
    }

    private fun setProduct(info: PlacementInfo) {
        product = info.product
        lookup = info
        // A new card always discards the showcase mode. A cell chosen before the card loaded is
        // kept; otherwise applyDefaultLocation rebuilds the choice from this card, so it must run
        // before renderQty reads chosen. The quantity is cleared so renderQty fills in this card's count.
        val previousCell = chosen
        showcaseMode = false
        chosen = null
        keepCellAfterPlace = false
        findViewById<EditText>(R.id.pi_qty_input).setText("")
        renderProduct()
        applyDefaultLocation()
        // selectCell now sees the new lookup, so if the product already lies in the remembered
        // cell, that cell is swapped for the card's existing entry and kept after placement; the
        // prefill hint is hidden because the cell came from the user, not from the default.
        previousCell?.let {
            selectCell(it, keepCellAfterPlace = false)
            findViewById<TextView>(R.id.pi_prefill_hint).visibility = View.GONE
        }
        renderQty()
        renderEmptyOrWork()
        updatePrompt()
    }

    /** Ячейку по умолчанию подставить, если среди существующих ячеек товара она ровно одна. */
    private fun applyDefaultLocation() {
        findViewById<TextView>(R.id.pi_prefill_hint).visibility = View.GONE
        val info = lookup ?: return
        val address = info.defaultAddress
        if (address.isBlank()) return
        // Exact address match only. If the default address occurs twice among existing places, or
        // not at all, nothing is chosen and the hint, hidden above, stays hidden.
        val match = info.existingLocations.filter { it.address == address }
        if (match.size != 1) return
        selectCell(match[0], keepCellAfterPlace = true)
        findViewById<TextView>(R.id.pi_prefill_hint).visibility = View.VISIBLE
    }

    /** Выбрать ячейку «куда класть». */
    private fun selectCell(cell: PlacementCell, keepCellAfterPlace: Boolean) {
        val address = cell.address.trim()
        if (address.isEmpty()) return
        chosen = cell
        this.keepCellAfterPlace = keepCellAfterPlace
        // Если товар уже лежит в этой ячейке — берём её из существующих и сохраняем после размещения.
        lookup?.existingLocations?.firstOrNull { it.address == address }?.let {
            chosen = it
            this.keepCellAfterPlace = true
        }
        // Before a product is known, the cell is only remembered and the user is asked to scan the
        // product; setProduct restores it once the card arrives.
        if (product == null) {
            showResult(
                "Ячейка: %s. Теперь отсканируйте товар.".format(address),
                true,
            )
            renderEmptyOrWork()
            updatePrompt()
            return
        }
        renderProduct()
        renderQty()
        renderEmptyOrWork()
        updatePrompt()
    }

    /** «Все N шт» — подставить полное количество и разместить. */
    private fun placeAll() {
        // The computed count is written into the field first because doPlace reads the quantity
        // from the field; if doPlace returns early, for example with no cell chosen, the count
        // stays in the field.
        val info = lookup
        val qty = PlacementItemsBoard.allCount(info?.unplacedCount ?: 0, showcaseMode, info?.showcase)
        findViewById<EditText>(R.id.pi_qty_input).setText(qty.toString())
        doPlace()
    }

    /**
     * An empty or non-numeric field counts as 1, so an empty field with +10 hands cur = 1 and
     * delta = 10 to PlacementItemsBoard.adjustQuantity, which decides the resulting value.
     */
    private fun adjustQuantity(delta: Int) {
        val input = findViewById<EditText>(R.id.pi_qty_input)
        val cur = input.text.toString().toIntOrNull() ?: 1
        input.setText(PlacementItemsBoard.adjustQuantity(cur, delta).toString())
    }

    /** Режим размещения витрины — только если у товара есть витрина. */
    private fun startShowcasePlace() {
        val info = lookup ?: return
        if (info.showcase == null) return
        showcaseMode = true
        showResult("Витрина ФБС: выберите ячейку, куда положить", true)
        renderQty()
        updatePrompt()
    }

    /** РАЗМЕСТИТЬ: запрос → запись в журнал операций → сброс карточки. */
    private fun doPlace() {
        val c = chosen ?: return
        val address = c.address
        val cellId = c.id
        val p = product ?: return
        val t = tenant() ?: return
        val token = session.accessToken ?: return
        val info = lookup
        val qty = findViewById<EditText>(R.id.pi_qty_input).text.toString().toIntOrNull()
            ?.coerceAtLeast(1) ?: 1
        if (inFlight) {
            showResult("Подождите — операция выполняется", false)
            return
        }
        inFlight = true
        // Both place buttons stay disabled until the reply is handled, and are re-enabled on
        // success and failure alike.
        val btn = findViewById<Button>(R.id.pi_place_btn)
        btn.isEnabled = false
        btn.text = "Размещаем…"
        val allBtn = findViewById<Button>(R.id.pi_all_btn)
        allBtn.isEnabled = false
        // Captured before the request so the log's storage note uses the count as it was before
        // placing; showcase placements pass 0 here.
        val unplacedBefore = if (showcaseMode) 0 else (info?.unplacedCount ?: 0)
        thread {
            val resp = runCatching {
                client.place(
                    t,
                    token,
                    p.barcode,
                    p.id,
                    p.clientId,
                    address,
                    cellId,
                    qty,
                    showcaseMode,
                )
            }.getOrElse {
                PlacementResult(false, "Нет связи с сервером. Повторите, когда появится сеть.")
            }
            runOnUiThread {
                inFlight = false
                btn.isEnabled = true
                btn.text = "РАЗМЕСТИТЬ"
                allBtn.isEnabled = true
                if (!resp.ok) {
                    showResult(resp.message.ifBlank { "Ошибка размещения" }, false)
                    return@runOnUiThread
                }
                // Inserted at index 0, so the log reads newest first; the cell address reported by
                // the server wins over the locally chosen one when it is not blank.
                log.add(
                    0,
                    PlacementLogEntry(
                        time = timeNow(),
                        location = resp.cellAddress.ifBlank { address },
                        productName = p.name.ifBlank { p.article },
                        quantity = qty,
                        storageInfo = PlacementItemsBoard.storageInfo(qty, p.volumePerUnit, unplacedBefore),
                    ),
                )
                // Trims from the tail, so the oldest entries go: with LOG_LIMIT 50, adding a 51st
                // entry drops the oldest one.
                while (log.size > LOG_LIMIT) log.removeAt(log.size - 1)
                showResult(resp.message, true)
                resetAfterPlace()
            }
        }
    }

    /** После размещения карточка сбрасывается; ячейка остаётся, если её нужно сохранить. */
    private fun resetAfterPlace() {
        product = null
        lookup = null
        showcaseMode = false
        if (!keepCellAfterPlace) chosen = null
        keepCellAfterPlace = false
        renderProduct()
        renderQty()
        renderLog()
        renderEmptyOrWork()
        updatePrompt()
        ScanFeedback.focus(this)
    }

    /**
     * Unlike resetAfterPlace, this always drops the chosen cell too; the log is left, so the work
     * view stays up once any placement has been logged.
     */
    private fun clearProduct() {
        product = null
        lookup = null
        showcaseMode = false
        chosen = null
        keepCellAfterPlace = false
        renderProduct()
        renderQty()
        renderEmptyOrWork()
        updatePrompt()
        ScanFeedback.focus(this)
    }

    // ---- рендеры -----------------------------------------------------

    private fun renderProduct() {
        val card: LinearLayout = findViewById(R.id.pi_product_card)
        val info = lookup
        val p = product
        if (p == null) {
            card.visibility = View.GONE
            findViewById<LinearLayout>(R.id.pi_cell_search_section).visibility = View.GONE
            findViewById<EditText>(R.id.pi_cell_search_input).setText("")
            findViewById<LinearLayout>(R.id.pi_cell_search_list).removeAllViews()
            findViewById<TextView>(R.id.pi_cell_search_note).visibility = View.GONE
            return
        }
        card.visibility = View.VISIBLE
        findViewById<TextView>(R.id.pi_product_name).text = p.name.ifBlank { p.article.ifBlank { "—" } }
        findViewById<TextView>(R.id.pi_product_bc).text = p.barcode
        findViewById<TextView>(R.id.pi_product_meta).text =
            PlacementItemsCards.productMeta(p.article, p.volumePerUnit)
        val unplaced = findViewById<TextView>(R.id.pi_unplaced)
        // The unplaced line appears only for a positive count; with no card loaded the count is
        // taken as 0 and the line is hidden.
        val pending = info?.unplacedCount ?: 0
        if (pending > 0) {
            unplaced.text = PlacementItemsBoard.unplaced(pending)
            unplaced.visibility = View.VISIBLE
        } else {
            unplaced.visibility = View.GONE
        }
        val showcaseBox: LinearLayout = findViewById(R.id.pi_showcase)
        val showcase = info?.showcase
        if (showcase != null) {
            findViewById<TextView>(R.id.pi_showcase_text).text =
                PlacementItemsBoard.showcaseText(showcase)
            showcaseBox.visibility = View.VISIBLE
        } else {
            showcaseBox.visibility = View.GONE
        }
        // Chips are rebuilt on every product render so their highlight follows the current chosen
        // cell.
        renderChips()
        findViewById<LinearLayout>(R.id.pi_cell_search_section).visibility = View.VISIBLE
    }

    /** Чипы ячеек, где товар уже лежит, и свободных (без повторов, предпочтительные — первыми). */
    private fun renderChips() {
        val info = lookup
        val existingBox: LinearLayout = findViewById(R.id.pi_existing_section)
        val existingList: LinearLayout = findViewById(R.id.pi_existing_list)
        existingList.removeAllViews()
        val existing = CellOrder.sortPlaces(info?.existingLocations ?: emptyList(), address = { it.address })
        if (existing.isNotEmpty()) {
            existingBox.visibility = View.VISIBLE
            for (cell in existing) {
                existingList.addView(
                    PlacementItemsCards.locationChip(
                        this,
                        cell,
                        existing = true,
                        selected = cell.address == chosen?.address,
                        onClick = { selectCell(it, keepCellAfterPlace = true) },
                    ),
                )
            }
        } else {
            existingBox.visibility = View.GONE
        }
        val suggBox: LinearLayout = findViewById(R.id.pi_suggested_section)
        val suggList: LinearLayout = findViewById(R.id.pi_suggested_list)
        suggList.removeAllViews()
        val seen = existing.map { it.address }.toSet()
        val suggested = (info?.suggestedLocations ?: emptyList())
            .filter { it.address !in seen }
            .sortedWith { a, b ->
                compareValues(!a.preferred, !b.preferred).takeIf { it != 0 }
                    ?: CellOrder.compare(a.address, b.address)
            }
        if (suggested.isNotEmpty()) {
            suggBox.visibility = View.VISIBLE
            for (cell in suggested) {
                suggList.addView(
                    PlacementItemsCards.locationChip(
                        this,
                        cell,
                        existing = false,
                        selected = cell.address == chosen?.address,
                        onClick = { selectCell(it, keepCellAfterPlace = false) },
                    ),
                )
            }
        } else {
            suggBox.visibility = View.GONE
        }
    }

    /**
     * Hidden unless there is both a product and a chosen cell with a non-blank address; the scope
     * label appears only in showcase mode when the card actually has a showcase.
     */
    private fun renderQty() {
        val section: LinearLayout = findViewById(R.id.pi_qty_section)
        val cellAddress = chosen?.address
        if (cellAddress.isNullOrBlank() || product == null) {
            section.visibility = View.GONE
            return
        }
        section.visibility = View.VISIBLE
        findViewById<TextView>(R.id.pi_qty_cell).text = cellAddress
        val info = lookup
        val showcase = info?.showcase
        val scope = findViewById<TextView>(R.id.pi_showcase_scope)
        if (showcaseMode && showcase != null) {
            scope.text = PlacementItemsBoard.showcaseScope(showcase)
            scope.visibility = View.VISIBLE
        } else {
            scope.visibility = View.GONE
        }
        // allCount gives the count for the full-count button from the unplaced count, the showcase
        // mode and the showcase; allButtonVisible decides separately whether that button is shown.
        val all = PlacementItemsBoard.allCount(info?.unplacedCount ?: 0, showcaseMode, showcase)
        findViewById<TextView>(R.id.pi_all_btn).text = PlacementItemsBoard.allButton(all)
        findViewById<Button>(R.id.pi_all_btn).visibility =
            if (PlacementItemsBoard.allButtonVisible(info?.unplacedCount ?: 0, showcaseMode)) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // Количество подставляется, только если поле пусто или не число; введённое руками не затираем.
        val qtyInput = findViewById<EditText>(R.id.pi_qty_input)
        if (qtyInput.text.isNullOrBlank() || qtyInput.text.toString().toIntOrNull() == null) {
            qtyInput.setText(all.toString())
        }
    }

    /**
     * The empty screen shows only with no product, no chosen cell and an empty log, so after the
     * first placement the work view stays until the activity is recreated.
     */
    private fun renderEmptyOrWork() {
        val empty = product == null && chosen == null && log.isEmpty()
        findViewById<LinearLayout>(R.id.pi_empty).visibility = if (empty) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.pi_work).visibility = if (empty) View.GONE else View.VISIBLE
    }

    private fun updatePrompt() {
        // The hint depends on two facts: whether a product is loaded and whether a cell with a
        // non-blank address is chosen.
        findViewById<TextView>(R.id.pi_prompt).text =
            PlacementItemsBoard.stepHint(product != null, !chosen?.address.isNullOrBlank())
        // Поле ручного ввода меняет роль по шагу: сначала штрихкод товара, затем адрес ячейки.
        findViewById<TextView>(R.id.pi_manual_label).text =
            if (product != null) "Шаг 2. Адрес ячейки"
            else "Ручной ввод"
        buffer.hint =
            if (product != null) "Адрес ячейки (напр. ФИ-1-1-1)"
            else "Штрихкод товара или адрес ячейки"
    }

    /**
     * Rebuilt from scratch each time; up to LOG_LIMIT entries are kept, but only the newest
     * LOG_SHOWN are drawn.
     */
    private fun renderLog() {
        val section: LinearLayout = findViewById(R.id.pi_log_section)
        val list: LinearLayout = findViewById(R.id.pi_log_list)
        list.removeAllViews()
        if (log.isEmpty()) {
            section.visibility = View.GONE
            return
        }
        section.visibility = View.VISIBLE
        for (entry in log.take(LOG_SHOWN)) {
            list.addView(PlacementItemsCards.logRow(this, entry))
        }
    }

    /** Поиск по адресам ячеек кабинета — тап по чипу выбирает ячейку «куда класть». */
    private fun renderCellSearch(query: String) {
        val list: LinearLayout = findViewById(R.id.pi_cell_search_list)
        val note: TextView = findViewById(R.id.pi_cell_search_note)
        list.removeAllViews()
        if (query.isBlank()) {
            note.visibility = View.GONE
            return
        }
        val hits = PlacementItemsBoard.searchCells(query, cells)
        if (hits.isEmpty()) {
            note.text = "Ячейка не найдена — проверьте адрес"
            note.visibility = View.VISIBLE
            return
        }
        // Показываем не больше 40 найденных ячеек.
        for (cell in hits.take(PlacementItemsBoard.CELL_SEARCH_LIMIT)) {
            val chip = PlacementItemsCards.locationChip(
                this,
                cell,
                existing = false,
                selected = false,
                onClick = { selectCell(it, keepCellAfterPlace = false) },
            )
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            lp.bottomMargin = PlacementItemsCards.dp(this, 4)
            list.addView(chip, lp)
        }
        note.text = PlacementItemsBoard.cellSearchNote(hits.size)
        note.visibility = View.VISIBLE
    }

    private fun showResult(message: String, success: Boolean) {
        // Only failures vibrate, so the two outcomes get different ScanFeedback handling.
        ScanFeedback.show(this, result, message, success, vibrate = !success)
    }

    // ---- «Не могу» → эскалация ---------------------------------------

    /** «Не могу»: окно с описанием проблемы; неотправленный прошлый текст подставляется снова. */
    private fun openEscalate() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            hint = "Например: товар не сканируется, нет места в ячейке"
            setText(lastEscalateReason)
            setMinLines(2)
        }
        AlertDialog.Builder(this)
            .setTitle("Позвать менеджера")
            .setMessage("Опишите проблему — что не получается?")
            .setView(input)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Отправить") { _, _ ->
                val text = input.text.toString().trim()
                if (text.isEmpty()) {
                    showResult("Опишите проблему — что не получается", false)
                } else {
                    sendEscalate(text)
                }
            }
            .show()
    }

    /** Отправить обращение; при неудаче окно открывается снова с тем же текстом. */
    private fun sendEscalate(reason: String) {
        val t = tenant() ?: return
        val token = session.accessToken ?: return
        lastEscalateReason = reason
        inFlight = true
        thread {
            val resp = runCatching { client.escalate(t, token, reason, ESCALATE_URL) }
                .getOrElse {
                    PlacementEscalateResult(
                        false,
                        "Нет связи с сервером — сообщение не отправлено. Позовите менеджера лично.",
                    )
                }
            runOnUiThread {
                inFlight = false
                if (resp.ok) {
                    lastEscalateReason = ""
                    // The reply's addressee code adds a suffix naming who was notified; any other
                    // value, including an empty one, leaves the server message on its own.
                    val who = when (resp.to) {
                        "tenant" -> "менеджеру склада"
                        "platform" -> "оператору платформы"
                        else -> ""
                    }
                    val hint = if (who.isNotBlank()) {
                        "${resp.message} ($who)"
                    } else {
                        resp.message
                    }
                    showResult(hint, true)
                } else {
                    showResult(
                        resp.message.ifBlank { "Не удалось отправить. Попробуйте ещё раз." },
                        false,
                    )
                    // Reopened with the same text, since lastEscalateReason is cleared only after
                    // a successful send.
                    openEscalate()
                }
            }
        }
    }

    /**
     * HELP_STEPS are numbered from 1, followed by a blank line and the same hint about the
     * escalation button that the screen shows.
     */
    private fun showHelp() {
        val steps = PlacementItemsBoard.HELP_STEPS
            .mapIndexed { i, s -> "${i + 1}. $s" }
            .toMutableList()
            .apply {
                add("")
                add("Если штрихкод не считывается или не понятно куда положить — нажмите «Не могу», менеджер подойдёт.")
            }
        AlertDialog.Builder(this)
            .setTitle("Как раскладывать по ячейкам")
            .setMessage(steps.joinToString("\n"))
            .setPositiveButton(R.string.work_continue, null)
            .show()
    }

    /**
     * Hours and minutes in the device's time zone with no date, built with a fresh formatter on
     * each call.
     */
    private fun timeNow(): String =
        SimpleDateFormat("HH:mm", Locale("ru")).format(Date())

    /**
     * LOG_LIMIT bounds the stored log and LOG_SHOWN the rows drawn; ESCALATE_URL is passed with
     * each appeal.
     */
    private companion object {
        /** Подпись сценария в обращении «Не могу». */
        const val ESCALATE_URL = "ТСД · Раскладка по ячейкам"
        const val LOG_LIMIT = 50
        const val LOG_SHOWN = 8
    }
}
