/*
 * The picking queue. Summary cards come from /pick/queue/summary through a paging feed; the
 * demonstration, whose model serves whole orders only, reads the full-order board from /pick/queue
 * instead. The worker selects a card and scans against it: a summary card resolves the scan to an
 * exact target (ResolveSummaryScanAction), a full-order card queues the scan for its own line.
 * Every scan goes through the offline queue and is sent by pumpScan under the retry controller;
 * flush sends what is eligible and otherwise settles the unknown outcomes by receipt
 * (FlushQueueAction). Network work runs on plain threads and comes back through runOnUiThread, so
 * the board fields are only changed on the UI thread.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import java.util.UUID

import kotlin.concurrent.thread

import ru.elmelix.tds.core.CameraScanMode
import ru.elmelix.tds.core.PhotoScanKeyBridge
import ru.elmelix.tds.core.PhotoScanKeyHost
import ru.elmelix.tds.core.PickBarcodes
import ru.elmelix.tds.core.PickBoard
import ru.elmelix.tds.core.PickClientRef
import ru.elmelix.tds.core.PickFlow
import ru.elmelix.tds.core.PickOrder
import ru.elmelix.tds.core.PickPlaceCode
import ru.elmelix.tds.core.PickQuantityBatch
import ru.elmelix.tds.core.PickQuantityPlan
import ru.elmelix.tds.core.PickQuantityReads
import ru.elmelix.tds.core.PickQueueFull
import ru.elmelix.tds.core.PickQueueNotice
import ru.elmelix.tds.core.PickQueuePager
import ru.elmelix.tds.core.PickQueueRecovery
import ru.elmelix.tds.core.PickQueueWindow
import ru.elmelix.tds.core.PickReceiptProtocol
import ru.elmelix.tds.core.PickRetryController
import ru.elmelix.tds.core.PickScanMode
import ru.elmelix.tds.core.PickScanOutcome
import ru.elmelix.tds.core.PickScanStore
import ru.elmelix.tds.core.PickSelectedScanSession
import ru.elmelix.tds.core.PickSelecting
import ru.elmelix.tds.core.PickSummaryBoard
import ru.elmelix.tds.core.PickSummaryFeed
import ru.elmelix.tds.core.PickWorkspace
import ru.elmelix.tds.core.PickingClient
import ru.elmelix.tds.core.PickingOfflineQueue
import ru.elmelix.tds.core.QueuedPickScan
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.TenantAddress

/**
 * Очередь сборки: карточки товаров, выбор карточки, скан по ней, офлайн-очередь сканов.
 */
open class PickingActivity : TdsActivity(), PhotoScanKeyHost {
    open val isDemonstration: Boolean = false

    open val tenant: TenantAddress?
        get() = Session(this).baseUrl?.let { TenantAddress.parse(it) }

    open val accessToken: String?
        get() = Session(this).accessToken

    open fun createClient(): PickingClient = PickingClient(HttpUrlClient(), AndroidJson())

    open fun createQueueStore(): PickScanStore = PrefsPickQueueStore(this)

    /**
     * The order screen gets one summary card key: the key of a line that equals the current
     * selection, else the first non-blank key, else an empty string. For example, with line keys
     * "", "A" and "B", a selection of "B" sends "B" and a selection of "C" sends "A".
     */
    open fun orderIntent(order: PickOrder): Intent =
        Intent(this, PickingOrderActivity::class.java)
            .putExtra("orderId", order.id)
            .putExtra("title", order.title)
            .putExtra(
                "summaryCardKey",
                order.lines.map { it.summaryCardKey }.firstOrNull { it.isNotBlank() && it == selectedKey }
                    ?: order.lines.firstOrNull { it.summaryCardKey.isNotBlank() }?.summaryCardKey.orEmpty(),
            )

    /**
     * Both are built on first access, so a subclass overriding createClient or createQueueStore is
     * used, provided the override is ready before the first network call or queue read.
     */
    internal val client: PickingClient by lazy { createClient() }
    internal val queue: PickingOfflineQueue by lazy { PickingOfflineQueue(createQueueStore()) }
    /**
     * Assigned in onCreate and internal, so the scan and flush actions outside this class write
     * their messages into the same view.
     */
    internal lateinit var answer: TextView

    /** Lines confirmed by receipt checks; FlushQueueAction shows the last five. */
    internal val confirmedPreview = mutableListOf<String>()
    /**
     * Set by flush just before FlushQueueAction starts; while true, flush returns at once, the
     * flush button is disabled and the scan status shows the review message.
     */
    internal var legacyResolving = false
    /**
     * While true, submit ignores new codes, and the scan status shows that a target is being
     * checked; planQuantity clears it when its read returns.
     */
    internal var resolvingScan = false
    @Volatile internal var receiptResumed = false
    /** Bumped by every reload, so results of an older load or scan are dropped. */
    @Volatile internal var loadGeneration = 0
    @Volatile internal var selectedKey: String = PickSelecting.NONE
    /**
     * Set by load when a key is given, applied once by applyLoad only if the reloaded cards still
     * hold that key, then cleared either way.
     */
    internal var pendingSummaryKey: String? = null
    /**
     * Shown in the scan status instead of the last accepted line; cleared by tap and at the start
     * of scanCard.
     */
    internal var scanNotice: String? = null
    /**
     * Null means all clients; otherwise its clientId is sent as a string filter and also filters
     * the completed list.
     */
    @Volatile internal var clientFilter: PickClientRef? = null
    /**
     * Set on each fresh load from receiptCapability (null when that call throws) and kept on
     * "more" loads; durableSupported needs a positive value.
     */
    @Volatile internal var capabilityActor: Int? = null
    /**
     * Random for each activity instance; it goes into every queued scan, the retry scope and
     * sendNext, so scans can be told apart per screen instance.
     */
    internal val sessionInstanceId: String = UUID.randomUUID().toString()

    private val retry = PickRetryController()
    private val feedback = PickingWorkFeedback()
    private val selection = PickSelectedScanSession()
    private val recovered = PickingRecoveredCompletion()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted through handler for delayed retries; pumpScan removes it first, so at most one
     * delayed send is waiting.
     */
    private val pumpLater = Runnable { pumpScan() }
    /**
     * Posted after each search keystroke and removed on the next one; this is the debounce step
     * before applySearch.
     */
    private val searchLater = Runnable { applySearch() }

    private lateinit var status: TextView
    private lateinit var note: TextView
    private lateinit var buffer: EditText
    private lateinit var search: EditText
    /**
     * Submits the scan field by itself when it detects a scanner burst; destroyed in onDestroy.
     */
    private lateinit var detector: ScanBurstDetector
    private var mode: PickScanMode = PickScanMode.SINGLE
    /**
     * Set once in onCreate; when true, onResume neither loads the board nor sends queued scans.
     */
    private var blocked = false

    // Board state: the summary feed (or the full orders), the board orders and their cards.
    private var feed: PickSummaryFeed? = null
    /**
     * Exactly one of feed and full is meant to describe the board: full holds the demonstration's
     * whole-order queue, and fullOrders mirrors whether it is set.
     */
    private var full: PickQueueFull? = null
    private var fullOrders = false
    /**
     * The board's orders; cards is always rebuilt from them with PickBoard.cards after they
     * change.
     */
    private var orders: List<PickOrder> = emptyList()
    private var cards: List<PickBoard.Card> = emptyList()
    /**
     * Index of the first visible card in the shown window; render clamps it and "more" advances
     * it.
     */
    private var windowStart = 0
    /**
     * Zero until a fresh load completes; onResume compares it with the clock to decide whether to
     * reload.
     */
    private var loadedAt = 0L
    /**
     * Set when a load starts and cleared when a current result arrives; only "more" loads check
     * it.
     */
    private var loading = false
    /**
     * The applied search text. It changes after the debounce, or becomes a scanned place code
     * during a server place search.
     */
    private var query = ""
    /**
     * placeFilter narrows the board locally; placeSearch is a place code waiting for the next
     * load, consumed once in applyLoad.
     */
    private var placeFilter: PickPlaceCode.Filter? = null
    private var placeSearch: PickPlaceCode.Filter? = null
    /**
     * The "clientId|query" scope of the last fresh load; gone-order reasons are asked only when
     * the new load has the same scope.
     */
    private var loadedScope = ""
    /**
     * Quantity picked in the take dialog for the card with key takeKey; openOrder passes it on
     * only when that card is opened.
     */
    private var takeQty = 0
    private var takeKey = ""

    /**
     * Wires the views and listeners, reads the scan and camera preferences and renders an empty
     * board; the first load happens in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picking)
        status = findViewById(R.id.status)
        note = findViewById(R.id.note)
        answer = findViewById(R.id.answer)
        buffer = findViewById(R.id.buffer)
        search = findViewById(R.id.search)

        // The detector may fire off the UI thread, so submission is posted to it.
        detector = ScanBurstDetector(HandlerScheduler(), onAutoSubmit = {
            runOnUiThread { submit(buffer.scannedCode()) }
        })
        buffer.addTextChangedListener(ScanInputWatcher(detector))
        findViewById<Button>(R.id.accept).setOnClickListener { submit(buffer.scannedCode()) }
        // Refresh reads the board again from the first page and bumps the load generation.
        findViewById<Button>(R.id.refresh).setOnClickListener { load(false) }
        findViewById<Button>(R.id.flush).setOnClickListener { flush() }
        findViewById<Button>(R.id.filterClient).setOnClickListener { chooseClient() }
        findViewById<Button>(R.id.clearSelection).setOnClickListener {
            selectedKey = PickSelecting.NONE
            render()
        }
        findViewById<Button>(R.id.openOrder).setOnClickListener {
            PickSelecting.selected(cards, selectedKey)?.let { openOrder(it) }
        }
        // Clearing the place chip resets the window. It reloads only when the query differs from
        // the search field, which happens after a place search set query to the scanned code;
        // otherwise it just renders.
        findViewById<Button>(R.id.placeOnly).setOnClickListener {
            placeFilter = null
            windowStart = 0
            // A place searched on the server goes back to the typed search.
            val typed = search.text.toString().trim()
            // For example, typed text "milk" with query "C-12" from a cell scan sets query back to
            // "milk" and reloads; with equal text the board is only rendered without the filter.
            if (typed != query) {
                query = typed
                load(false)
            } else {
                render()
            }
        }
        findViewById<Button>(R.id.showCompleted).setOnClickListener { showCompleted() }
        findViewById<Button>(R.id.toggleFilters).setOnClickListener {
            val panel = findViewById<LinearLayout>(R.id.filtersPanel)
            val open = panel.visibility != View.VISIBLE
            panel.visibility = if (open) View.VISIBLE else View.GONE
            (it as Button).setText(if (open) R.string.picking_filters_open else R.string.picking_filters_closed)
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Typing is debounced so one search request goes out per pause.
                handler.removeCallbacks(searchLater)
                handler.postDelayed(searchLater, SEARCH_DELAY_MS)
            }
        })
        findViewById<Button>(R.id.cameraScan).apply {
            // The camera button shows only when the picking mode preference uses the camera;
            // onActivityResult checks again when the camera screen returns.
            visibility = if (PickingModePreference.read(this@PickingActivity).usesCamera) View.VISIBLE else View.GONE
            setOnClickListener {
                this@PickingActivity.startActivityForResult(CameraScanActivity.intentFor(this@PickingActivity), REQUEST_CAMERA)
            }
        }
        // Without a stored preference the scan mode is SINGLE; the bound listener keeps mode in
        // step when the preference changes.
        mode = PickModePreference.read(this) ?: PickScanMode.SINGLE
        PickModePreference.bind(this, mode) {
            mode = it
            renderWorkFeedback()
        }
        // Scans left by the previous queue format must be sent by the old version first.
        blocked = QueueScope.blockLegacy(this, "tds-pick-queue")
        render()
    }

    override fun onResume() {
        super.onResume()
        // Set before the blocked check, so receiptResumed is true whenever the activity is in
        // front, even if it is blocked.
        receiptResumed = true
        if (blocked) return
        // The board is read on the first resume and again once it is stale; a camera result
        // arriving before this resume keeps its generation.
        if (loadedAt == 0L && !loading || PickFlow.stale(System.currentTimeMillis(), loadedAt)) {
            load(false)
        } else {
            updateFlushButton()
            // A fresh board already sends queued scans when its load returns; this branch restarts
            // sending without a reload.
            pumpScan()
        }
    }

    override fun onPause() {
        receiptResumed = false
        super.onPause()
    }

    override fun onDestroy() {
        // Drops any waiting pumpLater or searchLater, so neither runs after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        detector.destroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Camera visibility is refreshed whenever the camera screen returns, whatever its result,
        // because the mode preference is read again.
        if (requestCode == REQUEST_CAMERA) findViewById<Button>(R.id.cameraScan).visibility = if (PickingModePreference.read(this).usesCamera) View.VISIBLE else View.GONE
        if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK) return
        // Camera codes go through the same submit path as typed codes, tagged with the camera scan
        // method.
        CameraScanActivity.codeFrom(data)?.let { submit(it, CameraScanMode.METHOD) }
    }

    // ── Scope of the retry controller and the queued scans ──

    internal fun retryScope(): PickRetryController.Scope? {
        // Returns null when the tenant, the token or the owner is missing; pumpScan stops then,
        // and flush reports "not logged in". In the demonstration the owner is fixed to
        // PickingDemoActivity.OWNER.
        val address = tenant ?: return null
        val token = accessToken ?: return null
        val owner = (if (isDemonstration) PickingDemoActivity.OWNER else PrefsSourceSwitchPending.owner(this)) ?: return null
        return PickRetryController.Scope(owner, address.baseUrl, token, sessionInstanceId)
    }

    /**
     * An unknown (null) or non-positive actor means the server receipts are not used.
     */
    internal fun durableSupported(): Boolean = (capabilityActor ?: 0) > 0

    /**
     * Empty string when no retry scope can be built.
     */
    internal fun currentFeedbackOwner(): String = retryScope()?.owner.orEmpty()

    /** Binds a scan to its owner and, where the server keeps receipts, to the receipt identity. */
    internal fun ownedScan(
        scan: QueuedPickScan,
        card: PickBoard.Card,
        owner: PickRetryController.Scope,
        resolvedProductId: String,
    ): QueuedPickScan {
        // The expected client comes from the card's first entry, or 0 when the card has no
        // entries.
        val owned = scan.copy(
            ownerKey = owner.owner,
            expectedClientId = card.entries.firstOrNull()?.order?.clientId ?: 0,
            expectedProductId = resolvedProductId,
        )
        // The receipt version and actor are added only when durable receipts are supported and
        // PickReceiptProtocol accepts the identity; otherwise the copy without these fields is
        // returned.
        val durable = owned.copy(receiptVersion = 1, receiptActorId = capabilityActor ?: 0)
        return if (durableSupported() && PickReceiptProtocol.identityReady(durable)) durable else owned
    }

    // ── Loading the board ──

    /**
     * [more] appends the next pages of the current feed; otherwise the board is read again from
     * the first page. [key] stays selected when the reloaded board still has its card.
     */
    internal fun load(more: Boolean, key: String? = null) {
        // Reads the board on a worker thread. Only the generation check and the board-field writes
        // in runOnUiThread decide whether the result is used.
        val address = tenant
        val token = accessToken
        if (address == null || token == null) {
            status.setText(R.string.not_logged_in)
            return
        }
        // Stored before the early returns below, so a skipped "more" call still keeps the key for
        // the next load that finishes.
        if (key != null) pendingSummaryKey = key
        val current = feed.takeIf { more && !fullOrders }
        // A "more" request only makes sense for a summary feed; on the full-order board or without
        // a feed it does nothing.
        if (more && current == null) return
        // A second "more" during any load is dropped, but a fresh load always starts and
        // supersedes the running one.
        if (more && loading) return
        // A fresh load bumps the generation, so any older load still running is discarded when it
        // returns; "more" keeps the current one and loses to any fresh load started meanwhile.
        val generation = if (more) loadGeneration else ++loadGeneration
        loading = true
        status.setText(R.string.picking_loading)
        val filter = clientFilter?.clientId
        val text = query.ifBlank { null }
        // For example client 7 and query "milk" give "7|milk"; no client and no query give "|".
        val scopeKey = "${filter ?: ""}|${query}"
        val previousIds = boardOrderIds()
        val previousKeys = cards.map { PickSelecting.keyOf(it) }.toSet()
        // The selection revision before reading; if a scan is confirmed during the read, the
        // result is thrown away and read again.
        val revision = selection.revision
        val start = windowStart
        // Given to the feed and the pager so they can stop paging once the activity is destroyed
        // or a newer load started.
        val stillWanted = { !isDestroyed && generation == loadGeneration }
        thread {
            // The receipt capability is read again only on fresh loads; a failure gives null,
            // which turns durable receipts off.
            val actor = if (more) capabilityActor else runCatching { client.receiptCapability(address, token) }.getOrNull()
            var target = current
            var fullQueue: PickQueueFull? = null
            // Any exception is swallowed: the feed keeps whatever pages it got and fullQueue stays
            // null, so the flags below describe a partial or failed board.
            runCatching {
                if (target != null) {
                    // Pages are fetched until the next window is filled, at most MAX_FETCH_PER_TAP.
                    var pages = 0
                    do {
                        // A failed or stalled page is asked again before the feed moves on.
                        if (pages == 0 && (target.failed || target.stalled)) target.retry() else target.next()
                        pages++
                    } while (pages < PickQueueWindow.MAX_FETCH_PER_TAP && !target.exhausted && !target.failed &&
                        !target.stalled && PickQueueWindow.needsFill(target.cards.size, start + PickQueueWindow.PAGE))
                } else if (isDemonstration) {
                    // The demonstration model serves whole orders only.
                    fullQueue = PickQueuePager.collect({ cursor ->
                        client.queuePageAttempt(address, token, cursor = cursor, clientId = filter?.toString())
                    }, stillWanted)
                } else {
                    val fresh = PickSummaryFeed({ cursor, search ->
                        client.queueSummary(address, token, filter?.toString(), cursor = cursor, search = search)
                    }, stillWanted)
                    target = fresh
                    // A blank query is sent as null. pages starts at 1 below, so this first fetch
                    // counts toward MAX_FETCH_PER_TAP.
                    fresh.retarget(text)
                    // The first window is filled with at most MAX_FETCH_PER_TAP pages.
                    var pages = 1
                    while (pages < PickQueueWindow.MAX_FETCH_PER_TAP && !fresh.exhausted && !fresh.failed &&
                        !fresh.stalled && PickQueueWindow.needsFill(fresh.cards.size, 0)
                    ) {
                        fresh.next()
                        pages++
                    }
                }
            }
            val loadedFeed = target
            val loadedFull = fullQueue
            // A whole-order board is complete by its own flag; a summary feed is complete only
            // when it ran to the end without a failed page.
            val complete = when {
                loadedFull != null -> loadedFull.complete
                else -> loadedFeed != null && loadedFeed.exhausted && !loadedFeed.failed
            }
            val freshIds = loadedFull?.orders?.map { it.id }?.toSet()
                ?: loadedFeed?.cards?.flatMap { it.orderIds }?.toSet().orEmpty()
            // Orders that left a complete board of the same scope are explained by the server.
            val gone = if (!more && complete && scopeKey == loadedScope) {
                // Asks why the orders of the previous board that are missing from the new one
                // left. A failed call gives an empty list, which clears the note; null leaves the
                // note unchanged.
                runCatching {
                    PickFlow.goneNotes(client.goneReasons(address, token, (previousIds - freshIds).toList()))
                }.getOrDefault(emptyList())
            } else null
            runOnUiThread {
                // A result from an older generation or a destroyed activity is dropped without
                // touching the board or the loading flag.
                if (isDestroyed || generation != loadGeneration) return@runOnUiThread
                loading = false
                capabilityActor = actor
                // Only fresh loads check this; a "more" page is merged even if a scan was
                // confirmed during the read.
                if (!more && !selection.snapshotStillCurrent(revision)) {
                    // A scan was confirmed while this page was read: read the board once more.
                    load(false)
                    return@runOnUiThread
                }
                applyLoad(more, loadedFeed, loadedFull, scopeKey, previousKeys, complete, gone)
                // Queued scans are sent once the board is in place, so their outcomes can find
                // their cards.
                pumpScan()
            }
        }
    }

    /**
     * Runs on the UI thread and is the only place where a loaded feed or full queue replaces the
     * board state. It then restores the pending selection, settles a waiting place search and
     * renders.
     */
    private fun applyLoad(
        more: Boolean,
        loadedFeed: PickSummaryFeed?,
        loadedFull: PickQueueFull?,
        scopeKey: String,
        previousKeys: Set<String>,
        complete: Boolean,
        gone: List<String>?,
    ) {
        val owner = currentFeedbackOwner()
        feed = loadedFeed
        full = loadedFull
        fullOrders = loadedFull != null
        // Tells the selection session which client and search scope the board belongs to.
        selection.enterScope(scopeKey)
        if (more && loadedFeed != null) {
            // A "more" page is merged into the current orders, and the window moves forward by the
            // count of visible cards after the merge.
            orders = selection.mergePage(orders, PickSummaryBoard.orders(loadedFeed.snapshot()))
            windowStart = PickQueueWindow.advanceStart(visibleCards(PickBoard.cards(orders)).size, windowStart)
        } else {
            val fresh = loadedFull?.orders ?: loadedFeed?.let { PickSummaryBoard.orders(it.snapshot()) }.orEmpty()
            val freshKeys = PickBoard.cards(fresh).map { PickSelecting.keyOf(it) }.toSet()
            // Cards that left the board after a receipt-proven completion go to the completed list.
            (previousKeys - freshKeys).forEach { key ->
                recovered.reconcile(owner, key, complete, freshKeys, queue.pendingCount() == 0)?.let { done ->
                    val line = done.order.lines.first()
                    feedback.accept(
                        done.operationId, done.key, line.productName, line.barcode, done.clientId,
                        line.place, line.picked, line.required, true, done.confirmedAt,
                    )
                }
            }
            // Completed cards still kept by the selection and recovery state stay on the board, so
            // a just-finished card does not vanish under the worker.
            orders = recovered.keep(owner, selection.keepCompleted(fresh))
            // A fresh board starts at its first window and resets the staleness clock and the
            // loaded scope.
            windowStart = 0
            loadedAt = System.currentTimeMillis()
            loadedScope = scopeKey
            if (gone != null) note.text = gone.joinToString("\n")
        }
        cards = PickBoard.cards(orders)
        // The remembered key is selected only if the rebuilt cards still hold it; otherwise the
        // old selection stays.
        pendingSummaryKey?.let { key ->
            if (PickSelecting.selected(cards, key) != null) selectedKey = key
        }
        pendingSummaryKey = null
        // A place search is consumed once. In order: a match applies the filter; lastStatus 0
        // means offline; a failed feed means error; an incomplete board warns that the place may
        // be on unread pages; otherwise the place is reported missing.
        placeSearch?.let { wanted ->
            placeSearch = null
            val found = PickPlaceCode.match(cards, wanted.code)
            when {
                found != null -> applyPlace(found)
                loadedFeed?.lastStatus == 0 -> ScanFeedback.show(this, answer, getString(R.string.picking_place_search_offline))
                loadedFeed?.failed == true -> ScanFeedback.show(this, answer, getString(R.string.picking_place_search_error))
                !complete -> ScanFeedback.show(this, answer, getString(R.string.picking_place_search_partial), warning = true)
                else -> ScanFeedback.show(this, answer, PickPlaceCode.missing(wanted))
            }
        }
        render()
    }

    /**
     * Whole-order boards give their order IDs; summary boards give the union of each card's order
     * IDs, empty when neither is loaded.
     */
    private fun boardOrderIds(): Set<Int> =
        full?.orders?.map { it.id }?.toSet() ?: feed?.cards?.flatMap { it.orderIds }?.toSet().orEmpty()

    private fun rebuildCards() {
        cards = PickBoard.cards(orders)
    }

    // ── Rendering ──

    private fun visibleCards(all: List<PickBoard.Card> = cards): List<PickBoard.Card> {
        // Callers may pass a list other than cards, as applyLoad does with the merged orders
        // before cards is rebuilt.
        var list = all
        // A summary feed is searched by the server; full orders are searched here.
        if (fullOrders && query.isNotBlank()) {
            list = list.filter { card -> card.entries.any { PickWorkspace.matches(it.order, it.line, query) } }
        }
        placeFilter?.let { list = PickPlaceCode.matching(list, it) }
        return list
    }

    private fun render() {
        val list = visibleCards()
        // The window start is clamped against the filtered count, because filters can shrink the
        // list below the old start.
        windowStart = PickQueueWindow.clampStart(list.size, windowStart)
        val container = findViewById<LinearLayout>(R.id.orders)
        container.removeAllViews()
        val baseUrl = tenant?.baseUrl.orEmpty()
        val token = accessToken.orEmpty()
        // Only the cards of the current window are built; the container is emptied first, so each
        // render replaces all card views.
        PickQueueWindow.windowIndices(list.size, windowStart).forEach { index ->
            val card = list[index]
            container.addView(
                ProductCard.create(
                    this,
                    card,
                    baseUrl,
                    token,
                    note = PickBoard.ordersNote(card),
                    selected = PickSelecting.isSelected(selectedKey, card),
                    onTake = { chooseTake(card) },
                    onClick = { tap(card) },
                    onLongClick = { openOrder(card) },
                ),
            )
        }
        // Cards may still exist on the server only when a summary feed exists and is not
        // exhausted.
        val moreOnServer = !fullOrders && feed?.exhausted == false
        // With 25 visible cards, windowStart 0 and a page smaller than 25, the button shows the
        // local "more" label; once the window reaches the end of a feed that is not exhausted, it
        // shows the server label and more() fetches pages.
        if (windowStart + PickQueueWindow.PAGE < list.size || moreOnServer) {
            container.addView(Button(this).apply {
                setText(if (windowStart + PickQueueWindow.PAGE < list.size) R.string.picking_more else R.string.picking_more_server)
                setOnClickListener { more() }
            })
        }
        // The status line describes the whole loaded board, not only the current window.
        status.text = queueNote(list.isEmpty())
        findViewById<TextView>(R.id.searchCount).text =
            if (query.isNotBlank() || placeFilter != null) "Найдено позиций: ${list.size}" else ""
        findViewById<Button>(R.id.placeOnly).apply {
            val filter = placeFilter
            visibility = if (filter != null) View.VISIBLE else View.GONE
            if (filter != null) text = PickPlaceCode.chip(filter, list.size)
        }
        findViewById<Button>(R.id.filterClient).text =
            clientFilter?.clientName ?: getString(R.string.picking_client_all)
        renderSelection()
        updateFlushButton()
        renderWorkFeedback()
    }

    /**
     * A notice (offline, expired session, loading more, bad response, server error) takes
     * priority; otherwise the note counts the loaded queue, and it is empty when nothing has been
     * loaded.
     */
    private fun queueNote(empty: Boolean): String {
        val loadedFull = full
        val loadedFeed = feed
        val notice = when {
            loadedFull != null -> PickQueueNotice.render(empty, loadedFull.complete, loadedFull.failedStatus, loadedFull.envelopeValid)
            loadedFeed != null -> loadedFeed.snapshot().let { PickQueueNotice.render(empty, it.complete, it.status, it.envelopeValid) }
            else -> null
        }
        notice?.let {
            return getString(
                when (it) {
                    PickQueueNotice.Kind.OFFLINE -> R.string.picking_queue_unavailable
                    PickQueueNotice.Kind.SESSION_EXPIRED -> R.string.session_expired
                    PickQueueNotice.Kind.LOADING_MORE -> R.string.picking_queue_loading_more
                    PickQueueNotice.Kind.BAD_RESPONSE -> R.string.picking_queue_bad_response
                    PickQueueNotice.Kind.SERVER_ERROR -> R.string.picking_queue_server_error
                },
            )
        }
        return when {
            loadedFull != null -> PickFlow.queueNote(loadedFull.asPage())
            loadedFeed != null -> PickSummaryBoard.currentQueueNote(loadedFeed.snapshot(), orders)
            else -> ""
        }
    }

    private fun renderSelection() {
        // The selection note also explains why a selected card is blocked; "open order" is enabled
        // only when the selected key still matches a card.
        val card = PickSelecting.selected(cards, selectedKey)
        findViewById<TextView>(R.id.selection).text = PickFlow.selectionNote(card, PickSelecting.blocked(cards, selectedKey))
        findViewById<Button>(R.id.clearSelection).visibility = if (selectedKey.isNotBlank()) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.openOrder).isEnabled = card != null
    }

    internal fun renderWorkFeedback() {
        // Priority: a scan being resolved, then a flush review, then the notice of the last scan,
        // then the last accepted line.
        findViewById<TextView>(R.id.scanStatus).text = when {
            resolvingScan -> "Проверяю цель скана…"
            legacyResolving -> "Сверяю сохранённые сканы…"
            else -> scanNotice ?: feedback.lastAccepted().orEmpty()
        }
        // The completed count follows the client filter, and the button is hidden while it is
        // zero.
        val completed = feedback.completed(clientFilter?.clientId)
        findViewById<Button>(R.id.showCompleted).apply {
            visibility = if (completed.isNotEmpty()) View.VISIBLE else View.GONE
            text = "Собрано: ${completed.size}"
        }
    }

    internal fun updateFlushButton() {
        // The button is disabled during a flush review even when there are scans to send; its
        // label carries the pending count only when sending is possible.
        val indicator = queue.indicator()
        findViewById<Button>(R.id.flush).apply {
            isEnabled = indicator.canSend && !legacyResolving
            text = if (indicator.canSend) {
                "${getString(R.string.picking_flush)} · ${indicator.pending}"
            } else {
                getString(R.string.picking_flush_zero)
            }
        }
    }

    /** A scan made while a card's photo is zoomed goes to the scan field. */
    override fun consumePhotoScanKey(key: PhotoScanKeyBridge.Key): Boolean = key.typeInto(buffer, findViewById(R.id.accept))

    internal fun clearScanInput() {
        // The detector is reset with the field, so leftover keystrokes of a burst cannot trigger
        // an auto-submit of a cleared code.
        buffer.setText("")
        detector.reset()
        ScanFeedback.focus(this)
    }

    private fun more() {
        // Cards already loaded past the window are shown first; the server is asked for pages only
        // when the window reaches the end of the loaded list.
        val size = visibleCards().size
        if (windowStart + PickQueueWindow.PAGE < size) {
            windowStart = PickQueueWindow.advanceStart(size, windowStart)
            render()
        } else {
            load(true)
        }
    }

    private fun applySearch() {
        val text = search.text.toString().trim()
        // An unchanged trimmed text does nothing. Otherwise the place filter and window are reset;
        // whole orders are filtered locally, and a summary board is read again from the server.
        if (text == query) return
        query = text
        placeFilter = null
        windowStart = 0
        if (fullOrders) render() else load(false)
    }

    // ── Selection, orders and filters ──

    private fun tap(card: PickBoard.Card) {
        // Tapping toggles the selection and clears the scan notice. Depending on the manual-done
        // preference and the card, the tap may open the order screen instead of only rendering.
        selectedKey = PickSelecting.toggle(selectedKey, card)
        scanNotice = null
        if (PickSelecting.opensOrderOnTap(PickingModePreference.read(this).usesManualDone, card, selectedKey)) {
            openOrder(card)
            return
        }
        render()
    }

    private fun chooseTake(card: PickBoard.Card) {
        // A card without quantity choices shows no dialog. A choice selects the card and records
        // takeQty and takeKey for it, which openOrder passes on only for that card.
        val choices = PickBoard.quantityChoices(card.remaining)
        if (choices.isEmpty()) return
        val labels = choices.map {
            when {
                it.isMax -> "${getString(R.string.picking_take_max)} · ${it.take} шт"
                it.clamped -> "${it.take} шт · ${getString(R.string.picking_take_clamped)}"
                else -> "${it.take} шт"
            }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.picking_take_title)
            .setItems(labels.toTypedArray()) { _, which ->
                val take = choices[which].take
                selectedKey = PickSelecting.keyOf(card)
                takeQty = take
                takeKey = selectedKey
                render()
                ScanFeedback.show(this, answer, PickBoard.takePlanNote(take, card.productName, card.place), warning = true, vibrate = false)
            }
            .show()
    }

    private fun openOrder(card: PickBoard.Card) {
        // Cards without a start order cannot be opened.
        val order = card.startOrder ?: return
        // Opening a card also selects it, so orderIntent picks this card's key.
        selectedKey = PickSelecting.keyOf(card)
        val key = selectedKey
        val owner = PrefsSourceSwitchPending.owner(this)
        // The order screen reads the list's filters back from this snapshot.
        if (owner != null && key.isNotBlank()) {
            PrefsPickingContext.save(
                this,
                PrefsPickingContext.Snapshot(
                    owner = owner,
                    baseUrl = Session(this).baseUrl.orEmpty(),
                    orderId = order.id,
                    summaryCardKey = key,
                    clientId = clientFilter?.clientId,
                    sheetId = order.sheetId,
                    warehouseCode = order.warehouseCode,
                    orderIds = feed?.cards?.firstOrNull { it.cardKey == key }?.orderIds ?: card.orders.map { it.id },
                    phoneMode = !fullOrders,
                    takeQty = if (takeKey == key) takeQty else 0,
                    takeKey = if (takeKey == key) takeKey else "",
                ),
            )
        }
        startActivity(orderIntent(order))
    }

    private fun chooseClient() {
        // Clients are read on a worker thread; an empty or failed list shows a warning instead of
        // the dialog.
        val address = tenant
        val token = accessToken
        if (address == null || token == null) {
            answer.setText(R.string.not_logged_in)
            return
        }
        answer.setText(R.string.picking_clients_loading)
        thread {
            val page = runCatching { client.clients(address, token) }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                answer.text = ""
                if (page == null || page.clients.isEmpty()) {
                    ScanFeedback.show(this, answer, getString(R.string.picking_clients_empty), warning = true)
                    return@runOnUiThread
                }
                val labels = listOf("${getString(R.string.picking_client_all_orders)} · ${page.totalOrders}") +
                    page.clients.map { "${it.clientName} · ${it.orders}" }
                AlertDialog.Builder(this)
                    .setTitle(R.string.picking_client_title)
                    .setItems(labels.toTypedArray()) { _, which ->
                        val chosen = if (which == 0) null else page.clients[which - 1]
                        // Row 0 means all clients, so row n maps to clients[n-1]; for example row
                        // 2 picks clients[1]. Choosing the current filter again does nothing; a
                        // new filter clears the selection and the place filter and reads the board
                        // again.
                        if (chosen?.clientId == clientFilter?.clientId) return@setItems
                        clientFilter = chosen
                        selectedKey = PickSelecting.NONE
                        placeFilter = null
                        load(false)
                    }
                    .show()
            }
        }
    }

    private fun showCompleted() {
        // Rows follow both the client filter and the current query; a truncated history adds a
        // last row saying only the latest LIMIT rows are shown.
        val rows = feedback.completed(clientFilter?.clientId, query)
        val lines = rows.map { "${it.name} · ${it.picked} из ${it.required}${if (it.source.isBlank()) "" else " · ${it.source}"}" } +
            if (feedback.truncated) listOf("Показаны последние ${PickingWorkFeedback.LIMIT}") else emptyList()
        AlertDialog.Builder(this)
            .setTitle("Собрано")
            .setItems(lines.toTypedArray(), null)
            .setPositiveButton(R.string.work_continue, null)
            .show()
    }

    private fun applyPlace(filter: PickPlaceCode.Filter) {
        // A place filter drops the selection and resets the window; the found message counts the
        // cards left visible.
        placeFilter = filter
        selectedKey = PickSelecting.NONE
        windowStart = 0
        render()
        ScanFeedback.show(this, answer, PickPlaceCode.found(filter, visibleCards()), success = true)
    }

    // ── Scans ──

    private fun submit(raw: String, method: String = "scan") {
        // Checks run in a fixed order: empty code, a scan already being resolved, a match on the
        // selected card, a place on the board, a code that looks like a place, and last a mismatch
        // or a blocked selection.
        val code = raw.trim()
        if (code.isEmpty()) {
            answer.setText(R.string.picking_scan_hint)
            return
        }
        // One scan is resolved at a time; the code stays in the field for a retry.
        if (resolvingScan) return
        // Only a card that is selected and accepts this code gets the scan.
        val card = selection.selectedTarget(cards, selectedKey, code)
        if (card != null) {
            scanCard(card, code, 1, method, false)
            return
        }
        // A code of a box, pallet or cell filters the board.
        PickPlaceCode.match(cards, code)?.let {
            clearScanInput()
            applyPlace(it)
            return
        }
        // A code that looks like a place but is not on the board is searched by the server on a
        // summary board; whole orders are all loaded, so there it is reported missing at once.
        val kind = PickPlaceCode.looksLike(code)
        if (kind != null) {
            clearScanInput()
            if (fullOrders) {
                ScanFeedback.show(this, answer, PickPlaceCode.missing(PickPlaceCode.Filter(kind, code)))
            } else {
                // Not on the loaded pages: the server searches the whole queue for the place.
                placeSearch = PickPlaceCode.Filter(kind, code)
                answer.setText(R.string.picking_place_searching)
                // The place code becomes the server query; the place chip later puts the typed
                // search back.
                query = code
                load(false)
            }
            return
        }
        // The field is cleared and the reason is shown, so a code that matched nothing is never
        // queued.
        val block = PickSelecting.blocked(cards, selectedKey)
        clearScanInput()
        ScanFeedback.show(
            this,
            answer,
            if (block != null) {
                PickFlow.selectionNote(null, block)
            } else {
                "Код не совпадает с выбранной карточкой · скан не отправлен"
            },
        )
    }

    private fun scanCard(card: PickBoard.Card, code: String, qty: Int, method: String, confirmRepeat: Boolean) {
        // Summary cards are resolved to an exact target on a worker thread; whole-order cards are
        // queued here for the first actionable line whose barcodes match.
        val address = tenant
        val token = accessToken
        if (address == null || token == null) {
            ScanFeedback.show(this, answer, getString(R.string.not_logged_in))
            return
        }
        scanNotice = null
        if (!fullOrders) {
            // Set before the worker starts, so a second scan during the resolve is ignored by
            // submit.
            resolvingScan = true
            renderWorkFeedback()
            // The action receives the load generation and the selected key at scan time, so it can
            // tell whether the board changed meanwhile.
            thread(
                block = ResolveSummaryScanAction(
                    this, card, code, PickSelecting.keyOf(card), clientFilter?.clientId, loadGeneration,
                    selectedKey, retryScope(), address, token, qty, method, confirmRepeat,
                ),
            )
            return
        }
        // A demonstration card (whole orders) queues the scan for its order as built.
        val entry = card.entries.firstOrNull { entry ->
            PickWorkspace.actionable(entry.line) &&
                PickBarcodes.codes(entry.line.barcode, entry.line.mpBarcodes, entry.line.cardBarcodes)
                    .any { PickBarcodes.same(it.value, code) }
        } ?: return
        // No matching actionable line leaves the code in the field without feedback. Each queued
        // scan gets a new operation ID from the client.
        val enqueued = runCatching {
            queue.enqueue(
                QueuedPickScan(entry.order.id, code, qty, method, client.newOperationId(), sessionInstanceId, confirmRepeat),
            )
        }
        if (enqueued.isFailure) {
            // The code stays in the field, so the same scan can be retried.
            ScanFeedback.show(this, answer, "Не удалось сохранить скан · отметка не сделана", persistent = true)
            return
        }
        clearScanInput()
        answer.text = getString(R.string.receiving_sending, code)
        updateFlushButton()
        pumpScan()
    }

    /**
     * Sends the next eligible queued scan (or quantity batch) under the retry controller.
     * [explicit] ignores the retry delay; [operationId] limits sending to that operation.
     */
    internal fun pumpScan(explicit: Boolean = false, operationId: String? = null) {
        // Removing pumpLater first keeps a single delayed send; every return path either posts a
        // new delay, waits for the thread, or returns when nothing can be sent.
        handler.removeCallbacks(pumpLater)
        val scope = retryScope() ?: return
        val address = tenant ?: return
        val pending = queue.pending()
        // When nothing is eligible, the controller gives the wait until the next retry, if there
        // is one, and that wait is posted.
        val head = retry.eligible(scope, pending, explicit, operationId)
        if (head == null) {
            retry.nextDelay(scope, pending)?.let { handler.postDelayed(pumpLater, it) }
            updateFlushButton()
            return
        }
        // A refused ticket returns without posting a delay.
        val ticket = retry.begin(scope, head, durableSupported(), explicit) ?: return
        // A non-empty batch means the head belongs to a quantity batch, which is sent as one
        // request; otherwise only the head scan goes out.
        val batch = PickQuantityBatch.chunk(head, pending, PermitsSendFilter(scope))
        // The generation and owner at send time are passed to settle, so outcomes for an older
        // board do not edit the current one.
        val generation = loadGeneration
        val owner = currentFeedbackOwner()
        // A single-line order is remembered so a replayed completion can still be shown as done.
        orders.firstOrNull { it.lines.singleOrNull()?.summaryCardKey == head.summaryCardKey }?.let {
            // Only orders with exactly one line whose card key equals the head's are remembered.
            recovered.remember(owner, head, it, it.clientId)
        }
        thread {
            // A batch reply lists its confirmed scans plus at most one unconfirmed scan; any
            // exception gives an empty list.
            val results: List<Pair<QueuedPickScan, PickScanOutcome>> = runCatching {
                if (batch.isNotEmpty()) {
                    queue.sendQuantityBatch(
                        address, scope.token, batch.map { it.operationId }, client, ReceiptStillCurrent(this, scope),
                    )?.let { it.confirmed + listOfNotNull(it.unconfirmed) }.orEmpty()
                } else {
                    listOfNotNull(
                        queue.sendNext(address, scope.token, sessionInstanceId, client, head.operationId, SentStillCurrent(this, scope)),
                    )
                }
            }.getOrDefault(emptyList())
            runOnUiThread {
                // Nothing sent counts as an unknown outcome, so the controller backs off and retries.
                val last = results.lastOrNull() ?: (head to PickScanOutcome(ok = false, code = "not_sent", networkError = true))
                // The controller is told the outcome before the destroyed check, so its state for
                // this ticket is always closed. A logged-out session gets an empty scope.
                val decision = retry.finish(
                    ticket,
                    retryScope() ?: PickRetryController.Scope("", "", "", ""),
                    last.second,
                    last.first.operationId,
                )
                if (isDestroyed) return@runOnUiThread
                // Outcomes change the board and the feedback only when the controller adopts them.
                if (decision.adopt) results.forEach { (scan, outcome) -> settle(scan, outcome, generation, owner) }
                updateFlushButton()
                renderWorkFeedback()
                // A retry delay is posted, and continueNow sends the next queued scan at once;
                // both may apply.
                decision.retryMillis?.let { handler.postDelayed(pumpLater, it) }
                if (decision.continueNow) pumpScan()
            }
        }
    }

    private fun settle(scan: QueuedPickScan, outcome: PickScanOutcome, generation: Int, owner: String) {
        // The receipt is recorded for recovery before anything else, so a completion can be proven
        // later even if the board moved on.
        recovered.receipt(owner, scan, outcome, System.currentTimeMillis())
        val story = PickFlow.scanStory(outcome, scan.qty, queuedOffline = outcome.networkError)
        // On whole orders a scan is current when no reload happened since it was sent; summary
        // boards use SummaryStillCurrent for the generation, scan and owner.
        val current = if (fullOrders) generation == loadGeneration else SummaryStillCurrent(this, generation, scan, owner)()
        if (PickingWorkFeedback.confirmedNew(
                outcome.ok, outcome.networkError, outcome.idempotent, outcome.stale, outcome.needsRepeatConfirmation,
            )
        ) {
            // A confirmed scan on a current summary board updates its card locally through the
            // selection session, without a reload.
            if (!fullOrders && current) {
                orders = selection.applyConfirmed(orders, scan.summaryCardKey, scan.qty, scan.operationId)
                rebuildCards()
                render()
            }
            cardFor(scan)?.let { card ->
                // Full orders are read again below, so their line counts come from the outcome.
                val (picked, required) = if (fullOrders) outcome.linePickedQty to outcome.lineQuantity else card.picked to card.required
                // Picked is capped at required. For example, an outcome of 6 picked of 5 required
                // shows 5 of 5, marked done.
                feedback.accept(
                    scan.operationId, PickSelecting.keyOf(card), card.productName, scan.barcode,
                    card.entries.firstOrNull()?.order?.clientId ?: 0, card.place,
                    picked.coerceAtMost(required), required, if (fullOrders) picked >= required else card.remaining <= 0,
                    System.currentTimeMillis(),
                )
            }
            // Full orders are read again so the board shows the server's counts.
            if (fullOrders) load(false)
        }
        // Headline and detail are joined on separate lines, leaving out blank parts.
        ScanFeedback.show(
            this,
            answer,
            listOf(story.headline, story.detail).filter { it.isNotBlank() }.joinToString("\n"),
            success = story.accepted,
            pending = story.queuedOffline,
        )
        // A scan that needs repeat confirmation skips the refresh and the quantity dialog; the
        // dialog decides what happens next.
        if (story.askRepeatConfirmation) {
            askRepeat(scan, story.headline)
            return
        }
        // A reload asked for by the outcome keeps this scan's card selected when it is still on
        // the board.
        if (story.refreshQueue) load(false, scan.summaryCardKey.ifBlank { null })
        val card = cardFor(scan) ?: return
        // The quantity dialog opens only on a current summary board and only when PickQuantityPlan
        // allows it for the mode, the outcome and the card's remaining count.
        if (!fullOrders && current &&
            PickQuantityPlan.canOpen(mode, scan, outcome, card.remaining, scan.expectedProductId.ifBlank { null })
        ) {
            askQuantity(scan, card)
        }
    }

    /**
     * Looks up the card by the scan's summary key first; otherwise by order and line (a blank line
     * ID matches any line) plus a barcode match.
     */
    private fun cardFor(scan: QueuedPickScan): PickBoard.Card? =
        cards.firstOrNull { scan.summaryCardKey.isNotBlank() && PickSelecting.keyOf(it) == scan.summaryCardKey }
            ?: cards.firstOrNull { card ->
                card.entries.any { it.order.id == scan.orderId && (scan.lineId.isBlank() || it.line.lineId == scan.lineId) } &&
                    PickBarcodes.codes(card.barcode, card.mpBarcodes, card.cardBarcodes).any { PickBarcodes.same(it.value, scan.barcode) }
            }

    private fun askRepeat(scan: QueuedPickScan, message: String) {
        // The refused scan was not applied; a row kept for review is dropped before the repeat.
        retryScope()?.let { scope ->
            queue.pending().firstOrNull { it.operationId == scan.operationId }?.let { queue.retireProven(it, scope.owner) }
        }
        // Once a repeat is accepted, the same barcode, quantity and method are scanned again with
        // confirmRepeat true on the card that still matches; if none matches, the reason is shown.
        updateFlushButton()
        AlertDialog.Builder(this)
            .setTitle(R.string.picking_repeat_title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.picking_repeat_yes) { _, _ ->
                val card = cardFor(scan)
                if (card == null) {
                    ScanFeedback.show(this, answer, PickFlow.selectionNote(null, PickSelecting.blocked(cards, scan.summaryCardKey)))
                    return@setPositiveButton
                }
                selectedKey = PickSelecting.keyOf(card)
                renderSelection()
                scanCard(card, scan.barcode, scan.qty, scan.method, true)
            }
            .setNegativeButton(R.string.picking_repeat_no) { _, _ ->
                ScanFeedback.show(this, answer, getString(R.string.picking_repeat_refused), warning = true)
            }
            .show()
    }

    private fun askQuantity(first: QueuedPickScan, card: PickBoard.Card) {
        // The scanned unit is already counted, so the total may reach the rest plus that unit.
        val max = card.remaining + first.qty
        // With 4 remaining and a first scan of 1, max is 5. Entering 5 plans 4 more units;
        // entering 1 plans nothing; 0, blank text or 6 shows an error.
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setHint(R.string.picking_qty_hint)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.picking_qty_title)
            .setMessage("Сколько всего штук «${card.productName}» взято, вместе с отсканированной? Не больше $max")
            .setView(input)
            .setPositiveButton(R.string.picking_accept) { _, _ ->
                val total = input.text.toString().trim().toIntOrNull()
                when {
                    total == null || total < 1 -> ScanFeedback.show(this, answer, getString(R.string.picking_qty_invalid))
                    total > max -> ScanFeedback.show(this, answer, getString(R.string.picking_qty_too_much))
                    total > first.qty -> planQuantity(first, total)
                }
                ScanFeedback.focus(this)
            }
            .setNegativeButton("Только скан") { _, _ -> ScanFeedback.focus(this) }
            .show()
    }

    private fun planQuantity(first: QueuedPickScan, total: Int) {
        // The product comes from the scan's expected product, else from the first line of its
        // card, else an empty string.
        val address = tenant
        val token = accessToken
        if (address == null || token == null) return
        val generation = loadGeneration
        val owner = currentFeedbackOwner()
        val productId = first.expectedProductId.ifBlank {
            cardFor(first)?.entries?.firstOrNull()?.line?.productId.orEmpty()
        }
        val planner = SummaryPlanner(first, clientFilter?.clientId, address, token, total, productId, durableSupported(), this)
        // The plan read counts as resolving, so new scans are ignored until it returns.
        resolvingScan = true
        renderWorkFeedback()
        thread {
            val planned = runCatching {
                // Planning is abandoned when the board or owner changes, or when its deadline
                // passes.
                PickQuantityReads.withDeadline(
                    stillWanted = SummaryStillCurrent(this, generation, first, owner),
                    action = planner,
                )
            }
            runOnUiThread {
                resolvingScan = false
                renderWorkFeedback()
                if (isDestroyed) return@runOnUiThread
                // An IllegalStateException shows its own message; any other failure shows the
                // generic message, and nothing is queued.
                val (requests, group) = planned.getOrElse {
                    ScanFeedback.show(
                        this,
                        answer,
                        (it as? IllegalStateException)?.message
                            ?: "Количество не сохранено · проверьте связь и введите его снова",
                        persistent = true,
                    )
                    return@runOnUiThread
                }
                val saved = runCatching {
                    // The planned requests are queued as one batch under a fresh group ID; a
                    // failed save queues nothing.
                    queue.enqueueBatch(PickQuantityBatch.optIn(requests, UUID.randomUUID().toString(), group))
                }
                if (saved.isFailure) {
                    ScanFeedback.show(
                        this,
                        answer,
                        "Количество не сохранено · сначала отправьте накопленные сканы",
                        persistent = true,
                    )
                    return@runOnUiThread
                }
                // The message counts only the extra units: a total of 5 after a first scan of 1
                // shows 4.
                ScanFeedback.show(this, answer, "Сохранено ещё ${total - first.qty} шт · отправляю", pending = true, vibrate = false)
                updateFlushButton()
                pumpScan()
            }
        }
    }

    // ── Flush and receipt checks ──

    private fun flush() {
        // Without a login nothing happens; during a review or with an empty queue only a message
        // is shown.
        val scope = retryScope()
        val address = tenant
        if (scope == null || address == null) {
            ScanFeedback.show(this, answer, getString(R.string.not_logged_in))
            return
        }
        if (legacyResolving) return
        val pending = queue.pending()
        if (pending.isEmpty()) {
            answer.setText(R.string.picking_flush_zero)
            return
        }
        answer.setText(R.string.picking_flushing)
        // Sendable scans go now; only what cannot be sent again is settled by receipt.
        if (retry.eligible(scope, pending, explicit = true) != null) {
            pumpScan(true)
            return
        }
        // Only this owner's scans that can be checked by receipt are reviewed; others are listed,
        // at most five lines, as waiting.
        val historical = PickQueueRecovery.verifiable(pending, scope.owner)
        if (historical.isEmpty()) {
            ScanFeedback.show(
                this,
                answer,
                "Сохранённые сканы ждут разбора:\n" + PickQueueRecovery.previewLines(pending, scope.owner).take(5).joinToString("\n"),
                pending = true,
            )
            return
        }
        legacyResolving = true
        updateFlushButton()
        renderWorkFeedback()
        // An unknown capability actor is passed as 0.
        thread(block = FlushQueueAction(historical, this, scope, address, capabilityActor ?: 0))
    }

    private companion object {
        /**
         * The camera request code links onActivityResult to its launch; the search pause is 400
         * ms.
         */
        const val REQUEST_CAMERA = 51
        const val SEARCH_DELAY_MS = 400L
    }
}
