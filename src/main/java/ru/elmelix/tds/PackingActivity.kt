/*
 * Runs one packing workstation: it opens or resumes a packing shift on the server, sends scans
 * through a saved scan cycle, prints labels on a chosen printer, and posts marking, print-result,
 * close, postpone and takeover requests. Each network call runs on a plain background thread
 * guarded by the shared busy flag. Its reply is applied on the UI thread only while ownScreen()
 * still holds. Successful replies go through applyResult into applyView, which stores the new
 * PackingView, persists the session id, records printed labels and closed orders, then calls
 * render and autoPrint. render rebuilds every card from view, label, queue, history rows and the
 * current print binding, so a state change only needs a call to it. The "packing_v2_shift"
 * preferences keep the station id, the per-owner session id and history cycle, and pending print
 * preparations.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import ru.elmelix.tds.core.PackingBoard
import ru.elmelix.tds.core.PackingClient
import ru.elmelix.tds.core.PackingHistoryRecord
import ru.elmelix.tds.core.PackingHistoryScope
import ru.elmelix.tds.core.PackingLabel
import ru.elmelix.tds.core.PackingLastLabel
import ru.elmelix.tds.core.PackingPacked
import ru.elmelix.tds.core.PackingPostpone
import ru.elmelix.tds.core.PackingPostponeRequest
import ru.elmelix.tds.core.PackingPrintBinding
import ru.elmelix.tds.core.PackingPrintDispatch
import ru.elmelix.tds.core.PackingPrintPreparation
import ru.elmelix.tds.core.PackingPrinter
import ru.elmelix.tds.core.PackingQueue
import ru.elmelix.tds.core.PackingReprintDispatch
import ru.elmelix.tds.core.PackingResult
import ru.elmelix.tds.core.PackingScanCycle
import ru.elmelix.tds.core.PackingView
import ru.elmelix.tds.core.PhotoScanKeyBridge
import ru.elmelix.tds.core.PhotoScanKeyHost
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.TenantAddress

/**
 * Рабочее место упаковки: смена, скан товара, марка ЧЗ, печать этикетки через принтер
 * кабинета, подтверждение, скан этикетки заказа, отложить, забрать заказ, история.
 */
class PackingActivity : TdsActivity(), PhotoScanKeyHost {
    /**
     * Created on first use; the same instance serves the session calls here and is also handed to
     * the reprint dispatch and the postpone flow.
     */
    val client: PackingClient by lazy { PackingClientFactory() }
    private val printerClient by lazy { PackingPrinterClientFactory() }
    /**
     * currentBinding and rememberLabel read the binding this dispatch saved for an owner, session
     * and print intent; print() creates or updates it through attempt.
     */
    private val printDispatch by lazy { PackingPrintDispatch(printerClient, PrefsPackingPrintStore(this)) }
    private val reprintStore by lazy { PrefsPackingReprintStore(this) }
    /**
     * reprintStore is shared: rememberLabel writes the last printed label into it, and the printer
     * panel and repeatPrint read it directly to decide which repeat button to offer.
     */
    private val reprint by lazy { PackingReprintDispatch(printerClient, reprintStore, client) }
    /**
     * askPostpone reads this store directly to find a request saved earlier, before postpone sends
     * anything.
     */
    private val postponeStore by lazy { PrefsPackingPostponeStore(this, PackingPostponeStoreOwner(this)::invoke) }
    private val postpone by lazy { PackingPostpone(client, postponeStore) }
    /**
     * Loaded in onCreate for currentHistoryScope() and appended to in applyView when a view
     * reaches CLOSED.
     */
    private val history by lazy { PrefsPackingHistoryStore(this, PackingHistoryScopeProvider(this)) }
    /**
     * Holds at most the pending scan per owner as far as this screen uses it: onScan captures into
     * it, resumeScan sends it, and pendingScan checks for it.
     */
    private val cycle by lazy { PackingScanCycle(PrefsPackingScanStore(this), PackingUuidSupplier::invoke) }
    /**
     * Keeps the chosen printer id per owner; loadPrinters reads it back and choosePrinter writes
     * it.
     */
    private val printerSelection by lazy { PrefsSharedPrinterSelection(this, PackingCurrentPrintOwner(this)::invoke) }
    /**
     * Keys used here are "station", "session.<owner>", "history.<owner>" and the keys of print
     * preparations; every write uses commit(), so the value is on disk before the next step runs.
     */
    private val shiftPrefs by lazy { getSharedPreferences("packing_v2_shift", Context.MODE_PRIVATE) }

    /** Владелец печати, с которым открыт экран; смена аккаунта закрывает экран. */
    lateinit var printOwner: String

    /** Рабочее место этого прибора. */
    var stationId: String = ""
        /**
         * Assigned only in onCreate, from the stored "station" value or from a new device tag that
         * is stored at once, so it stays the same across screen openings.
         */
        private set

    /** Текущая смена упаковки на сервере. */
    var sessionId: String = ""
        /**
         * Loaded in onCreate from "session.<owner>" and afterwards changed only through
         * saveSession; blank means no shift yet, which refresh and heartbeat treat as nothing to
         * do.
         */
        private set

    /** Закрытые на этом рабочем месте заказы образуют одну историю; она переживает повторное открытие экрана. */
    private val historyCycle by lazy {
        // Lazy, so the first access must come after printOwner is set, or the lateinit read
        // throws; a missing id is generated and committed so the next opening finds the same
        // history.
        shiftPrefs.getString("history.$printOwner", null) ?: PackingScanCycleIdSupplier().also {
            shiftPrefs.edit().putString("history.$printOwner", it).commit()
        }
    }

    private lateinit var session: Session
    private lateinit var scan: EditText
    private lateinit var result: TextView
    /**
     * Created in onCreate after the login checks and destroyed in onDestroy; null before that, so
     * the text watcher and submit use safe calls.
     */
    private var detector: ScanBurstDetector? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every HEARTBEAT_MS until removed; onResume removes any earlier post before
     * adding one, so only one chain runs at a time.
     */
    private val heartbeatTick = object : Runnable {
        override fun run() {
            heartbeat()
            handler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    /**
     * Last view applied; null until the first shift reply succeeds, and render shows "Открываем
     * смену…" until then.
     */
    private var view: PackingView? = null
    /**
     * Cleared by applyView when the session id changes, so a label of the previous order is not
     * shown for the next one.
     */
    private var label: PackingLabel? = null
    /**
     * Filled by loadQueue after a product scan and cleared when a fresh shift is opened.
     */
    private var queue: PackingQueue? = null
    private var historyRows: List<PackingHistoryRecord> = emptyList()
    private var printers: List<PackingPrinter> = emptyList()
    /**
     * Restored by loadPrinters only when the saved id is still in printers; null sends print() to
     * the printer panel unless a binding already exists.
     */
    private var selectedPrinter: PackingPrinter? = null
    private var settingsError = ""
    private var panelExpanded = false
    /**
     * Allows one operation at a time: set on the UI thread before a background thread starts and
     * cleared first when its reply returns; most actions return early while it is set.
     */
    private var busy = false
    /**
     * Key "<sessionId>/<version>/<stateRaw>" of the last view autoPrint acted on, so each board
     * version is printed automatically at most once.
     */
    private var lastAutoPrint = ""
    /**
     * Counts only orders that history reports as newly added while this screen instance lives; it
     * is not persisted.
     */
    private var packedCount = 0
    /**
     * Counts marks captured by scans sent from this screen instance; not persisted.
     */
    private var marksCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_packing)
        session = Session(this)
        scan = findViewById(R.id.buffer)
        result = findViewById(R.id.result)
        // Without an owner, a parsable tenant or a token the screen finishes before printOwner is
        // set; onResume and renderPrinterPanel check isInitialized for that reason.
        val owner = currentPrintOwner()
        if (owner.isBlank() || tenant() == null || session.accessToken == null) {
            ScanFeedback.show(this, result, PackingBoard.NOT_LOGGED_IN)
            finish()
            return
        }
        printOwner = owner
        // The station id is shared by every owner on this device, unlike the session id, which is
        // read per owner.
        stationId = shiftPrefs.getString("station", null) ?: PackingDeviceTagSupplier().also {
            shiftPrefs.edit().putString("station", it).commit()
        }
        sessionId = shiftPrefs.getString("session.$owner", null).orEmpty()

        // The detector's callback argument is ignored: submit reads the field itself;
        // runOnUiThread keeps submit on the UI thread whichever thread the detector calls from.
        detector = ScanBurstDetector(HandlerScheduler()) { _ -> runOnUiThread { submit() } }
        scan.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit passes the whole field text, so the detector sees the growing scan,
                // not single characters.
                detector?.onInput(s?.toString().orEmpty())
            }
        })
        findViewById<Button>(R.id.accept).setOnClickListener { submit() }
        findViewById<Button>(R.id.packing_mark_open).setOnClickListener { requestMark() }
        findViewById<Button>(R.id.packing_mark_skip).setOnClickListener { skipMark() }
        findViewById<Button>(R.id.packing_mark_skip_inline).setOnClickListener { skipMark() }
        findViewById<Button>(R.id.packing_print_done).setOnClickListener { printed(true) }
        findViewById<Button>(R.id.packing_print_failed).setOnClickListener { printed(false) }
        // A tap on the status checks the job already sent for this label again.
        findViewById<TextView>(R.id.packing_print_status).setOnClickListener { if (currentBinding() != null) print() }
        findViewById<Button>(R.id.packing_close_no_label).setOnClickListener { closeWithoutLabel() }
        findViewById<Button>(R.id.packing_abort).setOnClickListener { askPostpone() }
        findViewById<Button>(R.id.packing_handover_take).setOnClickListener { takeover() }
        // true skips the stored session id, so a new shift is created instead of reopening the
        // closed or aborted one.
        findViewById<Button>(R.id.packing_packed_again).setOnClickListener { openShift(true) }
        findViewById<Button>(R.id.packing_details_open).setOnClickListener {
            panelExpanded = !panelExpanded
            render()
        }
        findViewById<TextView>(R.id.packing_abort_hint).text = PackingBoard.ABORT_HINT
        // Needs printOwner and stationId already set, since the scope reads both and historyCycle
        // depends on printOwner.
        historyRows = history.load(currentHistoryScope())

        // Renders before any reply so the prompt and panels show their empty state while the shift
        // and printers load.
        render()
        loadPrinters()
        // A scan saved before the screen was left is resumed in onResume instead.
        if (pendingScan() == null) openShift(false)
    }

    /**
     * The owner check runs on every return to the screen: a login switched elsewhere closes it
     * instead of showing another owner's order.
     */
    override fun onResume() {
        super.onResume()
        if (!::printOwner.isInitialized) return
        if (currentPrintOwner() != printOwner) {
            finish()
            return
        }
        // A scan saved before the app was left is sent again here; while busy it waits for the
        // next submit or resume.
        if (!busy && pendingScan() != null) resumeScan()
        handler.removeCallbacks(heartbeatTick)
        handler.postDelayed(heartbeatTick, HEARTBEAT_MS)
    }

    /**
     * Stops the heartbeat while the screen is hidden; onResume restarts it.
     */
    override fun onPause() {
        handler.removeCallbacks(heartbeatTick)
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacks(heartbeatTick)
        detector?.destroy()
        super.onDestroy()
    }

    /** A scan made while the order photo is zoomed goes to the scan field. */
    override fun consumePhotoScanKey(key: PhotoScanKeyBridge.Key): Boolean = key.typeInto(scan, findViewById(R.id.accept))

    /** Владелец по текущему входу (кабинет и сотрудник); пустая строка — входа нет. */
    fun currentPrintOwner(): String = PrefsSourceSwitchPending.owner(this).orEmpty()

    /**
     * Uses the owner of the current login rather than printOwner; the two match while ownScreen()
     * holds.
     */
    fun currentHistoryScope(): PackingHistoryScope =
        PackingHistoryScope(currentPrintOwner(), stationId, historyCycle)

    /**
     * Each call makes a new operation id from a fresh UUID; print preparation stores its id
     * instead of calling this again, so a retry sends the same one.
     */
    fun newKey(prefix: String): String = PackingBoard.operationId(prefix, PackingUuidSupplier())

    /** Откладывание продолжается, только пока экран принадлежит тому же входу, кабинету и смене. */
    fun runPostponeAdmitted(owner: String, address: TenantAddress, sid: String, request: PackingPostponeRequest): Boolean =
        ownScreen() && owner == printOwner && tenant()?.baseUrl == address.baseUrl &&
            sessionId == sid && request.sessionId == sid

    /**
     * Null when no base URL is stored or it cannot be parsed; every network method returns early
     * on null.
     */
    private fun tenant(): TenantAddress? = session.baseUrl?.let { runCatching { TenantAddress.parse(it) }.getOrNull() }

    /**
     * False after destroy, before printOwner is set, or after the login changed; background
     * replies check it before touching views.
     */
    private fun ownScreen(): Boolean =
        !isDestroyed && ::printOwner.isInitialized && currentPrintOwner() == printOwner

    /** A saved scan that cannot be read counts as none; capture and resume then report it. */
    private fun pendingScan() = runCatching { cycle.pending(printOwner) }.getOrNull()

    /**
     * Committed synchronously so the id survives a crash right after the shift changes.
     */
    private fun saveSession(id: String) {
        sessionId = id
        shiftPrefs.edit().putString("session.$printOwner", id).commit()
    }

    // --- Смена ---

    private fun openShift(fresh: Boolean) {
        // With fresh false the stored session is asked for first and reused unless the check below
        // replaces it; with fresh true a new session is created directly. Example: stored "s1" and
        // a reply with networkError keeps that failed reply, which applyResult shows as a pending
        // failure instead of opening a second shift.
        val t = tenant() ?: return
        val token = session.accessToken ?: return
        if (busy || !ownScreen()) return
        busy = true
        val stored = if (fresh) "" else sessionId
        ScanFeedback.show(this, result, "Открываем смену…", warning = true, vibrate = false)
        render()
        Thread {
            val existing = if (stored.isNotBlank()) safe { client.session(t, token, stored) } else null
            // A stopped or unknown shift is replaced with a new one; a lost connection is not.
            val answer = if (existing == null ||
                (!existing.networkError && (!existing.ok || existing.view?.state == PackingBoard.State.ABORTED))
            ) safe { PackingResumeCreateSessionStep(this, t, token)(PackingUuidSupplier()) } else existing
            // Any reply, success or failure, goes through applyResult; the success prompt comes
            // from the returned state, or AWAIT_PRODUCT when the reply has no view.
            runOnUiThread {
                busy = false
                if (!ownScreen()) return@runOnUiThread
                if (fresh) queue = null
                applyResult(answer, PackingBoard.prompt(answer.view?.state ?: PackingBoard.State.AWAIT_PRODUCT))
            }
        }.start()
    }

    /**
     * Silent re-read of a session: only an ok reply with a view is applied, otherwise the screen
     * is just re-rendered. resumeScan passes the session the scan belonged to.
     */
    private fun refresh(id: String = sessionId) {
        val t = tenant() ?: return
        val token = session.accessToken ?: return
        if (busy || id.isBlank() || !ownScreen()) return
        busy = true
        Thread {
            val r = safe { client.session(t, token, id) }
            runOnUiThread {
                busy = false
                if (!ownScreen()) return@runOnUiThread
                r.view?.takeIf { r.ok }?.let { applyView(it) } ?: render()
            }
        }.start()
    }

    /**
     * Skipped while busy, without a session or on a terminal view, so it never overlaps another
     * operation.
     */
    private fun heartbeat() {
        val t = tenant() ?: return
        val token = session.accessToken ?: return
        val id = sessionId
        if (busy || id.isBlank() || view?.terminal == true || !ownScreen()) return
        Thread {
            val r = safe { client.heartbeat(t, token, id, mapOf("stationId" to stationId)) }
            runOnUiThread {
                // The reply is dropped if another operation started meanwhile or the shift
                // changed, since it may describe an older state.
                if (!ownScreen() || busy || id != sessionId) return@runOnUiThread
                val next = r.view?.takeIf { r.ok && it.sessionId == id } ?: return@runOnUiThread
                // Equal versions are applied too; a lower version is ignored. Example: shown
                // version 7, heartbeat returns 6, nothing changes; it returns 7 or 8, the view is
                // applied. A saved scan blocks it so the board does not move under the scan being
                // sent.
                if (next.version >= (view?.version ?: 0) && pendingScan() == null) applyView(next)
            }
        }.start()
    }

    // --- Скан ---

    private fun submit() {
        // The field and detector are reset before anything else, so the next burst starts from an
        // empty field even if this scan is refused.
        val code = scan.scannedCode()
        scan.text.clear()
        detector?.reset()
        // An empty submit doubles as "send the saved scan again" when one is pending.
        if (code.isEmpty()) {
            if (pendingScan() != null) resumeScan()
            else ScanFeedback.show(this, result, getString(R.string.packing_needs_code), warning = true)
            return
        }
        onScan(code)
    }

    /**
     * Checks run in order: screen ownership, busy, a saved scan, an open shift, whether the state
     * takes scans, and a sent print job; each failing check warns and sends nothing.
     */
    private fun onScan(code: String) {
        if (!ownScreen()) return
        if (busy) {
            ScanFeedback.show(this, result, "Предыдущая операция ещё идёт — скан не отправлен, повторите его", warning = true)
            return
        }
        val owner = printOwner
        // The saved scan takes priority; the new code is not kept, so the operator must repeat it
        // after the saved one is sent.
        if (pendingScan() != null) {
            ScanFeedback.show(this, result, "Сначала досылаем сохранённый скан — новый скан повторите после него", warning = true)
            resumeScan()
            return
        }
        val current = view ?: run {
            ScanFeedback.show(this, result, "Смена ещё не открыта", warning = true)
            openShift(false)
            return
        }
        val target = PackingBoard.scanTarget(current.state)
        if (target == PackingBoard.ScanTarget.IGNORED) {
            ScanFeedback.show(this, result, PackingBoard.scanIgnoredHint(current.state), warning = true)
            return
        }
        // In AWAIT_PRINT_RESULT a scan carries the job id of the current binding; without a sent
        // job it is refused and the printer panel is opened.
        val jobId = if (current.state == PackingBoard.State.AWAIT_PRINT_RESULT) currentBinding()?.jobId.orEmpty() else ""
        if (current.state == PackingBoard.State.AWAIT_PRINT_RESULT && jobId.isBlank()) {
            ScanFeedback.show(this, result, "Этикетка ещё не отправлена на принтер — выберите принтер", warning = true)
            panelExpanded = true
            render()
            return
        }
        // The scan is saved before sending, so a lost reply or a closed app leaves it to
        // resumeScan; if saving fails nothing is sent.
        runCatching { cycle.capture(owner, current, code, jobId) }.onFailure {
            ScanFeedback.show(this, result, it.message ?: "Скан не сохранён")
            return
        }
        // The product queue is fetched alongside the scan; loadQueue does not set busy, so it does
        // not block resumeScan.
        if (target == PackingBoard.ScanTarget.PRODUCT) loadQueue(code)
        resumeScan()
    }

    private fun resumeScan() {
        val t = tenant() ?: return
        val token = session.accessToken ?: return
        if (busy || !ownScreen()) return
        val owner = printOwner
        // The kind is read before the thread starts because the saved scan is expected to be
        // consumed by resume.
        val kind = pendingScan()?.kind ?: return
        busy = true
        ScanFeedback.show(this, result, "Отправляем скан…", warning = true, vibrate = false)
        render()
        Thread {
            // The five step functions let the cycle validate, create a session, print, scan and
            // re-read the session; an exception is shown as a pending message, leaving the scan
            // saved for another try.
            val progress = runCatching {
                cycle.resume(
                    owner,
                    PackingResumeValidateStep(this, t, token)::invoke,
                    PackingResumeCreateSessionStep(this, t, token)::invoke,
                    PackingResumePrintStep(this, t, token)::invoke,
                    PackingResumeScanStep(this, t, token)::invoke,
                    PackingResumeSessionStep(this, t, token)::invoke,
                )
            }
            runOnUiThread {
                busy = false
                if (!ownScreen()) return@runOnUiThread
                val p = progress.getOrElse {
                    ScanFeedback.show(this, result, it.message ?: "Скан не отправлен", pending = true)
                    render()
                    return@runOnUiThread
                }
                val r = p.result
                if (r.ok) {
                    // A mark is counted only when a scan of this screen captured it.
                    if (kind == "marking" && r.view?.marking?.captured == true) marksCount++
                    applyResult(r, PackingBoard.prompt(r.view?.state ?: PackingBoard.State.UNKNOWN))
                    return@runOnUiThread
                }
                // A refused scan fills the refusal card with the server's reason, note and advice.
                bindRefusal(r)
                ScanFeedback.show(
                    this, result,
                    if (p.pending) "Скан сохранён: ${r.message}" else r.message.ifBlank { "Скан не принят" },
                    pending = p.pending,
                )
                render()
                // Example: a refusal that is not pending means the scan is finished with, so the
                // session is re-read; "scan_completed_elsewhere" is re-read even when pending. The
                // session id comes from the progress, falling back to the current one.
                if (r.code == "scan_completed_elsewhere" || !p.pending) refresh(p.sessionId.ifBlank { sessionId })
            }
        }.start()
    }

    /**
     * Failures are ignored and the previous queue stays; a reply arriving after the login changed
     * is dropped.
     */
    private fun loadQueue(code: String) {
        val t = tenant() ?: return
        val token = session.accessToken ?: return
        Thread {
            val next = runCatching { client.productQueue(t, token, code) }.getOrNull() ?: return@Thread
            runOnUiThread {
                if (!ownScreen()) return@runOnUiThread
                queue = next
                render()
            }
        }.start()
    }

    // --- Марка ---

    private fun requestMark() {
        // The current version goes into the body as the expected version, so a board that moved
        // meanwhile gets a version conflict, and handleFailure then refreshes.
        val current = view ?: return
        mutate("Отсканируйте DataMatrix") { t, token ->
            client.requestMarking(t, token, sessionId, PackingBoard.mutationBody(newKey("mark-intent"), current.version))
        }
    }

    /**
     * An optional mark is skipped at once without a reason; a required one needs a reason of at
     * least one character for the log.
     */
    private fun skipMark() {
        val current = view ?: return
        if (!current.marking.required) {
            mutate("Марка пропущена — печатаем этикетку") { t, token -> PackingSkipMarkStep(this, current, false, "")(t, token) }
            return
        }
        askReason("Продолжить без ЧЗ", "Почему марки нет? Причина попадёт в журнал.", 1) { why ->
            mutate("Продолжаем без ЧЗ") { t, token -> PackingSkipMarkStep(this, current, true, why)(t, token) }
        }
    }

    // --- Печать ---

    private fun currentBinding(): PackingPrintBinding? {
        // Null without a view, without an active print intent, or when the store cannot be read.
        val current = view ?: return null
        val intent = current.print.activeIntentId.takeIf { it.isNotBlank() } ?: return null
        return runCatching { printDispatch.existing(printOwner, current.sessionId, intent) }.getOrNull()
    }

    private fun loadPrinters() {
        val t = tenant() ?: return
        val token = session.accessToken ?: return
        // The error is cleared before the request so the panel does not show an old one while
        // loading.
        settingsError = ""
        Thread {
            val settings = runCatching { printerClient.settings(t, token) }.getOrNull()
            runOnUiThread {
                if (!ownScreen()) return@runOnUiThread
                printers = settings?.printers.orEmpty()
                settingsError = settings?.error ?: "Нет ответа сервера"
                // The saved choice is kept only if that printer is still listed; otherwise the
                // panel opens so the operator can pick one.
                val chosen = printerSelection.read(printOwner)
                selectedPrinter = printers.firstOrNull { it.printerId == chosen }
                if (selectedPrinter == null) panelExpanded = true
                render()
                // Runs after loading because a label may be waiting for a printer that was unknown
                // until now.
                autoPrint()
            }
        }.start()
    }

    /**
     * The choice is stored per owner before printing, so the next screen opening restores it.
     */
    private fun choosePrinter(printer: PackingPrinter) {
        if (busy || !ownScreen()) return
        printerSelection.select(printOwner, printer.printerId)
        selectedPrinter = printer
        panelExpanded = false
        render()
        // An explicit choice prints the label that is waiting, also after a failed attempt.
        val state = view?.state
        if (state == PackingBoard.State.AWAIT_PRINT || state == PackingBoard.State.AWAIT_PRINT_RESULT) print()
    }

    /**
     * Prints without a tap only when a printer is chosen, the view is not terminal and this board
     * version has not been handled yet.
     */
    private fun autoPrint() {
        val current = view ?: return
        if (busy || selectedPrinter == null || current.terminal) return
        val key = "${current.sessionId}/${current.version}/${current.stateRaw}"
        // AWAIT_PRINT is due only with no last error, so a failed attempt waits for the operator;
        // AWAIT_PRINT_RESULT is due only when an intent exists but no job was bound to it here.
        val due = when (current.state) {
            PackingBoard.State.AWAIT_PRINT -> current.print.lastErrorMessage.isBlank()
            PackingBoard.State.AWAIT_PRINT_RESULT -> current.print.activeIntentId.isNotBlank() && currentBinding() == null
            else -> false
        }
        // Example: session s1 at version 5 gives key "s1/5/<stateRaw>"; a second call for the same
        // view stops here.
        if (!due || key == lastAutoPrint) return
        lastAutoPrint = key
        print()
    }

    /**
     * Two stages on one thread: in AWAIT_PRINT a print intent is created on the server; then, for
     * AWAIT_PRINT_RESULT with an intent, the job is sent to the printer and followed.
     */
    private fun print() {
        val t = tenant() ?: return
        val token = session.accessToken ?: return
        val current = view ?: return
        if (busy || !ownScreen()) return
        // Only the two print states print; other states return without feedback.
        if (current.state != PackingBoard.State.AWAIT_PRINT && current.state != PackingBoard.State.AWAIT_PRINT_RESULT) return
        val selected = selectedPrinter
        // With a binding already saved the job can be checked again even if no printer is chosen
        // now.
        if (selected == null && currentBinding() == null) {
            ScanFeedback.show(this, result, "Выберите принтер — этикетку печатать некуда", warning = true)
            panelExpanded = true
            render()
            return
        }
        // Owner and session are captured here so the background thread works with the values of
        // the moment the print started.
        val owner = printOwner
        val sid = sessionId
        busy = true
        ScanFeedback.show(this, result, "Печатаем этикетку…", warning = true, vibrate = false)
        render()
        Thread {
            var next = current
            var failure: PackingResult? = null
            var printLabel: PackingLabel? = null
            if (next.state == PackingBoard.State.AWAIT_PRINT) {
                // Saved before the call, so a retry after a lost reply repeats the same operation.
                val prepared = runCatching { preparePrint(owner, next) }.getOrNull()
                // A preparation that could not be saved becomes a failed result, so no intent is
                // created without a stored operation id.
                val r = if (prepared == null) PackingResult(ok = false, message = "Печать не подготовлена") else safe {
                    client.printIntent(t, token, sid, prepared.body(), prepared.reprintReason)
                }
                // The intent reply moves the board on; the preparation is removed only after
                // success, so a failed call is repeated with the same id.
                if (r.ok && r.view != null) {
                    next = r.view
                    printLabel = r.label
                    prepared?.let { retirePrint(it.key) }
                } else failure = r
            }
            var binding: PackingPrintBinding? = null
            var error = ""
            val intent = next.print.activeIntentId
            // Skipped after a failed intent, or when the returned view did not reach
            // AWAIT_PRINT_RESULT.
            if (failure == null && next.state == PackingBoard.State.AWAIT_PRINT_RESULT && intent.isNotBlank()) {
                runCatching {
                    var b = printDispatch.attempt(t, token, owner, sid, intent, selected)
                    var polls = 0
                    // The job is followed for a short while; the operator can check it again later.
                    while (b.pending && b.jobId.isNotBlank() && polls < JOB_POLLS) {
                        // With JOB_POLLS 8 and JOB_POLL_MS 1000 a pending job is re-asked at most
                        // eight times about a second apart; it may still be pending afterwards.
                        Thread.sleep(JOB_POLL_MS)
                        b = printDispatch.attempt(t, token, owner, sid, intent, selected)
                        polls++
                    }
                    binding = b
                }.onFailure { error = it.message ?: "Задание печати не отправлено" }
            }
            runOnUiThread {
                busy = false
                if (!ownScreen()) return@runOnUiThread
                printLabel?.let { label = it }
                val refused = failure
                if (refused != null) {
                    handleFailure(refused)
                    return@runOnUiThread
                }
                // Clears any earlier refusal once this print did not fail.
                bindRefusal(PackingResult(ok = true))
                // Identity comparison: a different object means a new intent was created.
                // lastAutoPrint is set to its key first, so the autoPrint in applyView does not
                // print the same version again.
                if (next !== current) {
                    lastAutoPrint = "${next.sessionId}/${next.version}/${next.stateRaw}"
                    applyView(next)
                } else render()
                val b = binding
                // Error text wins, then the job note, where "spooled" counts as success; without
                // either the board's print status line is shown.
                when {
                    error.isNotBlank() -> ScanFeedback.show(this, result, error)
                    b != null -> ScanFeedback.show(
                        this, result, b.note(),
                        success = b.state == "spooled", warning = b.pending || b.state == "spooled",
                    )
                    else -> ScanFeedback.show(this, result, PackingBoard.printStatusLine(next), warning = true, vibrate = false)
                }
            }
        }.start()
    }

    /** The saved preparation of this session's order for [owner], or a new one saved now. */
    private fun preparePrint(owner: String, current: PackingView): PackingPrintPreparation {
        // The fresh preparation has a new operation id and the current version as expected
        // version; a view without an order uses order id 0.
        val fresh = PackingPrintPreparation(owner, current.sessionId, current.order?.id ?: 0, newKey("print"), current.version, null)
        // A saved preparation that matches owner, session and order wins, keeping its original
        // operation id and expected version.
        savedPrint(fresh)?.takeIf { it.matches(owner, fresh.sessionId, fresh.orderId) }?.let { return it }
        val value = JSONObject().put("owner", owner).put("sessionId", fresh.sessionId).put("orderId", fresh.orderId)
            .put("operationId", fresh.operationId).put("expectedVersion", fresh.expectedVersion)
        // A failed commit throws, which print() turns into "Печать не подготовлена" rather than
        // sending an id that is not on disk.
        check(shiftPrefs.edit().putString(fresh.key, value.toString()).commit()) { "Печать не подготовлена" }
        return fresh
    }

    /** The preparation saved under [probe]'s key (session and order), whoever saved it. */
    private fun savedPrint(probe: PackingPrintPreparation): PackingPrintPreparation? = shiftPrefs.getString(probe.key, null)?.let {
        // Unreadable JSON or a missing field gives null, as if nothing were saved.
        runCatching {
            val json = JSONObject(it)
            PackingPrintPreparation(
                json.getString("owner"), json.getString("sessionId"), json.getInt("orderId"),
                json.getString("operationId"), json.getInt("expectedVersion"), null,
            )
        }.getOrNull()
    }

    /**
     * Committed at once so a removed preparation is not reused after a restart.
     */
    private fun retirePrint(key: String) {
        shiftPrefs.edit().remove(key).commit()
    }

    private fun printed(done: Boolean) {
        val current = view ?: return
        // Needs a binding; without a job sent from here neither answer can be reported.
        val binding = currentBinding() ?: return
        // Paper is confirmed or reported missing only for a job the print service accepted.
        if (if (done) !binding.canConfirmPaper else !binding.canReportNotPrinted) return
        // The job id and a fresh operation key go with the result; the current version is the
        // expected one.
        mutate(if (done) "Этикетка напечатана — отсканируйте её QR" else "Отмечено: не напечаталась") { t, token ->
            client.printResult(
                t, token, sessionId, binding.intentId,
                PackingBoard.mutationBody(newKey(if (done) "print-ok" else "print-failed"), current.version),
                if (done) "succeeded" else "failed",
                printerJobId = binding.jobId,
            )
        }
    }

    /**
     * Keeps the last successful label for the repeat button, using the latest "succeeded" intent
     * and the printer of its saved binding; without an order, intent or binding nothing changes.
     */
    private fun rememberLabel(current: PackingView) {
        val orderId = current.order?.id ?: return
        val intent = current.print.intents.lastOrNull { it.status == "succeeded" }?.intentId ?: return
        val binding = runCatching { printDispatch.existing(printOwner, current.sessionId, intent) }.getOrNull() ?: return
        val last = PackingLastLabel(printOwner, current.sessionId, intent, orderId, binding.printerId)
        // Writes only when the stored last label differs; store errors are ignored, so a failure
        // here does not block applyView.
        if (runCatching { reprintStore.last(printOwner) }.getOrNull() != last) {
            runCatching { reprintStore.remember(last) }
        }
    }

    private fun repeatPrint() {
        if (busy || !ownScreen()) return
        val owner = printOwner
        // A store that cannot be read is reported, and no repeat is started.
        val saved = runCatching { reprintStore.load(owner) }.getOrElse {
            ScanFeedback.show(this, result, "Сохранённая повторная печать недоступна")
            return
        }
        // A saved repeat still pending is checked again as it is, without asking for a new reason.
        if (saved?.pending == true) {
            runRepeat(null, null)
            return
        }
        val last = runCatching { reprintStore.last(owner) }.getOrNull() ?: return
        // A new repeat needs a reason of at least five characters.
        askReason(PackingBoard.PRINT_AGAIN, "Почему нужна повторная этикетка? (от 5 символов)", 5) { why ->
            runRepeat(last, why)
        }
    }

    /**
     * With last and reason a new repeat is prepared first; with both null only the saved one is
     * attempted.
     */
    private fun runRepeat(last: PackingLastLabel?, reason: String?) {
        val t = tenant() ?: return
        val token = session.accessToken ?: return
        if (busy) return
        val owner = printOwner
        busy = true
        ScanFeedback.show(this, result, "Повторная печать…", warning = true, vibrate = false)
        render()
        Thread {
            val outcome = runCatching {
                if (last != null && reason != null) reprint.prepare(owner, last, newKey("reprint"), reason)
                reprint.attempt(t, token, owner)
            }
            runOnUiThread {
                busy = false
                if (!ownScreen()) return@runOnUiThread
                outcome.onSuccess {
                    // The outcome is shown in the same wording as a binding note, built from the
                    // repeated label and job.
                    val note = PackingPrintBinding(
                        owner, it.label.sessionId, it.label.intentId, it.label.printerId,
                        it.jobId, it.state, it.message,
                    ).note()
                    ScanFeedback.show(this, result, note, success = it.state == "spooled", warning = it.pending)
                }.onFailure {
                    ScanFeedback.show(this, result, it.message ?: "Повторная печать не отправлена")
                }
                render()
            }
        }.start()
    }

    /**
     * The view version is the one at dialog opening; the session id is read when the operator
     * confirms.
     */
    private fun closeWithoutLabel() {
        val current = view ?: return
        AlertDialog.Builder(this)
            .setTitle(PackingBoard.CLOSE_WITHOUT_LABEL)
            .setMessage("Заказ будет закрыт без этикетки. Продолжить?")
            .setPositiveButton("Закрыть") { _, _ ->
                mutate("Заказ закрыт без этикетки") { t, token ->
                    client.closeWithoutLabel(t, token, sessionId, PackingBoard.mutationBody(newKey("close-no-label"), current.version))
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // --- Отложить, забрать ---

    private fun askPostpone() {
        // Needs a view and an idle screen; a store that cannot be read stops here with its
        // message.
        if (busy || view == null) return
        val saved = runCatching { postponeStore.read() }.getOrElse {
            ScanFeedback.show(this, result, it.message ?: "Сохранённое откладывание недоступно")
            return
        }
        // A saved request is checked and sent again as it is, with its own reason.
        if (saved != null) {
            runPostpone(null)
            return
        }
        // A new postpone needs a reason of at least one character.
        askReason(getString(R.string.packing_abort), PackingBoard.ABORT_HINT, 1) { runPostpone(it) }
    }

    /**
     * Postpones the current order; owner, tenant and session are captured so the admission check
     * can stop the send if any of them changes.
     */
    private fun runPostpone(reason: String?) {
        val t = tenant() ?: return
        val token = session.accessToken ?: return
        val current = view ?: return
        if (busy || !ownScreen()) return
        val owner = printOwner
        val sid = sessionId
        busy = true
        ScanFeedback.show(this, result, "Откладываем заказ…", warning = true, vibrate = false)
        render()
        Thread {
            val outcome = runCatching {
                // A reason means a new request, prepared with a fresh UUID; null sends the saved
                // one.
                if (reason != null) postpone.prepare(t, current, PackingUuidSupplier(), reason)
                postpone.run(t, token, true, PackingPostponeAdmission(this, owner, t, sid)::invoke)
            }
            runOnUiThread {
                busy = false
                if (!ownScreen()) return@runOnUiThread
                // A completed postpone applies its reply like other mutations; an unconfirmed one
                // shows its refusal and may stay pending for another try.
                outcome.onSuccess {
                    if (it.completed) applyResult(it.response, "Заказ отложен")
                    else {
                        bindRefusal(it.response)
                        ScanFeedback.show(this, result, it.response.message.ifBlank { "Откладывание не подтверждено" }, pending = it.pending)
                        render()
                    }
                }.onFailure {
                    ScanFeedback.show(this, result, it.message ?: "Откладывание не сохранено")
                    render()
                }
            }
        }.start()
    }

    /**
     * Takes over the first handed-over order, with that order's own session id and version, for
     * this station.
     */
    private fun takeover() {
        val handover = view?.handover?.firstOrNull() ?: return
        mutate("Заказ теперь ваш") { t, token ->
            client.takeover(t, token, handover.sessionId, handover.version, newKey("takeover"), stationId)
        }
    }

    // --- Общее ---

    private fun safe(call: () -> PackingResult): PackingResult = runCatching(call).getOrElse {
        PackingResult(ok = false, message = "Нет связи с кабинетом", networkError = true)
    }

    /**
     * Generic send for a single request: sets busy, renders so buttons reflect it, and hands the
     * reply to applyResult with okText as the success message.
     */
    private fun mutate(okText: String, call: (TenantAddress, String) -> PackingResult) {
        val t = tenant() ?: return
        val token = session.accessToken ?: return
        if (busy || !ownScreen()) return
        busy = true
        render()
        Thread {
            val r = safe { call(t, token) }
            runOnUiThread {
                busy = false
                if (!ownScreen()) return@runOnUiThread
                applyResult(r, okText)
            }
        }.start()
    }

    /**
     * A reply counts as success only when it is ok and carries a view.
     */
    private fun applyResult(r: PackingResult, okText: String) {
        if (!r.ok || r.view == null) {
            handleFailure(r)
            return
        }
        // A reply without a label keeps the current one.
        r.label?.let { label = it }
        // An ok reply still shows its note and advice, if any, in the refusal card.
        bindRefusal(r.copy(message = ""))
        ScanFeedback.show(this, result, okText, success = true)
        applyView(r.view)
    }

    /**
     * The message is marked pending for network errors so the operator knows the request may still
     * arrive.
     */
    private fun handleFailure(r: PackingResult) {
        bindRefusal(r)
        ScanFeedback.show(this, result, r.message.ifBlank { "Операция не выполнена" }, pending = r.networkError)
        render()
        // Example: a 409 with code "version_conflict" means the board moved on; the session is
        // re-read so the next action uses the newer version.
        if (r.httpStatus == 409 && r.code == "version_conflict") refresh()
    }

    private fun bindRefusal(r: PackingResult) {
        // An ok reply leaves the reason empty; a refusal's message is turned into a reason by
        // PackingBoard.
        val message = if (r.ok) "" else PackingBoard.refusalReason(r.message)
        PackingCards.bindRefusal(
            findViewById(R.id.packing_refusal_reason), findViewById(R.id.packing_refusal_note),
            findViewById(R.id.packing_refusal_todo_title), findViewById(R.id.packing_refusal_todo),
            message, r.note, r.whatToDo,
        )
        // The card is hidden only when reason, note and advice are all empty.
        findViewById<View>(R.id.packing_refusal).visibility =
            if (message.isEmpty() && r.note.isBlank() && r.whatToDo.isBlank()) View.GONE else View.VISIBLE
    }

    private fun applyView(next: PackingView) {
        val previous = view
        // A new session drops the old label; a new view of the same session keeps it.
        if (previous?.sessionId != next.sessionId) label = null
        view = next
        // A preparation refused for a stale version is dropped once the board has moved past it.
        next.order?.id?.let { savedPrint(PackingPrintPreparation(printOwner, next.sessionId, it, "", next.version, null)) }
            ?.takeIf { it.canRetireAfterKnownRefusal(next) }?.let { retirePrint(it.key) }
        // The server may answer with a different session, for example after a takeover or a new
        // shift; it becomes the stored one.
        if (next.sessionId.isNotBlank() && next.sessionId != sessionId) saveSession(next.sessionId)
        if (next.print.succeeded) rememberLabel(next)
        // History decides whether the closed order is new, so a repeated CLOSED view is not
        // counted twice.
        if (next.state == PackingBoard.State.CLOSED) {
            val append = history.appendClosed(currentHistoryScope(), next)
            if (append.added) packedCount++
            historyRows = append.rows
        }
        // autoPrint runs after render so the print panel is already current when printing starts.
        render()
        autoPrint()
    }

    private fun askReason(title: String, hint: String, minLength: Int, done: (String) -> Unit) {
        val input = EditText(this).apply { this.hint = hint }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(input)
            .setPositiveButton("Продолжить") { _, _ ->
                val reason = input.text.toString().trim()
                // The trimmed reason must be minLength to 240 characters. Example: "  ok  " trims
                // to 2 characters and fails a minimum of 5; the dialog closes and nothing is sent.
                if (reason.length < minLength || reason.length > 240) {
                    ScanFeedback.show(this, result, "Причина: от $minLength до 240 символов", warning = true)
                } else done(reason)
            }
            .setNegativeButton("Отмена", null)
            .setOnDismissListener { ScanFeedback.focus(this) }
            .show()
    }

    private fun render() {
        val current = view
        val state = current?.state
        // Empty until a view exists; then the step list and the current step label joined by a
        // dot.
        findViewById<TextView>(R.id.packing_steps).text = if (current == null) "" else
            PackingBoard.stepList(current.state, current.markingStep) + "   ·   " +
                PackingBoard.stepLabel(current.state, current.markingStep)
        // The third argument is true without a view or in ABORTED or UNKNOWN.
        PackingCards.bindPrompt(
            findViewById(R.id.packing_prompt),
            if (state == null) "Открываем смену…" else PackingBoard.prompt(state),
            state == null || state == PackingBoard.State.ABORTED || state == PackingBoard.State.UNKNOWN,
        )
        // An empty view stands in when there is none, so the cards bind without null checks.
        val shown = current ?: PackingView()
        // The ownScreen lambda lets the order card check ownership again later.
        PackingCards.bindOrder(
            this,
            findViewById(R.id.packing_order),
            findViewById(R.id.packing_order_num),
            findViewById(R.id.packing_order_name),
            findViewById(R.id.packing_order_article),
            findViewById(R.id.packing_order_seller),
            findViewById(R.id.packing_order_deadline),
            findViewById(R.id.packing_order_supply),
            findViewById(R.id.packing_order_basket),
            findViewById(R.id.packing_order_box),
            shown,
            session.baseUrl, session.accessToken,
        ) { ownScreen() }
        findViewById<TextView>(R.id.packing_current_status).apply {
            text = shown.skippedEarlier
            visibility = if (text.isBlank()) View.GONE else View.VISIBLE
        }
        PackingCards.bindMarking(
            findViewById(R.id.packing_marking),
            findViewById(R.id.packing_marking_hint),
            findViewById(R.id.packing_mark_open),
            findViewById(R.id.packing_mark_skip),
            shown,
        )
        PackingCards.bindMarkingStatus(findViewById(R.id.packing_marking_status), current)
        // A genuine mark of another product is let through; the status says so.
        if (current?.marking?.gtinMismatch == true) findViewById<TextView>(R.id.packing_marking_status).apply {
            // The mismatch note is appended to the text bindMarkingStatus just set.
            text = "$text\n${PackingBoard.MARK_GTIN_MISMATCH}"
            setTextColor(getColor(R.color.tds_warning))
        }
        PackingCards.bindOptionalMarkAction(findViewById(R.id.packing_mark_skip_inline), current)
        // The label is passed only where PackingBoard says the label panel belongs.
        PackingCards.bindLabel(
            findViewById(R.id.packing_label_panel),
            findViewById<ImageView>(R.id.packing_label_image),
            findViewById(R.id.packing_label_pdf),
            if (current != null && PackingBoard.labelPanelShown(current)) label else null,
        )

        val binding = currentBinding()
        // PREPARING_PRINT shows the panel too, though print() acts only in AWAIT_PRINT and
        // AWAIT_PRINT_RESULT.
        val printing = state == PackingBoard.State.AWAIT_PRINT || state == PackingBoard.State.PREPARING_PRINT ||
            state == PackingBoard.State.AWAIT_PRINT_RESULT
        findViewById<View>(R.id.packing_print).visibility = if (printing) View.VISIBLE else View.GONE
        // In print states the job note of the binding wins; otherwise the board's print status
        // line.
        PackingCards.bindPrintStatus(
            findViewById(R.id.packing_print_status),
            binding?.takeIf { printing }?.note() ?: current?.let(PackingBoard::printStatusLine).orEmpty(),
        )
        // The paper buttons are hidden while busy and appear only for what the binding allows.
        val awaitingResult = state == PackingBoard.State.AWAIT_PRINT_RESULT && !busy
        findViewById<Button>(R.id.packing_print_done).visibility =
            if (awaitingResult && binding?.canConfirmPaper == true) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.packing_print_failed).visibility =
            if (awaitingResult && binding?.canReportNotPrinted == true) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.packing_close_no_label).visibility =
            if (current != null && PackingBoard.canCloseWithoutLabel(current)) View.VISIBLE else View.GONE

        val closed = state == PackingBoard.State.CLOSED
        PackingCards.bindPacked(
            findViewById(R.id.packing_packed),
            findViewById(R.id.packing_packed_title),
            findViewById(R.id.packing_packed_meta),
            current?.takeIf { closed }?.let {
                PackingPacked(PackingBoard.orderNumber(it.order), PackingBoard.orderTitle(it.order), it.boxHint)
            },
        )
        findViewById<Button>(R.id.packing_packed_again).apply {
            // Both end states offer a fresh shift; only the text differs.
            visibility = if (closed || state == PackingBoard.State.ABORTED) View.VISIBLE else View.GONE
            text = if (closed) PackingBoard.PACKED_AGAIN else "Начать новую смену"
        }
        PackingCards.bindQueue(
            findViewById(R.id.packing_queue), findViewById(R.id.packing_queue_line),
            findViewById(R.id.packing_queue_meta), queue,
        )
        PackingCards.bindHandover(
            findViewById(R.id.packing_handover), findViewById(R.id.packing_handover_title),
            findViewById(R.id.packing_handover_sub), findViewById(R.id.packing_handover_take),
            current?.handover?.firstOrNull(),
        )
        // An order that its computer is closing right now is not taken over: the card says to wait.
        val closing = current?.handover?.firstOrNull()?.let { PackingBoard.state(it.state) == PackingBoard.State.CLOSING } == true
        if (closing) findViewById<TextView>(R.id.packing_handover_sub).text = PackingBoard.HANDOVER_BUSY
        findViewById<View>(R.id.packing_handover_take).visibility = if (closing) View.GONE else View.VISIBLE
        // Attempts come from the view's print counter, packed and marks from this screen's counts.
        PackingCards.bindCounters(
            listOf(
                findViewById<TextView>(R.id.packing_counter_packed) to findViewById<TextView>(R.id.packing_counter_packed_label),
                findViewById<TextView>(R.id.packing_counter_marks) to findViewById<TextView>(R.id.packing_counter_marks_label),
                findViewById<TextView>(R.id.packing_counter_attempts) to findViewById<TextView>(R.id.packing_counter_attempts_label),
            ),
            PackingBoard.counters(packedCount, marksCount, current?.print?.attempt ?: 0),
        )
        PackingCards.bindHistory(
            this, findViewById(R.id.packing_history_empty), findViewById<LinearLayout>(R.id.packing_history), historyRows,
        )
        // Postpone needs a live view with an order in one of the five working states.
        val canPostpone = current != null && !current.terminal && current.order?.id != null && state in setOf(
            PackingBoard.State.AWAIT_PRODUCT, PackingBoard.State.AWAIT_MARKING, PackingBoard.State.AWAIT_PRINT,
            PackingBoard.State.AWAIT_PRINT_RESULT, PackingBoard.State.AWAIT_ORDER_QR,
        )
        findViewById<View>(R.id.packing_abort).visibility = if (canPostpone) View.VISIBLE else View.GONE
        findViewById<View>(R.id.packing_abort_hint).visibility = if (canPostpone) View.VISIBLE else View.GONE
        // The printer panel is rebuilt last, with the binding already computed above.
        renderPrinterPanel(binding)
    }

    /** Принтер рабочего места: выбор из кабинета и повтор последней этикетки. */
    private fun renderPrinterPanel(binding: PackingPrintBinding?) {
        val panel = findViewById<LinearLayout>(R.id.packing_printer_panel)
        val open = findViewById<Button>(R.id.packing_details_open)
        // The toggle shows the chosen printer and an arrow for the panel's state.
        open.text = "Принтер: ${selectedPrinter?.label ?: "не выбран"} ${if (panelExpanded) "▴" else "▾"}"
        // The first child is the toggle; everything after it is rebuilt.
        while (panel.childCount > 1) panel.removeViewAt(1)
        // Details show when PackingPanelUi decides so from the panel state, a chosen printer, a
        // settings error and the binding state.
        if (PackingPanelUi.showDetails(panelExpanded, selectedPrinter != null, settingsError.isNotBlank(), binding?.state)) {
            panel.addView(TextView(this).apply {
                text = settingsError.ifBlank { "Выберите принтер для этикеток" }
                setTextColor(getColor(if (settingsError.isBlank()) R.color.tds_muted else R.color.tds_warning))
            })
            printers.forEach { printer ->
                panel.addView(Button(this).apply {
                    // The chosen printer is marked with a tick.
                    text = (if (printer.printerId == selectedPrinter?.printerId) "✓ " else "") + printer.label
                    isAllCaps = false
                    // Printer buttons are disabled while busy, so the choice cannot start a print
                    // during another operation.
                    isEnabled = !busy
                    setOnClickListener { choosePrinter(printer) }
                })
            }
            panel.addView(Button(this).apply {
                text = "Обновить список принтеров"
                isAllCaps = false
                setOnClickListener { loadPrinters() }
            })
        }
        // Before printOwner is set no repeat can be offered.
        if (!::printOwner.isInitialized) return
        val owner = printOwner
        // Store errors count as nothing saved.
        val hasLast = runCatching { reprintStore.last(owner) }.getOrNull() != null
        val pendingRepeat = runCatching { reprintStore.load(owner) }.getOrNull()?.pending == true
        if (PackingPanelUi.showRepeat(hasLast, pendingRepeat)) {
            panel.addView(Button(this).apply {
                // A pending repeat is checked again rather than started anew.
                text = if (pendingRepeat) "Проверить повторную печать" else PackingBoard.PRINT_AGAIN
                isAllCaps = false
                isEnabled = !busy
                setOnClickListener { repeatPrint() }
            })
        }
    }

    /**
     * Heartbeat every 20 s; a pending print job is followed for at most 8 re-checks 1 s apart.
     */
    private companion object {
        const val HEARTBEAT_MS = 20_000L
        const val JOB_POLLS = 8
        const val JOB_POLL_MS = 1_000L
    }
}
