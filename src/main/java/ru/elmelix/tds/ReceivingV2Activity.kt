/*
 * Runs the handheld receiving workflow for one deal at a time: the operator picks a deal, scans a
 * container label, scans products into that container, reviews reconciliation, finishes the
 * receipt and then places buffered containers into cells. The `pane` field decides both which
 * section is visible and where `submit` sends a scanned code. Every server call runs on a worker
 * thread and comes back through runOnUiThread, where it updates the activity's fields and redraws
 * through renderHeader and renderPanes. Product scans are first saved as a pending intent, and no
 * new product scan is sent while one is saved. A marking panel, when open and in a working mode,
 * takes scanner input for per-unit code capture.
 */
package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import java.util.LinkedHashSet
import kotlin.concurrent.thread
import ru.elmelix.tds.core.MarkingExportResult
import ru.elmelix.tds.core.MarkingResult
import ru.elmelix.tds.core.MarkingRow
import ru.elmelix.tds.core.MarkingSummary
import ru.elmelix.tds.core.ReceivingAwake
import ru.elmelix.tds.core.ReceivingCancelPreview
import ru.elmelix.tds.core.ReceivingContainer
import ru.elmelix.tds.core.ReceivingItem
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
import ru.elmelix.tds.core.ReceivingMarkingClient
import ru.elmelix.tds.core.ReceivingPlacementMode
import ru.elmelix.tds.core.ReceivingScanIntentFlow
import ru.elmelix.tds.core.ReceivingScanOptions
import ru.elmelix.tds.core.ReceivingScanResult
import ru.elmelix.tds.core.ReceivingScanSummary
import ru.elmelix.tds.core.ReceivingSuggestion
import ru.elmelix.tds.core.ReceivingV2Board
import ru.elmelix.tds.core.ReceivingV2Board.Pane
import ru.elmelix.tds.core.ReceivingV2Board.Volume
import ru.elmelix.tds.core.ReceivingV2Client
import ru.elmelix.tds.core.ReceivingWorkspace
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.TenantAddress

/**
 * Other screens start this one through intent(), which puts the deal id under EXTRA_DEAL_ID. When
 * the id is missing or 0, onCreate shows the list of active deals instead of opening a deal.
 */
class ReceivingV2Activity : TdsActivity() {

    /**
     * Assigned in onCreate before any handler can run. The tenant getter and every token lookup
     * read it, so reading either before onCreate would throw for an uninitialized lateinit.
     */
    private lateinit var session: Session
    /**
     * Built on first use. Its calls block, so it is only invoked inside worker threads.
     */
    private val client by lazy { ReceivingV2Client(HttpUrlClient(), AndroidJson()) }
    /**
     * 0 means no deal is open. openList sets it back to 0, and openMenu, loadMarking,
     * markingScanning and the scan-bar visibility check all test for a positive value.
     */
    private var dealId = 0
    // Состояние раздела маркировки.
    private var marking: MarkingSummary? = null
    /**
     * The mode the panel highlights and that saveMarking sends. loadMarking overwrites it with the
     * server's mode, and setMarkingMode changes it locally until it is saved.
     */
    private var markingMode = ReceivingMarkingBoard.Mode.OFF
    /**
     * Rebuilt from the rows flagged excluded on each loadMarking and changed in place by the row
     * checkboxes. As a set it holds each product id at most once, so saveMarking sends no
     * duplicates.
     */
    private var markingExcluded = LinkedHashSet<Int>() // productId, исключённые из проверки
    /**
     * Follows the online checkbox. loadMarking replaces it with the server's online.enabled flag.
     */
    private var markingOnline = false
    /**
     * Whether the marking panel is expanded. It is one of the conditions that let marking take
     * over scanner input in markingScanning.
     */
    private var markingOpen = false
    /**
     * 0 means no product is chosen, and markingScan and openFileChooser refuse to act while it is
     * 0. loadMarking resets it when the chosen id no longer appears in the summary rows.
     */
    private var markingProductId = 0 // выбранный товар
    private var markingProductName = ""
    /**
     * Set from openCodeChooser. It is sent together with markingRawCode by the remove and waive
     * actions.
     */
    private var markingCodeKey = "" // выбранный скан
    private var markingRawCode = "" // или код с этикетки
    /**
     * While true, the next marking scan is stored as markingRawCode and is not sent to the server.
     */
    private var markingRawPending = false // сканируют ошибочно записанный код
    /**
     * Chooses the visible section and how submit routes a code. It is changed only by the
     * navigation methods and by network callbacks.
     */
    private var pane = ReceivingV2Board.Pane.DEALS
    /**
     * null until openDeal receives a workspace and again after openList. updateScreenAwake treats
     * null as a finished receipt.
     */
    private var workspace: ReceivingWorkspace? = null
    // Containers accepted for the current deal.
    private var containers: List<ReceivingContainer> = emptyList()
    /**
     * Non-null only when the scanned summary reports manual mode. It then shows the lock card and
     * hides the scan bar and the marking panel.
     */
    private var lock: ReceivingScanSummary? = null
    // Reconciliation rows.
    private var reconRows: List<ReceivingV2Board.ReconRow> = emptyList()
    /**
     * Reset to ALL each time the reconciliation pane opens.
     */
    private var reconFilter = ReceivingV2Board.ReconFilter.ALL
    /**
     * Its raw value is sent with scanPallet. The two volume buttons change it.
     */
    private var volume = ReceivingV2Board.Volume.PALLET
    /**
     * In ONE mode each product scan adds scanStep units. In ASK mode each scan opens the quantity
     * dialog first.
     */
    private var qtyMode = ReceivingV2Board.QtyMode.ONE
    /**
     * Units per scan in ONE mode. openDeal resets it to 1, and setStep accepts only the listed
     * steps unless arbitraryScanStep is on.
     */
    private var scanStep = 1
    /**
     * Barcode of the open container. Blank means none is open, and product scans are refused until
     * one is.
     */
    private var currentBarcode = ""

    /** Цель размещения; по умолчанию «warehouse». */
    private var stockTarget = "warehouse"
    /**
     * The buffered containers returned by loadBuffer. They fill the PLACE list and are the first
     * place selectBufferPallet looks.
     */
    private var bufferPallets: List<ReceivingContainer> = emptyList()

    /** Штрихкод паллеты, выбранной для раскладки; пустой — паллета ещё не выбрана. */
    private var placeBarcode = ""
    /**
     * Cell suggestions for placeBarcode. They are cleared whenever the selection changes, and a
     * failed manual placement can replace them with the server's list.
     */
    private var suggestions: List<ReceivingSuggestion> = emptyList()
    /**
     * Field that receives scanner keystrokes. It is cleared each time a code is taken from it.
     */
    private lateinit var buffer: EditText
    private lateinit var result: TextView
    /**
     * True only between onResume and onPause. It is one input of the keep-screen-on decision.
     */
    private var screenResumed = false
    /**
     * Tenant feature flag read in openDeal. It allows steps outside the preset list and shows the
     * custom step row.
     */
    private var arbitraryScanStep = false
    /**
     * Read from stored preferences in onCreate. It is written back whenever the instruction toggle
     * is pressed.
     */
    private var instructionHidden = false
    /**
     * Created in onCreate before the buffer's text listener is attached, because the listener
     * calls it on every change.
     */
    private lateinit var detector: ScanBurstDetector
    /**
     * Set before a worker thread starts and cleared on the UI thread when it answers. submit,
     * sendPendingScan, undo, markingAction and markingScan return early while it is true.
     */
    private var inFlight = false
    /**
     * Kept so showPendingScan never opens a second copy, and so sendPendingScan can update or
     * dismiss the dialog that is showing.
     */
    private var pendingScanDialog: AlertDialog? = null

    /**
     * Persists the pending product scan in preferences. onCreate and scanItem also check it
     * through the static hasPending before doing anything else.
     */
    private val scanIntentStore by lazy { PrefsReceivingScanIntentStore(this) }
    /**
     * Wraps the store and the client: prepare saves an intent, pending reads it back, and retry
     * sends it.
     */
    private val scanIntentFlow by lazy { ReceivingScanIntentFlow(scanIntentStore, client) }
    private val markingClient by lazy { ReceivingMarkingClient(HttpUrlClient(), AndroidJson()) }

    /**
     * Recomputed from session.baseUrl on every read. It is null when no base URL is stored or when
     * parsing yields nothing, and each server action returns early in that case.
     */
    private val tenant: TenantAddress?
        get() = session.baseUrl?.let { TenantAddress.parse(it) }

    companion object {
        const val EXTRA_DEAL_ID = "dealId"
        /**
         * Request codes that onActivityResult uses to tell a picked client file apart from a
         * chosen export destination.
         */
        private const val REQUEST_MARKING_FILE = 4101
        private const val REQUEST_MARKING_EXPORT = 4102

        /**
         * The only way shown to build a launch intent; the deal id travels as an Int extra.
         */
        fun intent(activity: Activity, dealId: Int): Intent =
            Intent(activity, ReceivingV2Activity::class.java).putExtra(EXTRA_DEAL_ID, dealId)
    }

    /**
     * Holds the export bytes between the server's answer and the document picker's result. It is
     * cleared when written, when the picker cannot start, and in resetMarking.
     */
    private var pendingExport: MarkingExportResult? = null

    /**
     * screenResumed must be set before updateScreenAwake reads it, so the flag changes before the
     * call here.
     */
    override fun onResume() {
        super.onResume()
        screenResumed = true
        updateScreenAwake()
    }

    /**
     * The flag is cleared and the keep-on flag dropped before super.onPause runs.
     */
    override fun onPause() {
        screenResumed = false
        updateScreenAwake()
        super.onPause()
    }

    // Keeps the screen on while receiving is actively in progress.
    private fun updateScreenAwake() {
        // The flag is added or cleared on every call, so the window always reflects the current
        // state. A missing workspace counts as finished, and the !! reads are reached only after
        // the null test has been evaluated as false.
        if (ReceivingAwake.receivingV2(
                resumed = screenResumed,
                pane = pane,
                hasWorkspace = dealId > 0 && workspace != null,
                finished = workspace == null || workspace!!.done || workspace!!.cancelled,
                blocked = lock != null,
                marking = markingScanning()
            )
        ) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }


    /**
     * The order of steps matters: views and the session must exist before bindMarking and the step
     * buttons read them, and the detector must exist before the buffer listener can call it. A
     * saved product scan is handled before any deal opens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receiving_v2)
        session = Session(this)
        instructionHidden = ReceivingInstructionPreference.read(this)
        buffer = findViewById(R.id.buffer)
        result = findViewById(R.id.result)
        // Captions are assigned in code here, so changing a caption means changing these lines
        // rather than the layout strings.
        findViewById<TextView>(R.id.rv2_title).text = "Рабочее место приёмки"
        findViewById<TextView>(R.id.rv2_sub).text = "Приёмка V2: контейнер, товары, сверка, размещение"
        findViewById<TextView>(R.id.rv2_current_label).text = "Текущий короб / паллета"
        findViewById<TextView>(R.id.rv2_current_qty_label).text = "всего в коробе / на паллете"
        findViewById<TextView>(R.id.rv2_pallet_step).text = "Шаг 1: новый короб / паллета"
        findViewById<TextView>(R.id.rv2_pallet_hint).text = "Возьмите напечатанную STR, наклейте на короб / паллету и пикните ШК сканером (ТСД) или введите вручную."
        findViewById<TextView>(R.id.rv2_mode_warn).text = "Режим этой приёмки — «вручную»: короба и STR здесь не нужны, количества вносят в карточке приёмки. Сканер по этой сделке не подключится."
        findViewById<TextView>(R.id.rv2_str_note).text = "Пикнуть здесь можно только ШК из напечатанного рулона: код товара или уже использованная этикетка дадут «Этикетка … не найдена / уже использована»."
        findViewById<TextView>(R.id.rv2_items_label).text = "Содержимое короба / паллеты".uppercase()
        findViewById<TextView>(R.id.rv2_items_hint).text = ReceivingV2Board.itemHint(qtyMode, scanStep)
        findViewById<TextView>(R.id.rv2_qty_one).text = ReceivingV2Board.QtyMode.ONE.label
        findViewById<TextView>(R.id.rv2_qty_ask).text = ReceivingV2Board.QtyMode.ASK.label
        findViewById<TextView>(R.id.rv2_recon_title).text = "Сверка заявки и факта"
        findViewById<TextView>(R.id.rv2_recon_hint).text = "Сейчас нужно: проверьте расхождения и обязательные даты, затем подтвердите завершение приёмки."
        findViewById<TextView>(R.id.rv2_recon_cols).text = "Товар   Заявлено / Принято   Статус"
        findViewById<TextView>(R.id.rv2_place_title).text = "Размещение по ячейкам"
        findViewById<TextView>(R.id.rv2_place_pallet_label).text = "Размещаем короб / паллету"
        findViewById<TextView>(R.id.rv2_suggest_label).text = "Подсказка — везти в ячейку"
        findViewById<TextView>(R.id.rv2_suggest_others_label).text = "Другие свободные:"
        findViewById<TextView>(R.id.rv2_stock_target_title).text = "Куда положить принятый товар?"
        findViewById<TextView>(R.id.rv2_stock_warehouse).text = "На основной склад"
        findViewById<TextView>(R.id.rv2_stock_fbs).text = "Сразу на склад ФБС"
        findViewById<TextView>(R.id.rv2_lock_title).text = "Эту приёмку уже приняли вручную в офисе"
        findViewById<TextView>(R.id.rv2_lock_text).text = "Сканировать нельзя: количества внесли и зафиксировали в кабинете."
        findViewById<TextView>(R.id.rv2_finish_pallet).text = "Короб / паллета готов — следующий"
        findViewById<TextView>(R.id.rv2_go_recon).text = "Завершить приёмку"
        findViewById<TextView>(R.id.rv2_recon_back).text = "Назад"
        findViewById<TextView>(R.id.rv2_recon_confirm).text = "Подтвердить"
        findViewById<TextView>(R.id.rv2_place_cancel).text = "Отмена"
        findViewById<TextView>(R.id.rv2_place_leave).text = "Оставить без ячейки (в буфере)"
        findViewById<TextView>(R.id.rv2_deals_refresh).text = getString(R.string.receiving_v2_refresh)
        findViewById<TextView>(R.id.rv2_done_list).text = getString(R.string.receiving_v2_deals_back)
        // Called before any workspace exists, so the placement header starts hidden through the
        // default mode. openDeal and performPlacementSwitch bind it again.
        bindPlacementMode()
        bindMarking()
        setVolumeButtons()
        setQtyButtons()
        // Scanner input lands in the buffer field; the detector turns a finished burst into a code.
        detector = ScanBurstDetector(HandlerScheduler()) { code -> runOnUiThread { submit(code) } }
        buffer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each edit passes the whole field text, not just the new characters, so the detector
            // sees the field as it stands. Clearing the field after a submit passes an empty
            // string.
            override fun afterTextChanged(s: Editable?) { detector.onInput(s?.toString() ?: "") }
        })
        // The manual Accept button reads the field through scannedCode. An empty result only shows
        // a prompt, and any other result goes through the same submit path as a scanner burst.
        findViewById<Button>(R.id.accept).setOnClickListener {
            val code = buffer.scannedCode()
            if (code.isEmpty()) ScanFeedback.show(this, result, getString(R.string.receiving_v2_needs_code))
            else submit(code)
        }
        findViewById<Button>(R.id.rv2_menu).setOnClickListener { openMenu() }
        findViewById<Button>(R.id.rv2_deals_refresh).setOnClickListener { loadDeals() }

        // The volume choice is local only; it takes effect on the next scanPallet.
        findViewById<Button>(R.id.rv2_volume_pallet).setOnClickListener {
            volume = ReceivingV2Board.Volume.PALLET
            setVolumeButtons()
        }
        findViewById<Button>(R.id.rv2_volume_box).setOnClickListener {
            volume = ReceivingV2Board.Volume.BOX
            setVolumeButtons()
        }
        findViewById<Button>(R.id.rv2_qty_one).setOnClickListener { setQtyMode(ReceivingV2Board.QtyMode.ONE) }
        findViewById<Button>(R.id.rv2_qty_ask).setOnClickListener { setQtyMode(ReceivingV2Board.QtyMode.ASK) }
        // The preset step buttons go through setStep, which also redraws their highlight.
        findViewById<Button>(R.id.rv2_step_1).setOnClickListener { setStep(1) }
        findViewById<Button>(R.id.rv2_step_5).setOnClickListener { setStep(5) }
        findViewById<Button>(R.id.rv2_step_10).setOnClickListener { setStep(10) }
        configureCustomStep()

        findViewById<Button>(R.id.rv2_finish_pallet).setOnClickListener { finishPallet() }
        findViewById<Button>(R.id.rv2_go_recon).setOnClickListener { goRecon() }
        findViewById<Button>(R.id.rv2_recon_back).setOnClickListener { backToItems() }
        findViewById<Button>(R.id.rv2_recon_confirm).setOnClickListener { confirmFinish() }
        findViewById<Button>(R.id.rv2_place_cancel).setOnClickListener { cancelPlace() }
        findViewById<Button>(R.id.rv2_place_leave).setOnClickListener { leaveInBuffer() }
        findViewById<Button>(R.id.rv2_stock_warehouse).setOnClickListener { setStockTarget("warehouse") }
        findViewById<Button>(R.id.rv2_stock_fbs).setOnClickListener { setStockTarget("fbs") }
        // Reloads the buffer and, when containers are waiting, moves from DONE into PLACE.
        findViewById<Button>(R.id.rv2_done_cta).setOnClickListener { loadBuffer(true) }
        findViewById<Button>(R.id.rv2_done_list).setOnClickListener { openList() }
        findViewById<Button>(R.id.rv2_lock_back).setOnClickListener { openList() }

        // A saved product scan blocks everything else. The dialog appears and the deal from the
        // intent extra is not opened; sendPendingScan later opens the saved scan's deal if needed.
        if (PrefsReceivingScanIntentStore.hasPending(this)) {
            showPendingScan()
            return
        }
        val pendingDealId = intent.getIntExtra(EXTRA_DEAL_ID, 0)
        // A positive extra opens that deal directly; otherwise the deal list loads.
        if (pendingDealId > 0) openDeal(pendingDealId) else loadDeals()
    }

    /**
     * Without tenant or token only the "not logged in" status is shown and the pane is left as it
     * was.
     */
    private fun loadDeals() {
        val t = tenant
        val token = session.accessToken
        val status = findViewById<TextView>(R.id.rv2_deals_status)
        if (t == null || token == null) {
            status.text = getString(R.string.not_logged_in)
            return
        }
        pane = Pane.DEALS
        status.text = getString(R.string.receiving_v2_deals_loading)

        thread {
            // A failed request yields an empty list, so the screen shows the same "no active
            // deals" text as a real empty answer.
            val deals = runCatching { client.activeDeals(t, token) }.getOrDefault(emptyList())
            runOnUiThread {
                status.text = if (deals.isEmpty()) "Активных приёмок нет." else ""
                val box = findViewById<LinearLayout>(R.id.rv2_deals)
                box.removeAllViews()
                // Rows are rebuilt from scratch on each load; each row opens its deal by id.
                deals.forEach { box.addView(ReceivingV2Cards.dealRow(this, it) { deal -> openDeal(deal.id) }) }
                renderHeader()
                renderPanes()
            }
        }
    }

    /**
     * Three calls run one after another on one worker thread. Only the workspace is required: a
     * missing summary means no lock, and a missing feature answer means no custom step.
     */
    fun openDeal(dealId: Int) {
        val t = tenant ?: return
        val token = session.accessToken ?: return
        // dealId is set before the requests, so later guards see the new deal while loading.
        this.dealId = dealId
        ScanFeedback.show(this, result, getString(R.string.receiving_v2_loading), false, false, false)

        thread {
            val summary = runCatching { client.scannedSummary(t, token, dealId) }.getOrNull()
            val ws = runCatching { client.workspace(t, token, dealId) }.getOrNull()
            val arbitrary = runCatching { client.arbitraryScanStepEnabled(t, token) }.getOrNull() ?: false
            runOnUiThread {
                // The lock and the step reset apply even when the workspace then fails to load.
                lock = summary?.takeIf { it.hasManualMode }
                // The step returns to 1 for each deal opened, and setStep redraws it using the
                // feature flag just received.
                scanStep = 1
                arbitraryScanStep = arbitrary
                setStep(scanStep)
                if (ws == null) {
                    ScanFeedback.show(
                        this, result,
                        ReceivingV2Board.refusal("", getString(R.string.receiving_v2_not_found))
                    )
                    return@runOnUiThread
                }
                // These fields are only replaced when the workspace arrived. On failure the
                // previous deal's containers and rows stay in memory.
                workspace = ws
                containers = ws.pallets
                reconRows = ws.reconciliation
                // Per-deal choices go back to their defaults, and the previous deal's marking
                // state is dropped before the new deal's summary is loaded.
                stockTarget = "warehouse"
                resetMarking()
                // A locked deal stays on the DEALS pane behind the lock card, and its marking
                // summary is not requested.
                if (lock != null) {
                    pane = Pane.DEALS
                    // lock is derived from summary, so summary is non-null whenever lock is.
                    renderLock(summary!!)
                } else {
                    route(ws)
                    loadMarking()
                }
                renderHeader()
                renderPanes()
                // Rebinding here picks up the placement mode of the workspace just loaded.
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
            // currentBarcode survives between deals, so reopening a deal whose workspace still
            // holds container "A" returns straight to A's contents.
            currentBarcode.isNotBlank() && ws.container(currentBarcode) != null -> pane = Pane.ITEMS
            else -> {
                currentBarcode = ""
                pane = Pane.PALLET
            }
        }
    }

    /**
     * A code that arrives while a request runs returns before the field is cleared, so it stays in
     * the buffer.
     */
    private fun submit(rawCode: String) {
        val code = rawCode.trim()
        if (code.isEmpty() || inFlight) return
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
            // These panes have no scan action, so the code is only reported as having nowhere to
            // go.
            Pane.RECON, Pane.DONE, Pane.DEALS ->
                ScanFeedback.show(this, result, getString(R.string.receiving_v2_nowhere_to_scan))
        }
    }

    /**
     * Sends the label with the chosen volume. An exception becomes a failed result carrying the
     * exception message and the networkError flag, so both cases share the refusal path.
     */
    private fun scanPallet(code: String) {
        val t = tenant ?: return
        val token = session.accessToken ?: return
        inFlight = true
        thread {
            val res = runCatching { client.scanPallet(t, token, dealId, code, volume.raw) }
                .getOrElse { ReceivingScanResult(ok = false, message = it.message ?: "", networkError = true) }
            runOnUiThread {
                inFlight = false
                val container = res.container
                if (res.ok && container != null) {
                    currentBarcode = container.barcode
                    // The returned container replaces any entry with the same barcode and moves to
                    // the end. For example, [A, B] plus a rescanned A becomes [B, A'].
                    containers = containers.filterNot { it.barcode == container.barcode } + container
                    // A successful label scan always opens ITEMS for that container; a refused one
                    // keeps the current pane.
                    pane = Pane.ITEMS
                    ScanFeedback.show(this, result, container.barcode, success = true)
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

    /**
     * Three checks run before any request, in this order: a saved scan blocks everything, an open
     * container is required, and ASK mode diverts to askQuantity, which calls back with
     * quantityConfirmed set.
     */
    private fun scanItem(code: String, quantity: Int, quantityConfirmed: Boolean = false) {
        if (PrefsReceivingScanIntentStore.hasPending(this)) {
            showPendingScan()
            return
        }
        if (currentBarcode.isBlank()) {
            ScanFeedback.show(this, result, "Сначала выберите короб / паллету")
            return
        }
        if (qtyMode == ReceivingV2Board.QtyMode.ASK && !quantityConfirmed) {
            askQuantity(code)
            return
        }

        val tenant = this.tenant ?: return
        val token = session.accessToken ?: return
        // The deal and container are copied into locals so the answer can be checked against the
        // state at the time of the scan.
        val scannedDealId = dealId
        val scannedBarcode = currentBarcode
        inFlight = true
        Thread {
            val options = runCatching {
                client.scanOptions(tenant, token, scannedDealId, scannedBarcode, code)
            }.getOrElse {
                // A failure becomes ok=false with a fixed message, so nothing is prepared or sent.
                ReceivingScanOptions(false, message = "Не удалось проверить товар. Ничего не принято")
            }
            runOnUiThread {
                inFlight = false
                // Once the activity is destroyed, the answer is dropped without touching views.
                if (isDestroyed) return@runOnUiThread
                if (!options.ok) {
                    ScanFeedback.show(this, result, options.message)
                    return@runOnUiThread
                }
                // The answer only counts if tenant, deal and pallet are still the ones it was asked for.
                val currentTenant = this.tenant
                // Both the local state and the server's echo must match. For example, if the
                // operator scanned container B while the request for A ran, currentBarcode is B,
                // the check fails and nothing is saved.
                val sameContext = currentTenant?.baseUrl == tenant.baseUrl &&
                    dealId == scannedDealId &&
                    currentBarcode == scannedBarcode &&
                    options.dealId == scannedDealId &&
                    options.palletBarcode == scannedBarcode
                if (!sameContext) {
                    ScanFeedback.show(
                        this,
                        result,
                        "Контекст изменился. Ничего не принято; повторите скан",
                    )
                    return@runOnUiThread
                }
                // A non-positive actor id, a truncated candidate list or no candidates all stop
                // the scan. Only hasMore gets its own message; the other two share the not-found
                // text.
                if (
                    options.actorId <= 0 ||
                    options.hasMore ||
                    options.candidates.isEmpty()
                ) {
                    val message = if (options.hasMore) {
                        "Слишком много карточек с этим штрихкодом. Уточните товар у руководителя"
                    } else {
                        "Товар не найден в каталоге клиента. Ничего не принято"
                    }
                    ScanFeedback.show(this, result, message)
                    return@runOnUiThread
                }
                // One candidate is used at once. Several open a picker whose index maps back into
                // the same candidates list, and Cancel sends nothing.
                if (options.candidates.size == 1) {
                    choose(tenant, options, quantity, options.candidates.single().id)
                } else {
                    AlertDialog
                        .Builder(this)
                        .setTitle("Выберите товар · $quantity шт")
                        .setItems(
                            options.candidates
                                .map { it.label }
                                .toTypedArray(),
                        ) { _, which ->
                            choose(
                                tenant,
                                options,
                                quantity,
                                options.candidates[which].id,
                            )
                        }
                        .setNegativeButton("Отмена", null)
                        .show()
                }
            }
        }.start()
    }

    /**
     * The intent is saved before anything is sent. If saving fails or throws, the scan ends there,
     * so a send never happens without a stored record.
     */
    private fun choose(
        tenant: TenantAddress,
        options: ReceivingScanOptions,
        quantity: Int,
        productId: Int,
    ) {
        val saved = runCatching {
            scanIntentFlow.prepare(tenant, options, productId, quantity)
        }.getOrDefault(false)
        if (!saved) {
            ScanFeedback.show(
                this,
                result,
                "Не удалось сохранить скан. Ничего не отправлено",
            )
            return
        }
        // Clearing the field and resetting the detector keeps leftover scanner input from being
        // submitted as a new code.
        buffer.setText("")
        detector.reset()
        // The dialog opens before the send so it is on screen for the whole request;
        // sendPendingScan then updates or dismisses it.
        showPendingScan()
        sendPendingScan()
    }

    /**
     * A dialog already showing is reused. An intent that cannot be read still opens the dialog,
     * with its positive button disabled, and nothing is removed.
     */
    private fun showPendingScan() {
        pendingScanDialog?.let { if (it.isShowing) return }
        val intent = runCatching { scanIntentFlow.pending() }.getOrNull()
        val message = intent
            ?.let { "${it.productBarcode} · ${it.quantity} шт · короб ${it.palletBarcode}" }
            ?: "Сохранённый скан не удалось прочитать. Он не удалён; обратитесь к руководителю"
        // The dialog cannot be cancelled, so the operator must either check the result or leave
        // the screen through the negative button, which finishes the activity.
        pendingScanDialog = AlertDialog
            .Builder(this)
            .setTitle("Есть сохранённый скан")
            .setMessage("$message\nНовый скан не отправляется до проверки результата")
            .setCancelable(false)
            .setPositiveButton("Проверить результат", null)
            .setNegativeButton("Вернуться") { _, _ ->
                finish()
            }
            .create()
            .also { dialog ->
                dialog.show()
                // The click listener is attached to the button after show(), replacing the
                // builder's null listener. Pressing it therefore keeps the dialog open while the
                // send runs.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
                    isEnabled = intent != null
                    setOnClickListener {
                        sendPendingScan()
                    }
                }
            }
    }

    /**
     * The intent is re-read here rather than passed in, so a retry after a restart uses the same
     * stored record. Both buttons stay disabled while the request runs.
     */
    private fun sendPendingScan() {
        if (inFlight) return
        val address = tenant ?: return
        val token = session.accessToken ?: return
        val pending = runCatching { scanIntentFlow.pending() }.getOrNull() ?: return
        inFlight = true
        pendingScanDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
        pendingScanDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
        // A non-terminal outcome keeps the dialog open so the saved scan can be retried.
        thread {
            val send = scanIntentFlow.retry(address, token)
            runOnUiThread {
                inFlight = false
                if (isDestroyed) return@runOnUiThread
                // A non-terminal answer keeps the dialog with the server's message, or a fallback
                // text when it is blank, and re-enables both buttons for another try.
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
                // A terminal answer closes the dialog and forgets it, so a later showPendingScan
                // builds a new one.
                pendingScanDialog?.dismiss()
                pendingScanDialog = null
                val scan = send.result
                // On success the updated container replaces its old entry. The toast uses the
                // quantity and barcode stored in the intent, not the current screen state.
                if (scan.ok) {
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
                    )
                }
                // The intent may belong to a deal other than the one on screen, or to no loaded
                // deal at all when it was found at startup. In that case its deal is opened;
                // otherwise only the screen is redrawn.
                val current = workspace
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

    /**
     * Builds the quantity dialog in code: an input starting at 1, then one row per adjustment
     * button from ASK_QTY_ADJUST.
     */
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
                        // A non-numeric field counts as 1, and results below 1 are pulled up to 1.
                        // For example, "3" with an adjustment of -5 gives -2, which shows as "1";
                        // "abc" with +10 gives 11.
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
                // The buttons only set a floor, so the 1..9999 range is enforced here. An
                // out-of-range or empty value only shows a message and sends nothing.
                if (qty == null || qty !in 1..9999) {
                    ScanFeedback.show(
                        this,
                        result,
                        "Количество должно быть целым от 1 до 9999. Ничего не принято",
                    )
                } else {
                    // Calling scanItem again with quantityConfirmed set runs its checks again and
                    // then skips the dialog.
                    scanItem(code, qty, quantityConfirmed = true)
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Removes one line entry for the item's product from the open container. The server's updated
     * container replaces the local one so the list redraws with the new totals.
     */
    private fun undo(item: ReceivingItem) {
        if (currentBarcode.isBlank() || inFlight) return
        val address = tenant ?: return
        val token = session.accessToken ?: return
        inFlight = true
        thread {
            // The local `result` shadows the activity's result view, so the view is reached
            // through this.result inside the callback.
            val result = runCatching {
                client.removeItem(address, token, dealId, currentBarcode, item.productId)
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

    /**
     * Closes the open container on the server. Only success clears currentBarcode and returns to
     * PALLET; on failure the container stays open on the same pane.
     */
    private fun finishPallet() {
        if (currentBarcode.isBlank()) {
            ScanFeedback.show(this, result, "Сначала выберите короб / паллету"); return
        }
        val address = tenant ?: return
        val token = session.accessToken ?: return
        inFlight = true
        thread {
            val result = runCatching {
                client.finishPallet(address, token, dealId, currentBarcode)
            }.getOrElse { err ->
                ReceivingScanResult(false, err.message ?: "", networkError = true)
            }
            runOnUiThread {
                inFlight = false
                if (result.ok) {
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

    // ── pane transitions ─────────────────────────────────────────────────────

    /** Show the reconciliation pane. */
    private fun goRecon() {
        // The check uses the local container list, so a deal with no accepted containers never
        // reaches reconciliation.
        if (containers.isEmpty()) {
            ScanFeedback.show(this, result,
                "Не принято ни одного короба / паллеты", vibrate = true)
            return
        }
        // Reset our stock-target choice to the default.
        setStockTarget("warehouse")
        val t = tenant ?: return
        val token = session.accessToken ?: return
        thread {
            // A failed or empty refresh keeps the rows already held, and the pane still opens.
            val refreshed = runCatching {
                client.reconciliation(t, token, dealId)
            }.getOrNull()
            runOnUiThread {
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
        // Depends only on currentBarcode, so a container left open before reconciliation is shown
        // again.
        pane = if (currentBarcode.isNotBlank()) ReceivingV2Board.Pane.ITEMS
               else ReceivingV2Board.Pane.PALLET
        renderHeader()
        renderPanes()
    }

    /** Finish the receipt, then move to the buffer/place flow. */
    private fun confirmFinish() {
        val t = tenant ?: return
        val token = session.accessToken ?: return
        // The stock target is only sent when the workspace offers FBS targeting.
        val target = if (workspace?.fbsTargetAvailable == true) stockTarget else ""
        ScanFeedback.show(this, result, getString(R.string.receiving_v2_finishing), vibrate = false)
        thread {
            val r = runCatching {
                client.finishReceiving(t, token, dealId, target)
            }.getOrNull()
            runOnUiThread {
                if (r != null && r.ok) {
                    // The server's stock-target message, when not blank, is placed before the
                    // fixed completion text; blank parts are dropped before joining.
                    val msg = listOf(
                        r.stockTargetMessage,
                        "Приёмка завершена. Переходим к размещению.",
                    ).filter { it.isNotBlank() }.joinToString(" ")
                    ScanFeedback.show(this, result, msg, true)
                    // Move on to PLACE (which itself falls back to DONE if buffer empty).
                    currentBarcode = ""
                    // The local workspace is marked finished without a refetch; loadBuffer then
                    // chooses between PLACE and DONE.
                    workspace = workspace?.copy(receivingFinishedAt = "now")
                    loadBuffer(openPlace = true)
                } else {
                    // Both a failed answer and an exception land here; an exception passes an
                    // empty message to finishFailed.
                    ScanFeedback.show(this, result, ReceivingV2Board.finishFailed(r?.message ?: ""))
                }
            }
        }
    }

    // ── размещение буфера по ячейкам ─────────────────────────────────────────

    /** Load the deal's current buffer-pallet list. If [openPlace], there is a
     *  pallet waiting and buffer mode is off, transition to PLACE; otherwise show DONE. */
    private fun loadBuffer(openPlace: Boolean) {
        val t = tenant ?: return
        val token = session.accessToken ?: return
        thread {
            val pallets = runCatching { client.bufferPallets(t, token, dealId) }.getOrDefault(emptyList())
            // The deal's containers are read again with it, so the done screen counts what is placed.
            val placed = runCatching { client.workspace(t, token, dealId) }.getOrNull()?.pallets
            runOnUiThread {
                bufferPallets = pallets
                if (placed != null) containers = placed
                if (openPlace) {
                    // PLACE opens only when something is waiting and the deal is not in buffer
                    // mode; an empty buffer or buffer mode leads to DONE.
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
        // Matching ignores case, searches the buffer list first, then any known container flagged
        // inBuffer. The stored barcode is used afterwards, so a scan of "str-7" selects "STR-7".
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
        suggestions = emptyList()
        val t = tenant ?: return
        val token = session.accessToken ?: return
        thread {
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

    /**
     * The raw cell text is sent as scanned. On success the selection is cleared and loadBuffer
     * moves on to the next container or to DONE.
     */
    private fun place(palletBarcode: String, cellRaw: String) {
        val t = tenant ?: return
        val token = session.accessToken ?: return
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
                        suggestions = r.suggestions
                    }
                    ScanFeedback.show(this, result,
                        ReceivingV2Board.placeFailed(r?.message ?: ""))
                    renderHeader(); renderPanes()
                }
            }
        }
    }

    // Размещение текущего короба / паллеты в предложенную ячейку.
    private fun useSuggestion(suggestion: ReceivingSuggestion) {
        if (placeBarcode.isBlank()) return
        val tenant = this.tenant ?: return
        val token = session.accessToken ?: return
        inFlight = true
        thread {
            val placed = runCatching {
                client.placePallet(tenant, token, dealId, placeBarcode, "", suggestion.id)
            }.getOrNull()
            runOnUiThread {
                inFlight = false
                if (placed == null || !placed.ok) {
                    ScanFeedback.show(this, result, ReceivingV2Board.placeFailed(placed?.message ?: ""))
                    return@runOnUiThread
                }
                ScanFeedback.show(this, result, ReceivingV2Board.placedIn(placed.cellAddress), true)
                placeBarcode = ""
                suggestions = emptyList()
                loadBuffer(true)
            }
        }
    }

    /**
     * The pane stays PLACE, and with the selection cleared the next scan picks a container again.
     * Nothing is sent to the server.
     */
    private fun cancelPlace() {
        placeBarcode = ""
        suggestions = emptyList()
        pane = ReceivingV2Board.Pane.PLACE
        renderHeader(); renderPanes()
    }

    /**
     * Confirmation only clears the local selection through cancelPlace; no request is made.
     */
    private fun leaveInBuffer() {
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

    /**
     * The menu needs an open deal. The cancel entry is left out once stock is written or the deal
     * is cancelled.
     */
    private fun openMenu() {
        if (dealId == 0) return
        val items = mutableListOf("Перейти к сверке")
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
        val tenant = this.tenant ?: return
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
        dialog.show()
        thread {
            val preview = runCatching { client.cancelPreview(tenant, token, dealId) }.getOrNull()
            runOnUiThread { renderCancelDialog(dialog, body, preview) }
        }
    }

    /**
     * The box is rebuilt from scratch for each of three outcomes: no answer, a blocked cancel, or
     * impact lines with a reason field.
     */
    private fun renderCancelDialog(dialog: AlertDialog, box: LinearLayout, preview: ReceivingCancelPreview?) {
        box.removeAllViews()
        if (preview == null) {
            box.addView(ReceivingV2Cards.text(this,
                ReceivingV2Board.cancelPreviewFailed(getString(R.string.receiving_v2_no_answer)), 14f, R.color.tds_danger))
            return
        }
        if (!preview.allowed) {
            val blocker = preview.blocker.ifBlank { "Отмена сейчас недоступна" }
            box.addView(ReceivingV2Cards.text(this, blocker, 15f, R.color.tds_danger))
            // Assigning the button after show() leaves it hidden, so text and visibility are set
            // on the button directly.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Понятно, закрыть") { _, _ -> }
            // The dialog is already shown, so the button set above must be shown by hand.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply { text = "Понятно, закрыть"; isVisible = true }
            return
        }
        ReceivingV2Cards.cancelLines(this, box, ReceivingV2Board.cancelLines(preview.impact))
        val input = EditText(this).apply {
            hint = "Например: клиент привёз не тот товар"
            textSize = 15f
        }
        box.addView(ReceivingV2Cards.text(this, "Причина отмены", 12f, R.color.tds_muted))
        box.addView(input)
        // An empty trimmed reason only shows a warning and sends nothing; a non-empty one goes to
        // cancelReceiving.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Отменить приёмку") { _, _ ->
            val reason = input.text.toString().trim()
            if (reason.isEmpty()) {
                ScanFeedback.show(this, result, "Укажите причину отмены — она попадёт в историю приёмки", warning = true)
                return@setButton
            }
            cancelReceiving(reason)
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply { text = "Отменить приёмку"; isVisible = true }
    }

    private fun cancelReceiving(reason: String) {
        val tenant = this.tenant ?: return
        val token = session.accessToken ?: return
        thread {
            val outcome = runCatching { client.cancel(tenant, token, dealId, reason) }.getOrNull()
            runOnUiThread {
                // `ok != true` covers both a false result and no answer. Only a confirmed cancel
                // leaves the deal and returns to the list.
                if (outcome?.ok != true) {
                    ScanFeedback.show(this, result, ReceivingV2Board.refusal(
                        outcome?.message ?: "", "Приёмка НЕ отменена"))
                    return@runOnUiThread
                }
                ScanFeedback.show(this, result, "Приёмка отменена", warning = true)
                openList()
            }
        }
    }

    /**
     * Clears every per-deal field before reloading the list, so nothing from the closed deal leaks
     * into the next one. loadDeals sets the pane again.
     */
    private fun openList() {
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

    /**
     * Returns every marking field to its startup value and empties the panel message. Any export
     * waiting for a destination is dropped as well.
     */
    private fun resetMarking() {
        marking = null
        markingOpen = false
        markingMode = ReceivingMarkingBoard.Mode.OFF
        markingOnline = false
        markingExcluded = LinkedHashSet()
        markingProductId = 0
        markingProductName = ""
        markingCodeKey = ""
        markingRawCode = ""
        markingRawPending = false
        pendingExport = null
        findViewById<TextView>(R.id.rv2_marking_message).text = ""
    }

    /** Sets the marking panel's captions and attaches its listeners. */
    private fun bindMarking() {
        findViewById<TextView>(R.id.rv2_marking_toggle).text = "Честный знак"
        findViewById<TextView>(R.id.rv2_marking_lead).text =
            "Сканируйте код с каждой принятой единицы товара. " +
                "Количество товара учитывается в обычной приёмке."
        findViewById<TextView>(R.id.rv2_marking_note).text =
            "Проверяем формат, повторы, товар и список поставки. " +
                "Онлайн-проверка использует подключение клиента к ЧЗ. " +
                "Если оно недоступно, статус проверяется через Truemark и MarketFox. " +
                "Резервные сервисы не подтверждают криптографическую подлинность."
        findViewById<TextView>(R.id.rv2_marking_how).text = "Как это работает?"
        findViewById<TextView>(R.id.rv2_marking_mode_label).text =
            "Проверка для этой поставки"
        findViewById<TextView>(R.id.rv2_marking_mode_off).text = ReceivingMarkingBoard.Mode.OFF.label
        findViewById<TextView>(R.id.rv2_marking_mode_scan).text = ReceivingMarkingBoard.Mode.SCAN.label
        findViewById<TextView>(R.id.rv2_marking_mode_whitelist).text =
            ReceivingMarkingBoard.Mode.WHITELIST.label
        findViewById<CheckBox>(R.id.rv2_marking_online).text =
            "Дополнительно проверять статус онлайн"
        findViewById<TextView>(R.id.rv2_marking_save).text = "Сохранить режим и исключения"
        findViewById<TextView>(R.id.rv2_marking_product_label).text = "Товар"
        findViewById<TextView>(R.id.rv2_marking_code_label).text = "Код маркировки"
        findViewById<TextView>(R.id.rv2_marking_code_hint).text =
            "Сканируйте Data Matrix и нажмите Enter"
        findViewById<TextView>(R.id.rv2_marking_code_submit).text = "Записать код"
        findViewById<TextView>(R.id.rv2_marking_file_label).text =
            "Файл клиента для выбранного товара"
        findViewById<TextView>(R.id.rv2_marking_upload).text = "Загрузить список"
        findViewById<TextView>(R.id.rv2_marking_results_label).text =
            "Ответы сервисов — последние 100 сканов"
        findViewById<TextView>(R.id.rv2_marking_corrections_title).text =
            "Исправить ошибочный скан"
        findViewById<TextView>(R.id.rv2_marking_pick_raw).text =
            "Или код с этикетки (если его нет среди последних 100)"
        findViewById<TextView>(R.id.rv2_marking_reason_label).text = "Причина"
        findViewById<EditText>(R.id.rv2_marking_reason).hint =
            "Например, отложили повреждённый товар"
        findViewById<TextView>(R.id.rv2_marking_remove).text = "Удалить выбранный скан"
        findViewById<TextView>(R.id.rv2_marking_waive).text =
            "Принять выбранный код по решению менеджера"
        findViewById<TextView>(R.id.rv2_marking_refresh).text = "Обновить сверку"
        findViewById<TextView>(R.id.rv2_marking_export).text = "Выгрузить коды ЧЗ (Excel)"

        // Opening the panel always fetches a fresh summary; closing it only redraws.
        findViewById<Button>(R.id.rv2_marking_toggle).setOnClickListener {
            markingOpen = !markingOpen
            renderHeader()
            renderPanes()
            if (markingOpen) loadMarking()
        }
        // The mode buttons change only the local mode; nothing reaches the server until
        // saveMarking.
        listOf(
            R.id.rv2_marking_mode_off to ReceivingMarkingBoard.Mode.OFF,
            R.id.rv2_marking_mode_scan to ReceivingMarkingBoard.Mode.SCAN,
            R.id.rv2_marking_mode_whitelist to ReceivingMarkingBoard.Mode.WHITELIST,
        ).forEach { (id, mode) ->
            findViewById<Button>(id).setOnClickListener { setMarkingMode(mode) }
        }
        findViewById<CheckBox>(R.id.rv2_marking_online).setOnCheckedChangeListener { _, checked ->
            markingOnline = checked
        }
        findViewById<Button>(R.id.rv2_marking_save).setOnClickListener { saveMarking() }
        findViewById<Button>(R.id.rv2_marking_how).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Как это работает?")
                .setMessage(
                    "Сначала сохраните принятое количество товара. Выберите товар ниже " +
                        "и сканируйте его коды. Если клиент прислал файл, загрузите его " +
                        "до сканирования: одна колонка кодов без заголовка, CSV, TXT или " +
                        "XLSX. Менеджер может отметить товары без маркировки. Завершение " +
                        "приёмки проверит число кодов по каждому товару. В резервном " +
                        "режиме достаточно одного положительного ответа при отсутствии " +
                        "отрицательных и противоречащих ответов; источник будет указан. " +
                        "Отказ ЧЗ резерв не отменяет. Если все источники недоступны, скан " +
                        "остаётся в очереди."
                )
                .setPositiveButton("Закрыть", null)
                .show()
        }
        findViewById<Button>(R.id.rv2_marking_product).setOnClickListener { openProductChooser() }
        // The submit button bypasses submit and its pane routing and hands the code straight to
        // markingScan.
        findViewById<Button>(R.id.rv2_marking_code_submit).setOnClickListener {
            val code = buffer.scannedCode()
            if (code.isEmpty()) {
                ScanFeedback.show(this, result, getString(R.string.receiving_v2_needs_code))
                return@setOnClickListener
            }
            buffer.setText("")
            markingScan(code)
        }
        findViewById<Button>(R.id.rv2_marking_upload).setOnClickListener { openFileChooser() }
        findViewById<Button>(R.id.rv2_marking_recheck).setOnClickListener { recheckMarking() }
        findViewById<Button>(R.id.rv2_marking_pick_code).setOnClickListener { openCodeChooser() }
        // Arms raw-code capture: the next marking scan fills markingRawCode instead of being
        // recorded.
        findViewById<Button>(R.id.rv2_marking_pick_raw).setOnClickListener {
            markingRawPending = true
            markingRawCode = ""
            renderMarking()
            ScanFeedback.focus(this)
        }
        findViewById<Button>(R.id.rv2_marking_remove).setOnClickListener { removeMarkingCode() }
        findViewById<Button>(R.id.rv2_marking_waive).setOnClickListener { waiveMarkingCode() }
        findViewById<Button>(R.id.rv2_marking_refresh).setOnClickListener { loadMarking() }
        findViewById<Button>(R.id.rv2_marking_export).setOnClickListener { exportMarking() }
    }

    /** Remembers the chosen mode and redraws the marking panel. */
    private fun setMarkingMode(mode: ReceivingMarkingBoard.Mode) {
        markingMode = mode
        renderMarking()
    }

    /**
     * Needs a tenant, a token and an open deal. A failed request sets marking to null, which hides
     * the whole panel on the next render.
     */
    private fun loadMarking() {
        val tenantAddressValue = tenant ?: return
        val authToken = session.accessToken ?: return
        if (dealId == 0) return
        thread {
            val summary = runCatching {
                markingClient
                    .summary(tenantAddressValue, authToken, dealId)
            }
                .getOrNull()
            runOnUiThread {
                marking = summary
                // The server's mode, online flag and exclusions replace local values, so unsaved
                // edits are lost on each reload.
                if (summary != null) {
                    markingMode = summary.modeValue
                    markingOnline = summary.online.enabled
                    markingExcluded = summary.rows.filter { it.excluded }.map { it.productId }.toCollection(linkedSetOf())
                    // The chosen product is kept only while its id is still in the summary rows.
                    val chosen = summary.rows.firstOrNull { row -> row.productId == markingProductId }
                    if (chosen == null) { markingProductId = 0; markingProductName = "" }
                }
                renderMarking()
                renderHeader()
            }
        }
    }

    /**
     * Marking takes the scanner only when the panel is open, a deal is open, the deal is not
     * locked, and the loaded summary's mode shows the work area.
     */
    private fun markingScanning(): Boolean = markingOpen && dealId > 0 && lock == null && (marking != null && workVisible(
            marking!!.modeValue
        ))

    /**
     * Each section returns early once hidden. The panel needs a summary, an open unlocked deal and
     * panelVisible, and the body also needs markingOpen.
     */
    private fun renderMarking() {
        val panel = findViewById<View>(R.id.rv2_marking)
        val markingBody = findViewById<View>(R.id.rv2_marking_body)
        val current = marking
            ?.takeIf { dealId > 0 && lock == null && panelVisible(it.modeValue, it.canConfigure) }
        panel.visibility = if (current != null) View.VISIBLE else View.GONE
        markingBody.visibility = if (current != null && markingOpen) View.VISIBLE else View.GONE
        if (current == null) return
        // The badge is updated even when the body is collapsed.
        findViewById<TextView>(R.id.rv2_marking_badge).text = badge(current.modeValue, current.scannedCount)
        if (!markingOpen) return

        findViewById<View>(R.id.rv2_marking_settings).visibility = if (
            settingsVisible(current.canConfigure, current.closed)
        ) View.VISIBLE
        else View.GONE

        // One flag, derived from the scanned count, controls the mode buttons, the online checkbox
        // and the save button together.
        val changeable = modeEnabled(current.scannedCount)
        listOf(
            R.id.rv2_marking_mode_off to ReceivingMarkingBoard.Mode.OFF,
            R.id.rv2_marking_mode_scan to ReceivingMarkingBoard.Mode.SCAN,
            R.id.rv2_marking_mode_whitelist to ReceivingMarkingBoard.Mode.WHITELIST
        ).forEach { (buttonId, mode) ->
            val button = findViewById<Button>(buttonId)
            // The highlight follows the local markingMode, which can differ from the server mode
            // until it is saved.
            button.background = getDrawable(if (mode != markingMode) R.drawable.tds_button else R.drawable.tds_primary)
            button.isEnabled = changeable
        }

        findViewById<CheckBox>(R.id.rv2_marking_online).apply {
            isChecked = markingOnline; isEnabled = changeable
        }
        findViewById<Button>(R.id.rv2_marking_save).isEnabled = changeable

        val work = findViewById<View>(R.id.rv2_marking_work)
        // The work area follows the server's mode, not the unsaved local choice.
        work.visibility = if (workVisible(current.modeValue)) View.VISIBLE else View.GONE
        if (!workVisible(current.modeValue)) return

        findViewById<TextView>(R.id.rv2_marking_cols).text = listOf(
            "Товар", "Принято", "Кодов", "В списке", "Осталось", "Без ЧЗ"
        ).joinToString("   ")
        val rows = findViewById<LinearLayout>(R.id.rv2_marking_rows)
        rows.removeAllViews()
        val checkboxEnabled = rowCheckboxEnabled(current.canConfigure, current.closed, current.scannedCount)
        // Checkbox changes edit markingExcluded in place without a redraw; they are sent only by
        // saveMarking.
        current.rows.forEach { row ->
            rows.addView(ReceivingMarkingCards.row(this, row, checkboxEnabled) { id, excluded ->
                if (excluded) markingExcluded.add(id) else markingExcluded.remove(id)
            })
        }
        val emptyNote = findViewById<TextView>(R.id.rv2_marking_empty)
        emptyNote.text = emptyRowsMessage(current.modeValue, current.rows.size)
        // The note is hidden when emptyRowsMessage returns an empty string.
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

        // The code list and its rows are rebuilt only when the online panel is shown.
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
            // The pick buttons show the current selections, with a fallback caption when a
            // selection is blank.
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

    /**
     * Every message goes to the panel. Warnings that are not blank are also passed to ScanFeedback
     * with vibration.
     */
    private fun markingMessage(text: String, warn: Boolean = false) {
        findViewById<TextView>(R.id.rv2_marking_message).apply {
            this.text = text
            setTextColor(getColor(if (warn) R.color.tds_warning else R.color.tds_text))
        }
        if (text.isNotBlank() && warn) {
            ScanFeedback.show(this, result, text, vibrate = true)
        }
    }

    /**
     * Shared wrapper for marking writes. `run` executes on the worker thread and an exception
     * becomes "no answer". On success the summary is reloaded; on any failure it is not.
     */
    private fun markingAction(run: () -> MarkingResult) {
        if (inFlight) return
        inFlight = true

        Thread {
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
                loadMarking()
            }
        }.start()
    }

    /**
     * Sends the local mode, online flag and exclusion list; the server's answer is applied by the
     * reload in markingAction.
     */
    private fun saveMarking() {
        val tenantAddressValue = tenant ?: return
        val authToken = session.accessToken ?: return
        markingAction {
            markingClient.settings(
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
        val tenantAddressValue = tenant ?: return
        val authToken = session.accessToken ?: return
        markingAction {
            markingClient.recheck(tenantAddressValue, authToken, dealId)
        }
    }

    /**
     * The reason, scan key and raw code are read on the UI thread before the worker starts, so
     * edits made during the request are not sent.
     */
    private fun removeMarkingCode() {
        val address = tenant ?: return
        val token = session.accessToken ?: return
        val reason = findViewById<EditText>(R.id.rv2_marking_reason).text.toString()
        val codeKey = markingCodeKey
        val rawCode = markingRawCode
        markingAction { markingClient.remove(address, token, dealId, codeKey, rawCode, reason) }
    }

    private fun waiveMarkingCode() {
        val address = tenant ?: return
        val token = session.accessToken ?: return
        val reason = findViewById<EditText>(R.id.rv2_marking_reason).text.toString()
        val codeKey = markingCodeKey
        val rawCode = markingRawCode
        markingAction { markingClient.waive(address, token, dealId, codeKey, rawCode, reason) }
    }

    /**
     * Raw-code capture runs first and needs no request, so it is not blocked by inFlight.
     */
    private fun markingScan(code: String) {
        val address = tenant ?: return
        val token = session.accessToken ?: return
        // A pending raw-code request takes the scanned value as the raw code instead of sending it
        if (markingRawPending) {
            markingRawCode = code
            markingRawPending = false
            renderHeader()
            renderMarking()
            return
        }
        // A chosen product is required before any code is sent.
        val productId = markingProductId
        if (productId == 0) {
            markingMessage("Выберите товар и сканируйте код", warn = true)
            return
        }
        if (inFlight) return
        inFlight = true
        thread {
            val scanResult = runCatching { markingClient.scan(address, token, dealId, productId, code) }.getOrNull()
            runOnUiThread {
                inFlight = false
                if (scanResult == null) {
                    ScanFeedback.show(this, result, getString(R.string.receiving_v2_no_answer))
                } else if (!scanResult.ok) {
                    ScanFeedback.show(this, result, scanResult.message.ifBlank { ReceivingMarkingBoard.actionFailed(0) })
                } else {
                    // Success shows the message both as a scan toast and in the panel, then
                    // reloads the summary to update the counts.
                    ScanFeedback.show(this, result, scanResult.message.ifBlank { "Сохранено" }, success = true)
                    markingMessage(scanResult.message.ifBlank { "Сохранено" })
                    loadMarking()
                }
            }
        }
    }

    /**
     * Excluded products are left out of the picker. The search field depends on the total row
     * count, excluded rows included.
     */
    private fun openProductChooser() {
        val summary = marking ?: return
        val rows = summary.rows.filter { !it.excluded }
        val listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 8, 24, 8) }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Товар")
            .setView(listBox)
            .setNegativeButton("Закрыть", null)
            .create()
        val listContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val filter = EditText(this).apply {
            hint = "Название товара"
            textSize = 15f
            inputType = InputType.TYPE_CLASS_TEXT
        }
        // Each change in the search text rebuilds the list from the same filtered rows.
        if (ReceivingMarkingBoard.searchVisible(summary.rows.size)) {
            listBox.addView(ReceivingV2Cards.text(this, "Найти товар", 12f, R.color.tds_muted))
            filter.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    fillProductChooser(listContainer, rows, dialog, s?.toString().orEmpty())
                }
                override fun afterTextChanged(s: Editable?) {}
            })
            listBox.addView(filter)
        }
        listBox.addView(listContainer)
        fillProductChooser(listContainer, rows, dialog, "")
        dialog.show()
    }

    /**
     * Case-insensitive substring match; a blank query shows every row. For example, "cup" matches
     * "Tea Cup" but not "Mug".
     */
    private fun fillProductChooser(listContainer: LinearLayout, rows: List<MarkingRow>, dialog: AlertDialog, query: String) {
        listContainer.removeAllViews()
        val filtered = if (query.isBlank()) rows
        else rows.filter { it.name.lowercase().contains(query.lowercase()) }
        filtered.forEach { row ->
            listContainer.addView(Button(this).apply {
                text = row.name
                textSize = 15f
                minHeight = ReceivingV2Cards.dp(this@ReceivingV2Activity, 52)
                // Choosing a product only sets the local selection and closes the dialog; nothing
                // is sent.
                setOnClickListener {
                    markingProductId = row.productId
                    markingProductName = row.name
                    dialog.dismiss()
                    renderMarking()
                    ScanFeedback.focus(this@ReceivingV2Activity)
                }
            })
        }
    }

    /**
     * The picker index maps back into the codes of the summary captured when the dialog opened.
     * With no codes, no dialog appears.
     */
    private fun openCodeChooser() {
        val summary = marking ?: return
        val items = summary.codes.map { it.label }.toTypedArray()
        if (items.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle("Скан")
            .setItems(items) { _, which ->
                markingCodeKey = summary.codes[which].codeKey
                renderMarking()
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    /**
     * Asks for any file type. The same message appears when no product is chosen and when the
     * picker cannot start.
     */
    private fun openFileChooser() {
        if (markingProductId == 0) {
            markingMessage("Выберите товар и файл клиента", warn = true)
            return
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        runCatching { startActivityForResult(intent, REQUEST_MARKING_FILE) }
            .onFailure { markingMessage("Выберите товар и файл клиента", warn = true) }
    }

    /**
     * The bytes are fetched first, then the user picks a destination. pendingExport carries them
     * into onActivityResult.
     */
    private fun exportMarking() {
        val address = tenant ?: return
        val token = session.accessToken ?: return
        if (inFlight) return
        inFlight = true
        thread {
            val export = runCatching { markingClient.export(address, token, dealId) }.getOrNull()
            runOnUiThread {
                inFlight = false
                if (export == null || !export.ok) {
                    markingMessage((export?.message ?: "").ifBlank { ReceivingMarkingBoard.exportFailed(0) }, warn = true)
                    return@runOnUiThread
                }
                pendingExport = export
                val create = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    putExtra(Intent.EXTRA_TITLE, export.fileName)
                }
                // If the save picker cannot start, the held bytes are dropped at once.
                runCatching { startActivityForResult(create, REQUEST_MARKING_EXPORT) }
                    .onFailure {
                        pendingExport = null
                        markingMessage(ReceivingMarkingBoard.exportFailed(0), warn = true)
                    }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns here, so a pending export stays held until the next export or
        // resetMarking.
        if (resultCode != Activity.RESULT_OK) return
        val uri = data?.data ?: return
        // 4101: client file to upload, 4102: destination for the export
        when (requestCode) {
            REQUEST_MARKING_FILE -> uploadMarkingFile(uri)
            REQUEST_MARKING_EXPORT -> writeMarkingExport(uri)
        }
    }

    /**
     * The product id is taken at upload time. The file name is the last path segment after its
     * final slash, or empty.
     */
    private fun uploadMarkingFile(uri: Uri) {
        val address = tenant ?: return
        val token = session.accessToken ?: return
        val productId = markingProductId
        val name = uri.lastPathSegment?.substringAfterLast('/') ?: ""
        markingAction {
            // The file is read inside the worker lambda. A stream that cannot be opened returns a
            // failed result instead of calling the server.
            val content = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@markingAction MarkingResult(false, "Выберите товар и файл клиента")
            val action = markingClient.uploadExpected(address, token, dealId, productId, name, content)
            // On success the message is rebuilt from the imported and duplicate counts; a failure
            // passes through unchanged.
            if (action.ok) action.copy(message = ReceivingMarkingBoard.uploadDone(action.imported, action.duplicates)) else action
        }
    }

    /**
     * The held export is cleared before writing, so the same bytes are written at most once.
     */
    private fun writeMarkingExport(uri: Uri) {
        val export = pendingExport ?: return
        pendingExport = null
        var ok = false
        try {
            contentResolver.openOutputStream(uri)?.use { output ->
                output.write(export.bytes)
                // `ok` becomes true only after the write completes inside use; a null stream or a
                // thrown error leaves it false.
                ok = true
            }
        } catch (_: Throwable) {
            ok = false
        }
        markingMessage(
            if (ok) "Файл выгружен: коды этой приёмки, по одному в строке."
            else ReceivingMarkingBoard.exportFailed(0),
            warn = !ok,
        )
    }

    /**
     * Exactly one of the two buttons is highlighted, following `volume`.
     */
    private fun setVolumeButtons() {
        val pallet = findViewById<Button>(R.id.rv2_volume_pallet)
        val box = findViewById<Button>(R.id.rv2_volume_box)
        val isPallet = volume == ReceivingV2Board.Volume.PALLET
        pallet.background = getDrawable(if (isPallet) R.drawable.tds_primary else R.drawable.tds_button)
        box.background = getDrawable(if (isPallet) R.drawable.tds_button else R.drawable.tds_primary)
    }

    /**
     * The step row and the custom step row appear only in ONE mode, and the hint is rebuilt from
     * the current mode and step.
     */
    private fun setQtyButtons() {
        val one = findViewById<Button>(R.id.rv2_qty_one)
        val ask = findViewById<Button>(R.id.rv2_qty_ask)
        val isOne = qtyMode == ReceivingV2Board.QtyMode.ONE
        one.background = getDrawable(if (isOne) R.drawable.tds_primary else R.drawable.tds_button)
        ask.background = getDrawable(if (isOne) R.drawable.tds_button else R.drawable.tds_primary)
        findViewById<LinearLayout>(R.id.rv2_steps_row).visibility = if (isOne) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.rv2_items_hint)
            .text = ReceivingV2Board.itemHint(qtyMode, scanStep)
        showCustomStep()
    }

    private fun setQtyMode(next: ReceivingV2Board.QtyMode) {
        qtyMode = next
        setQtyButtons()
    }

    /**
     * A step outside SCAN_STEPS is ignored unless arbitraryScanStep is on, but the buttons still
     * redraw. For example, with the feature off, setStep(7) keeps the old step.
     */
    private fun setStep(next: Int) {
        if (next in ReceivingV2Board.SCAN_STEPS || arbitraryScanStep) scanStep = next
        setQtyButtons()
        listOf(
            R.id.rv2_step_1 to 1,
            R.id.rv2_step_5 to 5,
            R.id.rv2_step_10 to 10,
        ).forEach { (id, step) ->
            findViewById<Button>(id).background =
                getDrawable(if (step == scanStep) R.drawable.tds_primary else R.drawable.tds_button)
        }
        // For a custom step the field is highlighted, and its text is rewritten only when it
        // differs, so the operator's typing is not replaced by the same value.
        val custom = ReceivingV2Board.isCustomScanStep(scanStep)
        val field = findViewById<EditText>(R.id.rv2_step_custom)
        field.setBackgroundResource(if (custom) R.drawable.tds_primary else R.drawable.tds_button)
        if (custom && field.text.trim().toString() != scanStep.toString()) {
            field.setText(scanStep.toString())
        }
    }

    // Поле «свои штуки за скан». Показывается только вкладу с такой фичей.
    private fun configureCustomStep() {
        val field = findViewById<EditText>(R.id.rv2_step_custom)
        findViewById<TextView>(R.id.rv2_step_custom_label).text =
            "штук за скан"
        findViewById<Button>(R.id.rv2_step_custom_apply).text =
            "ОК"
        field.hint = "штук за скан"
        field.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        // The keyboard action and the OK button both go to applyCustomStep; returning true
        // consumes the editor action.
        field.setOnEditorActionListener { _, _, _ ->
            applyCustomStep()
            true
        }
        findViewById<Button>(R.id.rv2_step_custom_apply).setOnClickListener {
            applyCustomStep()
        }
        showCustomStep()
    }

    /**
     * Without the feature only a message is shown. Parsing and validation come from scanStepFrom,
     * and a valid step goes through setStep.
     */
    private fun applyCustomStep() {
        if (!arbitraryScanStep) {
            ScanFeedback.show(
                this,
                result,
                "Своё число штук за скан этому кабинету не подключено",
            )
            return
        }
        val field = findViewById<EditText>(R.id.rv2_step_custom)
        val parsed = ReceivingV2Board.scanStepFrom(field.text.toString())
        if (!parsed.ok) {
            ScanFeedback.show(this, result, parsed.error)
            return
        }
        setStep(parsed.step)
        ScanFeedback.show(
            this,
            result,
            ReceivingV2Board.scanStepLabel(parsed.step),
            success = true,
        )
        ScanFeedback.focus(this)
    }

    /**
     * Shown only when the feature is on and the quantity mode is ONE.
     */
    private fun showCustomStep() {
        findViewById<LinearLayout>(R.id.rv2_step_custom_row).visibility =
            if (arbitraryScanStep && qtyMode == ReceivingV2Board.QtyMode.ONE) View.VISIBLE else View.GONE
    }

    private fun loadCustomStepFeature(address: TenantAddress, signedToken: String) {
        thread {
            val allowed = runCatching {
                client.arbitraryScanStepEnabled(address, signedToken)
            }.getOrDefault(false)
            runOnUiThread {
                arbitraryScanStep = allowed
                // Без фичи свой шаг недопустим: возвращаемся к шагу 1.
                if (!allowed) scanStep = 1
                setStep(scanStep)
            }
        }
    }

    // Куда попадёт весь товар по сделке.
    private fun setStockTarget(target: String) {
        // Any value other than "fbs" is stored as "warehouse", and the two buttons and the hint
        // are redrawn to match.
        stockTarget = if (target == "fbs") "fbs"
            else "warehouse"
        val fbs = stockTarget == "fbs"
        findViewById<Button>(R.id.rv2_stock_warehouse).background =
            getDrawable(if (fbs) R.drawable.tds_button else R.drawable.tds_primary)
        findViewById<Button>(R.id.rv2_stock_fbs).background =
            getDrawable(if (fbs) R.drawable.tds_primary else R.drawable.tds_button)
        findViewById<TextView>(R.id.rv2_stock_hint).text =
            if (fbs) "Весь принятый товар сразу попадёт на склад ФБС и начнёт продаваться на маркетплейсе. Передумаете — вернёте его на основной склад на экране остатков."
            else "Товар просто ляжет на склад. Продавать его на маркетплейсе можно будет позже, с экрана остатков."
    }

    /**
     * Redraws the header from the current fields. The total sums totalQty across every known
     * container.
     */
    private fun renderHeader() {
        val active = workspace
        val phase = findViewById<TextView>(R.id.rv2_phase)
        val badge = ReceivingV2Board.badge(pane)
        phase.visibility = if (badge.isBlank()) View.GONE else View.VISIBLE
        phase.text = badge

        findViewById<TextView>(R.id.rv2_deal).text =
            if (dealId > 0) ReceivingV2Board.dealNumber(dealId) else ""
        findViewById<TextView>(R.id.rv2_title).text =
            active?.let { ReceivingV2Board.dealTitle(it.clientName) }
                ?: "Рабочее место приёмки"

        val items = containers.sumOf { it.totalQty }
        findViewById<TextView>(R.id.rv2_prog_items).text = ReceivingV2Board.progressItems(items)
        findViewById<TextView>(R.id.rv2_prog_pallets).text =
            ReceivingV2Board.progressPallets(containers.size)
        // While placing, the selected placement container is shown; otherwise the open container
        // is.
        findViewById<TextView>(R.id.rv2_prog_current).text =
            ReceivingV2Board.progressCurrent(
                if (placeBarcode.isBlank()) currentBarcode else placeBarcode,
            )
        ReceivingV2Cards.steps(this, findViewById(R.id.rv2_steps), pane)
        findViewById<TextView>(R.id.rv2_prompt).text = prompt()
        findViewById<TextView>(R.id.rv2_scan_hint).text = scanHint()
    }

    /**
     * Each pane has its own instruction; PLACE depends on whether a container is selected.
     */
    private fun prompt(): String = when (pane) {
        ReceivingV2Board.Pane.DEALS -> getString(R.string.receiving_v2_pick_deal)
        ReceivingV2Board.Pane.PALLET ->
            "Возьмите напечатанную STR, наклейте на короб / паллету и пикните ШК сканером (ТСД) или введите вручную."
        ReceivingV2Board.Pane.ITEMS -> ReceivingV2Board.itemHint(qtyMode, scanStep)
        ReceivingV2Board.Pane.RECON ->
            "Сейчас нужно: проверьте расхождения и обязательные даты, затем подтвердите завершение приёмки."
        ReceivingV2Board.Pane.PLACE ->
            if (placeBarcode.isBlank()) ReceivingV2Board.placeWaiting(bufferPallets.size)
            else "Сейчас нужно: пикните ШК ячейки сканером (ТСД), либо введите адрес вручную."
        ReceivingV2Board.Pane.DONE -> getString(R.string.receiving_v2_done_prompt)
    }

    /**
     * When marking owns the scanner, the hint follows raw-capture mode and ignores the pane.
     */
    private fun scanHint(): String {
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

    /**
     * Also refreshes the screen-awake flag, since pane and lock changes affect it.
     */
    private fun renderPanes() {
        updateScreenAwake()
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
        findViewById<View>(R.id.rv2_progress).isVisible = dealId > 0
        renderMarking()
        // The scan bar needs an open, unlocked deal, and either a pane that takes scans or marking
        // in scanning mode. For example, RECON with marking open in a working mode still shows it.
        val scanBarVisible =
            !locked &&
                dealId > 0 &&
                ((pane != ReceivingV2Board.Pane.DONE &&
                    pane != ReceivingV2Board.Pane.DEALS &&
                    pane != ReceivingV2Board.Pane.RECON) || markingScanning())
        findViewById<View>(R.id.buffer).isVisible = scanBarVisible
        findViewById<View>(R.id.accept).isVisible = scanBarVisible
        findViewById<View>(R.id.rv2_scan_hint).isVisible = scanBarVisible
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

    /**
     * The manual-mode warning appears only when the workspace reports manual mode.
     */
    private fun renderPallet() {
        findViewById<TextView>(R.id.rv2_str_where).text = ReceivingV2Board.strWhereToGet(false)
        findViewById<View>(R.id.rv2_mode_warn).isVisible = workspace?.manualMode == true
    }

    /**
     * The open container is looked up by barcode; if it is not found, the total shows 0 and the
     * empty card is shown.
     */
    private fun renderItems() {
        findViewById<TextView>(R.id.rv2_current_bc).text = ReceivingV2Board.currentContainer(currentBarcode)
        val total = containers.firstOrNull { it.barcode == currentBarcode }?.totalQty ?: 0
        findViewById<TextView>(R.id.rv2_current_qty).text = total.toString()
        val list = findViewById<LinearLayout>(R.id.rv2_items)
        list.removeAllViews()
        val items =
            containers.firstOrNull { it.barcode == currentBarcode }?.items
                ?: emptyList()
        if (items.isEmpty()) {
            list.addView(ReceivingV2Cards.emptyItems(this))
        } else {
            for (line in items) {
                // Each row's undo action calls undo for that item.
                list.addView(ReceivingV2Cards.itemRow(this, line, { undo(it) }))
            }
        }
    }

    /**
     * Picking a filter redraws only this section. An empty deal and a filter that hides every row
     * get different empty cards.
     */
    private fun renderRecon() {
        val counts = ReceivingV2Board.counts(reconRows)
        ReceivingV2Cards.filters(this, findViewById(R.id.rv2_filters), counts, reconFilter) {
            reconFilter = it
            renderRecon()
        }
        val wrap = findViewById<LinearLayout>(R.id.rv2_recon_rows)
        wrap.removeAllViews()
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

    /**
     * The selection list and the cell section are shown one at a time, depending on whether a
     * container is selected.
     */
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
        if (placeBarcode.isBlank()) {
            return
        }
        findViewById<TextView>(R.id.rv2_place_pallet_bc).text = placeBarcode
        // The first preferred suggestion leads; failing that, the first suggestion. The remaining
        // ones are listed below it, excluding the leader by id.
        val primary = suggestions.firstOrNull { it.preferred } ?: suggestions.firstOrNull()
        findViewById<TextView>(R.id.rv2_suggest_addr).text = primary?.label ?: ""
        findViewById<TextView>(R.id.rv2_suggest_hint).text =
            when {
                primary == null -> ""
                primary.preferred -> "Свободна, рядом другие короба / паллеты этого клиента"
                else -> "Свободна"
            }
        val others = suggestions.filter { it.id != primary?.id }
        findViewById<View>(R.id.rv2_suggest_others_label).isVisible = others.isNotEmpty()
        val othersContainer = findViewById<LinearLayout>(R.id.rv2_suggest_others)
        othersContainer.removeAllViews()
        for (s in others) {
            othersContainer.addView(
                ReceivingV2Cards.suggestionRow(this, s) { useSuggestion(it) },
            )
        }
    }

    /**
     * An unknown mode hides the header, the instruction and the toggle. Every call rebinds the
     * click listeners, so calling it again after a mode change is enough.
     */
    private fun bindPlacementMode() {
        val mode = workspace?.placementMode ?: ReceivingPlacementMode()
        val head = findViewById<TextView>(R.id.rv2_placement_mode)
        val instruction = findViewById<TextView>(R.id.rv2_placement_instruction)
        val toggle = findViewById<Button>(R.id.rv2_placement_instruction_toggle)
        if (!mode.known) {
            head.visibility = View.GONE
            instruction.visibility = View.GONE
            toggle.visibility = View.GONE
            return
        }
        head.visibility = View.VISIBLE
        head.text = listOf(
            ReceivingV2Board.placementModeLine(mode),
            if (mode.buffer)
                "Ячейка не спрашивается: пикните короб и товары — короб встанет в буферную зону."
            else
                "Принятое сразу едет в ячейку: её спросят у каждого короба."
        ).filter { it.isNotBlank() }.joinToString(" ")

        instruction.text =
            "стандартно всё упаковывается сначала в буферную зону — сканируете короб, сканируете " +
                "товар, короба становятся в буфер; хотите сразу в ячейку — приёмка должна быть " +
                "другая либо выберите режим приёмки в настройках"
        instruction.visibility = if (instructionHidden) View.GONE else View.VISIBLE
        toggle.visibility = View.VISIBLE
        toggle.text =
            if (instructionHidden) "Показать инструкцию приёмки" else "Скрыть инструкцию"
        // The toggle flips and stores the flag, then calls this method again to redraw with the
        // new state.
        toggle.setOnClickListener {
            // Видимость инструкции переключается и сохраняется в настройках.
            instructionHidden = !instructionHidden
            ReceivingInstructionPreference.write(this, instructionHidden)
            bindPlacementMode()
        }

        val switch = findViewById<Button>(R.id.rv2_placement_switch)
        switch.visibility = if (mode.switchable) View.VISIBLE else View.GONE
        switch.text = ReceivingV2Board.placementSwitchLabel(mode)
        switch.setOnClickListener { confirmPlacementSwitch(mode) }
    }

    // Смена режима приёмки — только с подтверждением.
    private fun confirmPlacementSwitch(mode: ReceivingPlacementMode) {
        AlertDialog.Builder(this)
            .setTitle("Переключить режим приёмки?")
            .setMessage(ReceivingV2Board.placementSwitchQuestion(mode))
            .setPositiveButton("Переключить") { _, _ -> performPlacementSwitch(mode) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // Запрос идёт в фоне; режим из ответа сервера сразу применяется к экрану.
    private fun performPlacementSwitch(mode: ReceivingPlacementMode) {
        // The request asks for the opposite of the mode shown. The new mode is built from both the
        // old mode and the answer, then applied to the local workspace.
        val targetTenant = tenant ?: return
        val token = session.accessToken ?: return
        // Целевой режим — противоположный текущему.
        val target = if (mode.buffer) "cell" else "buffer"
        thread {
            val updated = runCatching {
                client.switchPlacementMode(targetTenant, token, dealId, target)
            }.getOrNull()
            runOnUiThread {
                // No answer leaves the workspace and screen unchanged apart from the message.
                if (updated == null) {
                    ScanFeedback.show(this, result,
                        "Не удалось переключить режим приёмки. Проверьте связь и повторите.")
                    return@runOnUiThread
                }
                workspace = workspace?.copy(
                    placementMode = ReceivingV2Board.placementModeAfterSwitch(mode, updated))
                bindPlacementMode()
                renderPanes()
                ScanFeedback.show(this, result, ReceivingV2Board.placementSwitchedMessage(updated), true)
            }
        }
    }

    /**
     * False when there is no workspace or no placement mode.
     */
    private fun bufferMode(): Boolean = workspace?.placementMode?.buffer == true

    /**
     * Title, subtitle, color and button come from doneScreen over the current containers. The
     * button is hidden when its text is blank.
     */
    private fun renderDone() {
        val screen = ReceivingV2Board.doneScreen(containers)
        findViewById<TextView>(R.id.rv2_done_title).text = screen.title
        findViewById<TextView>(R.id.rv2_done_sub).text = screen.subtitle
        findViewById<TextView>(R.id.rv2_done_title).setTextColor(
            getColor(
                if (screen.kind == ReceivingV2Board.DoneKind.BUFFER) R.color.tds_warning
                else R.color.tds_success,
            ),
        )
        // В буферном режиме к итогу добавляется подсказка о размещении коробов.
        val lines = if (bufferMode())
            screen.lines + "Короба в буферной зоне: разложите их по ячейкам в разделе «Размещение»."
        else
            screen.lines
        ReceivingV2Cards.doneLines(this, findViewById(R.id.rv2_done_lines), lines)
        val cta = findViewById<Button>(R.id.rv2_done_cta)
        cta.visibility = if (screen.cta.isBlank()) View.GONE else View.VISIBLE
        cta.text = screen.cta
    }

    /**
     * Uses the workspace's client name and the summary's manual confirmation time, or blanks when
     * either is missing.
     */
    private fun renderLock(summary: ReceivingScanSummary?) {
        findViewById<TextView>(R.id.rv2_lock_client).text = workspace?.clientName ?: ""
        findViewById<TextView>(R.id.rv2_lock_when).text =
            ReceivingV2Board.manualLockWhen(summary?.manualConfirmedAt ?: "")
    }

    // Внутри поставки «назад» возвращает к списку, кроме экранов списка и готовности.
    override fun onBackPressed() {
        // From any working pane of an open deal, Back returns to the deal list instead of leaving
        // the screen.
        if (dealId > 0 && pane != ReceivingV2Board.Pane.DEALS && pane != ReceivingV2Board.Pane.DONE) {
            openList()
            return
        }
        super.onBackPressed()
    }
}
