/*
 * Runs the picking screen for one order. onCreate merges the card context from the intent with the
 * snapshot saved for this order, writes the result back, and load() fetches the order detail on a
 * plain thread. Each operator action (scan, manual quantity, not found, card shortage, whole box,
 * source switch, line dobor, card dobor, marking the whole card) runs its network work on a
 * background thread and posts the answer back with runOnUiThread. On the UI thread the code first
 * checks isDestroyed, and on many paths also checks that loadGeneration, the card key or the
 * operator have not changed. The flags sending, changingOrder, wholeBoxBusy and notFoundBusy are
 * the shared state busy() reads to allow one operation at a time. Several operations are written
 * to preferences before they are sent, so resumePending can continue one of them after a later
 * load.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.UUID
import ru.elmelix.tds.core.CardDoborClient
import ru.elmelix.tds.core.CardDoborFlow
import ru.elmelix.tds.core.CardDoborResult
import ru.elmelix.tds.core.DoborClient
import ru.elmelix.tds.core.DoborRules
import ru.elmelix.tds.core.PartialShortageCardContext
import ru.elmelix.tds.core.PartialShortageClient
import ru.elmelix.tds.core.PartialShortageFlow
import ru.elmelix.tds.core.PartialShortageRequest
import ru.elmelix.tds.core.PartialShortageResult
import ru.elmelix.tds.core.PhotoScanKeyBridge
import ru.elmelix.tds.core.PhotoScanKeyHost
import ru.elmelix.tds.core.PickExecutionClient
import ru.elmelix.tds.core.PickExecutionCollector
import ru.elmelix.tds.core.PickExecutionNavigation
import ru.elmelix.tds.core.PickExecutionProgress
import ru.elmelix.tds.core.PickExecutionRunner
import ru.elmelix.tds.core.PickFlow
import ru.elmelix.tds.core.PickNotFoundCard
import ru.elmelix.tds.core.PickNotFoundReason
import ru.elmelix.tds.core.PickNotFoundResult
import ru.elmelix.tds.core.PickNotFoundTarget
import ru.elmelix.tds.core.PickOrder
import ru.elmelix.tds.core.PickOrderLine
import ru.elmelix.tds.core.PickOtherPlace
import ru.elmelix.tds.core.PickOtherPlaces
import ru.elmelix.tds.core.PickQuantityReads
import ru.elmelix.tds.core.PickScanMethod
import ru.elmelix.tds.core.PickScanMode
import ru.elmelix.tds.core.PickScanOutcome
import ru.elmelix.tds.core.PickScanStore
import ru.elmelix.tds.core.PickScopedScan
import ru.elmelix.tds.core.PickSourceSwitch
import ru.elmelix.tds.core.PickWorkspace
import ru.elmelix.tds.core.PickingClient
import ru.elmelix.tds.core.PickingOfflineQueue
import ru.elmelix.tds.core.QueuedPickScan
import ru.elmelix.tds.core.SavedCardDobor
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.ScanStory
import ru.elmelix.tds.core.TenantAddress
import ru.elmelix.tds.core.WholeBoxMissingClient
import ru.elmelix.tds.core.WholeBoxMissingFlow
import ru.elmelix.tds.core.afterScan

/**
 * Screen of one pick order: scans its lines, takes quantities, reports what is missing and
 * changes the source box. Extras: "orderId", "title" and the card context ("summaryCardKey",
 * "clientId", "sheetId", "warehouseCode", "orderIds", "phoneMode", "takeQty", "takeKey"); the
 * context saved for this order is restored when the intent names no card key or the same one.
 */
open class PickingOrderActivity : TdsActivity(), PhotoScanKeyHost {
    /**
     * When true, onCreate skips the sign-in check and send() posts the scan directly instead of
     * through the offline queue.
     */
    open val isDemonstration: Boolean = false
    /**
     * Parsed again from Session on every read. A base URL that fails to parse gives null, which
     * onCreate and session() both treat as not signed in.
     */
    open val tenant: TenantAddress?
        get() = Session(this).baseUrl?.let { runCatching { TenantAddress.parse(it) }.getOrNull() }
    /**
     * Read from Session on every access, so a token replaced elsewhere is picked up by the next
     * request.
     */
    open val accessToken: String?
        get() = Session(this).accessToken

    /**
     * Open factories, so a subclass can supply its own client or queue store. client and queue
     * call them lazily, on first use.
     */
    open fun createClient(): PickingClient = PickingClient(HttpUrlClient(), AndroidJson())
    open fun createQueueStore(): PickScanStore = PrefsPickQueueStore(this)

    /** Opens the next order of the same card context and closes this one. */
    open fun openNextOrder(next: PickOrder) {
        // Carries the whole card context forward, so the next screen's onCreate rebuilds the same
        // card scope without a saved snapshot.
        val intent = Intent(this, PickingOrderActivity::class.java)
            .putExtra("orderId", next.id)
            .putExtra("title", next.title)
            .putExtra("summaryCardKey", summaryCardKey)
            .putExtra("warehouseCode", cardWarehouseCode)
            .putExtra("orderIds", orderIds.toIntArray())
            .putExtra("phoneMode", phoneMode)
            .putExtra("takeQty", takeQty)
            .putExtra("takeKey", takeKey)
        // clientId and sheetId are put only when known. onCreate reads a missing int as 0 and maps
        // any value not above 0 back to null.
        cardClientId?.let { intent.putExtra("clientId", it) }
        cardSheetId?.let { intent.putExtra("sheetId", it) }
        // finish() follows startActivity, so the finished order's screen does not stay on the back
        // stack under the next one.
        startActivity(intent)
        finish()
    }

    /**
     * The feedback line that say() and result.append write to.
     */
    lateinit var result: TextView
    val client by lazy { createClient() }
    /**
     * Created on first use, from the store returned by createQueueStore().
     */
    val queue by lazy { PickingOfflineQueue(createQueueStore()) }

    @Volatile
    var summaryCardKey: String = ""
    /**
     * The three card filters are sent with every order detail and card page request. Only onCreate
     * assigns them.
     */
    var cardClientId: Int? = null
        private set
    var cardSheetId: Int? = null
        private set
    /**
     * An empty string means the card filter has no warehouse.
     */
    var cardWarehouseCode: String = ""
        private set

    /** Bumped by every load, so answers of an older load are dropped. */
    @Volatile
    var loadGeneration: Int = 0
        private set
    /**
     * True while a scan, flush, card execution or line dobor request is in flight. It disables the
     * flush button and makes busy() refuse new actions.
     */
    var sending = false
    /**
     * Set before a source switch is sent or re-checked. While true, busy() refuses other actions
     * and the flush button is disabled.
     */
    var changingOrder = false
    /**
     * While true, scan() refuses every code with the source-switch warning.
     */
    var switchUnverified = false
    /**
     * Set by confirmWholeBox and runWholeBox. runWholeBox clears it when its answer arrives,
     * before the isDestroyed check.
     */
    var wholeBoxBusy = false

    /**
     * 0 when the intent has no order. load() then reports that no order is chosen and sends
     * nothing.
     */
    private var orderId = 0
    /**
     * Kept only so it can be handed to the next order and stored in the saved snapshot.
     */
    private var orderIds: List<Int> = emptyList()
    /**
     * phoneMode, takeQty and takeKey are carried through unchanged: into the snapshot and into the
     * next order's intent.
     */
    private var phoneMode = false
    private var takeQty = 0
    private var takeKey = ""
    @Volatile
    private var order: PickOrder? = null
    /**
     * Covers the not-found, card shortage and card dobor workers; busy() counts it as busy.
     */
    private var notFoundBusy = false
    /**
     * Lets only the first successful load replace the feedback line with the scan hint. Later
     * reloads keep the last operation's message.
     */
    private var loaded = false
    @Volatile
    private var cardScopeSerial = 0
    /** Code and line of the last accepted scan; manual quantity continues it. */
    private var lastScan: Pair<String, String>? = null
    /**
     * One per activity instance. It is sent with each queued scan, direct send, flush and prepared
     * card plan.
     */
    private val sessionInstanceId = UUID.randomUUID().toString()
    /**
     * One JSON adapter, shared by every client and flow this screen creates.
     */
    private val json = AndroidJson()
    private lateinit var workspace: PickWorkspaceView
    private lateinit var buffer: EditText
    /**
     * Null until onCreate builds it; onDestroy uses a null-safe call, so destroying before it
     * exists is harmless.
     */
    private var detector: ScanBurstDetector? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picking_order)
        result = findViewById(R.id.result)
        buffer = findViewById(R.id.buffer)
        // The sign-in check runs before any extra is read, so a screen without a session never
        // loads or saves a context.
        if (!isDemonstration && (tenant == null || accessToken.isNullOrBlank())) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        // The snapshot is looked up by this orderId, so it must be read first.
        orderId = intent.getIntExtra("orderId", 0)
        // The card context comes with the intent; the one saved for this order is used when the
        // intent names no card or the same card (the queue saves the list's filters before opening).
        val saved = Session(this).baseUrl?.let { PrefsPickingContext.load(this, it, orderId) }
            ?.takeIf { !intent.hasExtra("summaryCardKey") || it.summaryCardKey == intent.getStringExtra("summaryCardKey") }
        // The intent's key wins. The saved key is used only when the intent has none, and an empty
        // string means no card.
        summaryCardKey = intent.getStringExtra("summaryCardKey") ?: saved?.summaryCardKey.orEmpty()
        // Whenever a snapshot exists, its values win, even when they are null. For example, saved
        // clientId null and intent clientId 5 give null.
        cardClientId = if (saved != null) saved.clientId else intent.getIntExtra("clientId", 0).takeIf { it > 0 }
        cardSheetId = if (saved != null) saved.sheetId else intent.getIntExtra("sheetId", 0).takeIf { it > 0 }
        cardWarehouseCode = saved?.warehouseCode ?: intent.getStringExtra("warehouseCode").orEmpty()
        // The remaining fields follow the same rule: the saved value when a snapshot matched,
        // otherwise the intent's value.
        orderIds = saved?.orderIds ?: intent.getIntArrayExtra("orderIds")?.toList().orEmpty()
        phoneMode = saved?.phoneMode ?: intent.getBooleanExtra("phoneMode", false)
        takeQty = saved?.takeQty ?: intent.getIntExtra("takeQty", 0)
        takeKey = saved?.takeKey ?: intent.getStringExtra("takeKey").orEmpty()
        // Writes the merged context back, so reopening this order without extras restores the same
        // card.
        rememberPickingContext()

        // Falls back to a generated title built from the order number when the intent has none.
        // renderOrder replaces it once the detail arrives.
        findViewById<TextView>(R.id.title).text = intent.getStringExtra("title") ?: "Заказ #$orderId"
        // The workspace calls back with a line when the operator asks for its other places, and
        // otherPlaces opens the dialog for it.
        workspace = PickWorkspaceView(this, tenant?.baseUrl, accessToken) { line -> otherPlaces(line) }
        // The burst detector's argument is ignored: accept() reads the buffer itself.
        // runOnUiThread keeps accept on the main thread whatever thread the scheduler calls back
        // on.
        detector = ScanBurstDetector(HandlerScheduler()) { _ -> runOnUiThread { accept() } }
        // Every text change in the hidden scan field goes to the detector. The detector decides
        // when a burst has ended and a scan is complete.
        buffer.addTextChangedListener(ScanInputWatcher(detector!!))
        findViewById<Button>(R.id.accept).setOnClickListener { accept() }
        findViewById<Button>(R.id.manualQty).setOnClickListener { manualQty() }
        findViewById<Button>(R.id.notFound).setOnClickListener { notFound() }
        findViewById<Button>(R.id.pause).setOnClickListener { pause(leave = true) }
        findViewById<Button>(R.id.nextOrder).setOnClickListener { showNext() }
        findViewById<Button>(R.id.flush).setOnClickListener { flush() }
        findViewById<Button>(R.id.cardScope).setOnClickListener { confirmCardDone() }
        findViewById<Button>(R.id.cardDoborScope).setOnClickListener { cardDobor() }
        findViewById<Button>(R.id.dobor).setOnClickListener { lineDobor() }
        // The order's own sheet takes precedence over the card's sheet. With neither, the scanner
        // screen is not opened.
        findViewById<Button>(R.id.scanner).setOnClickListener {
            val sheet = order?.sheetId ?: cardSheetId
            if (sheet == null) {
                say(getString(R.string.picking_order_no_sheet), warning = true)
            } else {
                startActivity(FbsScannerActivity.intentFor(this, sheet, orderId))
            }
        }
        // Called before the order exists, so buttons that need an order start hidden.
        renderButtons()
        result.text = "Загружаю заказ…"
        load()
    }

    override fun onDestroy() {
        detector?.destroy()
        super.onDestroy()
    }

    /**
     * PickFlow.leaveWarning decides whether leaving needs a prompt. Null means the normal back
     * action runs.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val warning = PickFlow.leaveWarning(order)
        if (warning == null) {
            super.onBackPressed()
            return
        }
        // Three outcomes: pause and leave (leaves only if the pause succeeds), leave anyway, or
        // stay.
        AlertDialog.Builder(this)
            .setTitle(R.string.picking_leave_title)
            .setMessage(warning)
            .setPositiveButton(R.string.picking_pause_and_leave) { _, _ -> pause(leave = true) }
            .setNeutralButton(R.string.picking_leave_anyway) { _, _ -> finish() }
            .setNegativeButton(R.string.picking_leave_stay, null)
            .show()
    }

    // --- Loading and rendering ---

    private fun load() {
        // session() already shows the sign-in message when it returns null.
        val (address, token) = session() ?: return
        if (orderId <= 0) {
            say("Заказ не выбран")
            return
        }
        // Incremented before the thread starts. For example, load A takes generation 3 and load B
        // takes 4; A's late answer sees 3 != 4 and is dropped.
        val generation = ++loadGeneration
        // Captured on the UI thread, so the request uses the key as it was when the load started.
        val key = summaryCardKey
        Thread {
            // An exception gives false to null, the same answer as a failed request, so the
            // connection message is shown.
            val answer = runCatching {
                client.queueOrderDetail(address, token, orderId, key, cardClientId, cardSheetId, cardWarehouseCode)
            }.getOrDefault(false to null)
            runOnUiThread {
                if (isDestroyed || generation != loadGeneration) return@runOnUiThread
                val detail = answer.second
                // first is whether the request succeeded. A successful answer with no detail means
                // the order is no longer in the queue.
                when {
                    !answer.first -> say("Не удалось загрузить заказ — проверьте связь")
                    detail == null -> say(getString(R.string.picking_order_not_in_queue), warning = true)
                    else -> {
                        if (!loaded) result.text = getString(R.string.picking_scan_hint)
                        loaded = true
                        // Confirmed detail, so the lines are replaced as they are, and no
                        // next-order hint is shown.
                        renderOrder(true, detail, false)
                        // Only after a successful load, with the same generation, so any saved
                        // operation resumes against fresh lines.
                        resumePending(address, token, generation)
                    }
                }
            }
        }.start()
    }

    /**
     * Shows [fresh]. A confirmed detail replaces the lines; lines from a scan answer keep the card
     * keys and catalogue fields of the lines already shown. With [advance] a completed order points
     * to the next one.
     */
    fun renderOrder(confirmed: Boolean, fresh: PickOrder, advance: Boolean) {
        // previous is what the screen showed before this call; it is null only before the first
        // render.
        val previous = order
        // A confirmed detail or a first render is shown as it is. A scan answer's lines keep the
        // previous scope (retainScope) and are then filled with catalogue fields from the previous
        // lines.
        val shown = if (confirmed || previous == null) fresh else fresh.copy(
            lines = PickWorkspace.withCatalogue(PickScopedScan.retainScope(previous.lines, fresh.lines), previous.lines),
        )
        order = shown
        findViewById<TextView>(R.id.title).text = shown.title
        // Client name, summary and deadline note, with blank parts dropped and the rest joined
        // into one line.
        findViewById<TextView>(R.id.summary).text = listOf(
            shown.clientName,
            PickFlow.summaryText(shown),
            PickFlow.deadlineNote(shown.deadlineAt, System.currentTimeMillis()),
        ).filter { it.isNotBlank() }.joinToString(" · ")
        workspace.render(shown)
        renderButtons()
        // Card totals are re-read only after a confirmed detail, not after every scan answer.
        if (confirmed) renderCardScope(shown)
        // The completion hint is appended to the scan message rather than replacing it.
        if (advance && shown.complete) {
            result.append("\nЗаказ собран · нажмите «Следующий заказ»")
        }
    }

    /**
     * Recomputes the visibility of every optional button from the current order and the saved
     * state.
     */
    private fun renderButtons() {
        val current = order
        fun show(id: Int, visible: Boolean) {
            findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
        }
        // The scanner button needs a sheet, either from the order or from the card filter.
        show(R.id.scanner, (current?.sheetId ?: cardSheetId) != null)
        show(R.id.cardScope, summaryCardKey.isNotBlank() && current != null)
        // Shown when at least one line passes canOfferDobor.
        show(R.id.dobor, current != null && current.lines.any { canOfferDobor(current, it) })
        // Shown only for a saved card dobor that is unfinished and belongs to the current
        // operator. A store read error hides it.
        val owner = PrefsSourceSwitchPending.owner(this)
        show(R.id.cardDoborScope, owner != null && runCatching { PrefsCardDoborStore(this).read() }
            .getOrNull()?.let { !it.finished && it.ownerKey == owner } == true)
        updateFlushButton()
    }

    /** Reads the card totals in the background; the answer is shown only for the same scope. */
    private fun renderCardScope(shown: PickOrder) {
        // Bumped before the early returns. Even a call that reads nothing therefore makes any
        // older totals answer stale.
        val serial = ++cardScopeSerial
        val key = summaryCardKey
        // With no next line, or no operator, tenant, token or card key, no totals are read and the
        // button keeps its text.
        val line = PickWorkspace.next(shown) ?: return
        val owner = PrefsSourceSwitchPending.owner(this) ?: return
        val address = tenant ?: return
        val token = accessToken ?: return
        if (key.isBlank()) return
        // The check bundles serial, operator, tenant, card key, order and line for
        // renderCardScopeSameScope.
        val check = RenderCardScopeSameScopeCheck(this, serial, owner, address, key, shown, line)
        Thread {
            val page = runCatching {
                // Any failure, including one raised by the deadline wrapper, gives null, and the
                // thread ends without touching the button.
                PickQuantityReads.withDeadline(stillWanted = check) {
                    PickExecutionClient(HttpUrlClient(), json)
                        .page(address, token, key, null, cardClientId, cardSheetId, cardWarehouseCode)
                }
            }.getOrNull() ?: return@Thread
            runOnUiThread {
                // Checked again on the UI thread, because the scope can change between the read
                // and the post.
                if (isDestroyed || !check()) return@runOnUiThread
                findViewById<Button>(R.id.cardScope).text =
                    "Собрать всю карточку · ${page.targetTotal} поз. · ${page.remainingTotal} шт"
            }
        }.start()
    }

    /**
     * Passes the current loadGeneration, so the generation part always holds at that moment. The
     * serial is what rejects an answer after a newer render.
     */
    fun renderCardScopeSameScope(
        serial: Int,
        owner: String,
        address: TenantAddress,
        key: String,
        current: PickOrder,
        line: PickOrderLine,
    ): Boolean = serial == cardScopeSerial &&
        prepareCardNotFoundStillCurrent(loadGeneration, owner, address, current, key, line)

    /** True while the same load, operator, cabinet, order, card and source line are shown. */
    fun prepareCardNotFoundStillCurrent(
        generation: Int,
        owner: String,
        address: TenantAddress,
        current: PickOrder,
        key: String,
        line: PickOrderLine,
    ): Boolean = !isDestroyed && generation == loadGeneration && key == summaryCardKey &&
        PrefsSourceSwitchPending.owner(this) == owner && tenant?.baseUrl == address.baseUrl &&
        order?.id == current.id &&
        order?.lines?.any { it.lineId == line.lineId && it.stockId == line.stockId } == true

    /**
     * A failed count is taken as 0, which hides the button. The label always shows the count, and
     * the button is enabled only when no send or source switch is running.
     */
    fun updateFlushButton() {
        val pending = runCatching { queue.pendingCount() }.getOrDefault(0)
        findViewById<Button>(R.id.flush).apply {
            visibility = if (pending > 0) View.VISIBLE else View.GONE
            text = "${getString(R.string.picking_flush)} · $pending"
            isEnabled = !sending && !changingOrder
        }
    }

    /**
     * Without an operator nothing is saved. The base URL is stored as an empty string when the
     * session has none.
     */
    fun rememberPickingContext() {
        val owner = PrefsSourceSwitchPending.owner(this) ?: return
        PrefsPickingContext.save(
            this,
            PrefsPickingContext.Snapshot(
                owner, Session(this).baseUrl.orEmpty(), orderId, summaryCardKey, cardClientId,
                cardSheetId, cardWarehouseCode, orderIds, phoneMode, takeQty, takeKey,
            ),
        )
    }

    /** Continues, after a load, the first saved operation that is still open. */
    private fun resumePending(address: TenantAddress, token: String, generation: Int) {
        // Nothing resumes while any operation flag is set. At most one saved operation starts per
        // call; the others wait for later loads.
        if (sending || changingOrder || wholeBoxBusy || notFoundBusy) return
        // The source switch and the line dobor are resumed only for this order. The whole-box,
        // shortage and card plan stores are checked without an order filter.
        val switch = PrefsSourceSwitchPending.read(this)?.takeIf { it.orderId == orderId }
        val dobor = DoborPending.read(this)?.takeIf { it.orderId == orderId }
        when {
            switch != null -> {
                // Set on the UI thread before the check runs, so busy() blocks the operator at
                // once.
                changingOrder = true
                updateFlushButton()
                result.text = "Проверяю сохранённый перенос короба…"
                val check = ResumeSourceSwitchCheck(switch, this, address, token, generation)
                Thread { check() }.start()
            }
            // refreshAfter = true makes runWholeBox reload once the server gives a terminal
            // answer.
            PrefsWholeBoxMissingStore.hasPending(this) -> runWholeBox(refreshAfter = true)
            PrefsPartialShortageStore.hasPending(this) -> resumeShortage(address, token, generation)
            // Passing null is allowed here: with a pending plan, executeCard skips preparation and
            // never needs an order.
            PrefsPickExecutionStore.hasPending(this) -> executeCard(null, summaryCardKey)
            dobor != null -> checkDobor(dobor, address, token)
        }
    }

    // --- Scanning ---

    /** A scan made while a line's photo is zoomed goes to the scan field. */
    override fun consumePhotoScanKey(key: PhotoScanKeyBridge.Key): Boolean = key.typeInto(buffer, findViewById(R.id.accept))

    /**
     * The field is cleared before the empty check, so a bad read never leaves text for the next
     * scan.
     */
    private fun accept() {
        val code = buffer.scannedCode()
        buffer.setText("")
        if (code.isEmpty()) {
            say("Отсканируйте товар или введите штрихкод", warning = true)
            return
        }
        scan(code)
    }

    /**
     * Refusals come in order: no order yet, busy, unverified switch. The early return with say()
     * lets the Unit result end the function.
     */
    private fun scan(code: String) {
        val current = order ?: return say("Заказ ещё загружается", warning = true)
        if (busy()) return
        if (switchUnverified) return say(PickSourceSwitch.SWITCH_UNVERIFIED, warning = true)
        // Without a card scope, the scan is sent unbound and the server decides the line.
        if (summaryCardKey.isBlank()) {
            send(code, 1, PickScanMethod.SCAN, null, false)
            return
        }
        // Within a card, a code must map to one of the card's lines. Otherwise nothing is queued
        // and the server is only asked who owns the code.
        val line = PickScopedScan.target(current, summaryCardKey, code)
        if (line == null) unknownCode(code) else send(code, 1, PickScanMethod.SCAN, line, false)
    }

    /** A code outside the card: asks the server whose code it is. */
    private fun unknownCode(code: String) {
        val (address, token) = session() ?: return
        say("Этого товара нет в выбранной карточке · проверяю, чей это код…", warning = true)
        Thread {
            // Any failure gives null, which shows the message that the owner could not be checked.
            val codeOwners = runCatching { client.codeOwner(address, token, code) }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                say(
                    when {
                        codeOwners == null -> "Код «$code» не из этой карточки · владельца проверить не удалось"
                        // Owners found: each is listed with client, order count and quantity.
                        // Found without owners: a generic message. Not found: the operator is told
                        // to check the item.
                        codeOwners.found && codeOwners.owners.isNotEmpty() ->
                            "Код «$code» не из этой карточки. Он есть у: " + codeOwners.owners.joinToString(", ") {
                                "${it.clientName} (${it.orders} ${PickFlow.ordersWord(it.orders)}, ${it.qty} шт)"
                            }
                        codeOwners.found -> "Код «$code» не из этой карточки · он есть в других заказах"
                        else -> "Код «$code» не найден в задании · проверьте товар"
                    },
                )
            }
        }.start()
    }

    /**
     * Queues the scan and sends it at once; [target] binds it to the card's line. The demonstration
     * sends directly, as it has no authenticated owner for the queue.
     */
    private fun send(code: String, qty: Int, method: String, target: PickOrderLine?, confirmRepeat: Boolean) {
        val current = order ?: return
        val (address, token) = session() ?: return
        // Without a target, the line, stock, product and card key are left empty or null, so the
        // scan is not bound to any card line.
        val scan = QueuedPickScan(
            orderId = current.id,
            barcode = code,
            qty = qty,
            method = method,
            operationId = client.newOperationId(),
            sessionInstanceId = sessionInstanceId,
            confirmRepeat = confirmRepeat,
            lineId = target?.lineId.orEmpty(),
            expectedStockId = target?.stockId,
            summaryCardKey = if (target != null) summaryCardKey else "",
            simplePacking = target?.simplePacking == true,
            expectedClientId = current.clientId,
            expectedProductId = target?.productId.orEmpty(),
        )
        // The scan is stored before sending, so it survives a lost answer. If enqueue throws (for
        // example with requireDisjoint), its message is shown and nothing is sent.
        if (!isDemonstration) {
            try {
                queue.enqueue(scan, requireDisjoint = true)
            } catch (e: Exception) {
                say(e.message ?: "Скан не сохранён")
                return
            }
        }
        // Set before the thread starts and cleared on the UI thread when the answer is posted.
        sending = true
        updateFlushButton()
        Thread {
            val sent = runCatching {
                if (isDemonstration) {
                    // Paired with the scan so the result has the same shape as queue.sendNext's,
                    // whose second item is the outcome.
                    scan to client.sendQueuedPickScan(address, token, scan, sessionInstanceId)
                } else {
                    // Sends the queued entry by its operationId, so a retry reuses the same
                    // operation.
                    queue.sendNext(address, token, sessionInstanceId, client, scan.operationId)
                }
            }.getOrNull()
            runOnUiThread {
                // Cleared before the isDestroyed check, so the flag is never left set.
                sending = false
                updateFlushButton()
                if (isDestroyed) return@runOnUiThread
                answered(scan, sent?.second, target)
            }
        }.start()
    }

    private fun answered(scan: QueuedPickScan, outcome: PickScanOutcome?, target: PickOrderLine?) {
        // No answer means the scan stayed in the queue unsent.
        val story = if (outcome == null) {
            PickFlow.scanStory(PickScanOutcome(ok = false, networkError = true), scan.qty, queuedOffline = true)
        } else {
            // Only a real queue can keep the scan, so demonstration answers are never reported as
            // queued offline.
            PickFlow.scanStory(outcome, scan.qty, queuedOffline = outcome.retainPending && !isDemonstration)
        }
        sayStory(story)
        val current = order
        // Lines are updated when the server accepted the scan or returned lines. Returned lines
        // replace all lines; otherwise only the matching line's picked count changes. For example,
        // lineId L2, lineQuantity 3, linePickedQty 2 gives L2 picked 2.
        if (outcome != null && current != null && (outcome.ok || outcome.lines != null)) {
            val lines = outcome.lines ?: current.lines.map {
                if (it.lineId == outcome.lineId && outcome.lineQuantity > 0) it.copy(picked = outcome.linePickedQty) else it
            }
            // Rendered as unconfirmed, so the merge in renderOrder keeps the card scope. Order
            // totals come from the outcome.
            renderOrder(
                false,
                current.copy(lines = lines, serverRequired = outcome.orderRequired, serverPicked = outcome.orderPicked),
                story.suggestNextOrder,
            )
        } else if (story.refreshQueue) {
            load()
        }
        // The server's lineId wins. When it is blank or there is no outcome, the scan's own lineId
        // is used.
        val line = order?.lines?.firstOrNull { it.lineId == outcome?.lineId.orEmpty().ifBlank { scan.lineId } }
        // Only accepted scans whose line is still shown become the base for manual quantity.
        if (story.accepted && line != null) lastScan = scan.barcode to line.lineId
        // The repeat is resent with the same code, quantity, method and target, and confirmRepeat
        // set. Returning here skips the quantity prompt.
        if (story.askRepeatConfirmation) {
            AlertDialog.Builder(this)
                .setTitle(R.string.picking_repeat_title)
                .setMessage(listOf(story.headline, story.detail).filter { it.isNotBlank() }.joinToString("\n"))
                .setPositiveButton(R.string.picking_repeat_yes) { _, _ ->
                    send(scan.barcode, scan.qty, scan.method, target, confirmRepeat = true)
                }
                .setNegativeButton(R.string.picking_repeat_no, null)
                .show()
            return
        }
        // Without a stored preference, the mode is SINGLE. afterScan decides from method, done,
        // remaining and manualQtyAllowed whether to ask for a quantity.
        val mode = PickModePreference.read(this) ?: PickScanMode.SINGLE
        if (story.accepted && line != null &&
            mode.afterScan(scan.method, line.done, line.remaining, line.manualQtyAllowed)
        ) {
            askQuantity(scan.barcode, line)
        }
    }

    /**
     * Continues the last accepted scan. There must be one, and its line must still be on screen.
     */
    private fun manualQty() {
        if (busy()) return
        val (code, lineId) = lastScan
            ?: return say(getString(R.string.picking_manual_qty_scan_first), warning = true)
        val line = order?.lines?.firstOrNull { it.lineId == lineId }
            ?: return say(getString(R.string.picking_manual_qty_scan_first), warning = true)
        // Refused when the line forbids manual quantity, or reported as finished when nothing
        // remains. Otherwise the quantity dialog opens.
        when {
            !line.manualQtyAllowed -> say(getString(R.string.picking_manual_qty_not_allowed), warning = true)
            line.remaining <= 0 -> say("По этой позиции всё собрано", success = true)
            else -> askQuantity(code, line)
        }
    }

    /** Reads the line's server count, then asks how many more units were taken. */
    private fun askQuantity(code: String, line: PickOrderLine) {
        // The dialog limit comes from the server count when it can be read. The shown line is the
        // fallback.
        val (address, token) = session() ?: return
        Thread {
            // A state without a quantity says nothing; the shown line is used instead.
            val state = runCatching { client.lineState(address, token, orderId, line.lineId) }.getOrNull()
                ?.takeIf { it.quantity > 0 }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // For example, quantity 10 and picked 7 give 3. Picked 12 gives 0, because of
                // coerceAtLeast.
                val left = state?.let { (it.quantity - it.pickedQty).coerceAtLeast(0) } ?: line.remaining
                if (left <= 0) return@runOnUiThread say("По этой позиции всё собрано", success = true)
                askNumber(getString(R.string.picking_qty_message), "${line.productName} · осталось взять $left шт", left) { qty ->
                    if (qty > left) {
                        say("${getString(R.string.picking_qty_too_much)} · осталось $left шт", warning = true)
                    } else {
                        // The send is bound to the line only when it belongs to the current card.
                        // Otherwise it goes as an unbound manual-quantity scan.
                        val target = line.takeIf { summaryCardKey.isNotBlank() && it.summaryCardKey == summaryCardKey }
                        send(code, qty, PickScanMethod.MANUAL_QTY, target, false)
                    }
                }
            }
        }.start()
    }

    /**
     * Sends every queued scan in one background pass under the sending flag.
     */
    private fun flush() {
        if (busy()) return
        val (address, token) = session() ?: return
        sending = true
        updateFlushButton()
        Thread {
            // Failure gives null, which shows the connection message and skips the reload.
            val report = runCatching { queue.flush(address, token, sessionInstanceId, client) }.getOrNull()
            runOnUiThread {
                sending = false
                updateFlushButton()
                if (isDestroyed) return@runOnUiThread
                if (report == null) return@runOnUiThread say("Не удалось отправить накопленное — проверьте связь")
                // Success only when nothing is left and there are no problems. A warning when
                // scans are still left. Each problem goes on its own line.
                say(
                    buildString {
                        append("Отправлено: ${report.sent}")
                        if (report.alreadyCounted > 0) append(" · уже были учтены: ${report.alreadyCounted}")
                        if (report.left > 0) append(" · ждут сверки в списке сборки: ${report.left}")
                        report.problems.forEach { append("\n").append(it) }
                    },
                    success = report.left == 0 && report.problems.isEmpty(),
                    warning = report.left > 0,
                )
                // Reloaded after any report, so the lines reflect what the flush applied.
                load()
            }
        }.start()
    }

    // --- Pause, leave, next order ---

    private fun pause(leave: Boolean) {
        // With leave = true, the screen closes only after the server confirms the pause.
        if (busy()) return
        val (address, token) = session() ?: return
        say(getString(R.string.picking_pausing), warning = true)
        Thread {
            val answer = runCatching { client.pause(address, token, orderId) }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                when {
                    // No answer or a network error shows the offline message. A refusal shows the
                    // server's message, or the default when it is blank.
                    answer == null || answer.networkError ->
                        say(getString(R.string.picking_pause_offline))
                    answer.ok -> {
                        say(getString(R.string.picking_paused), success = true)
                        if (leave) finish()
                    }
                    else -> say(answer.message.ifBlank { getString(R.string.picking_pause_failed) })
                }
            }
        }.start()
    }

    /**
     * With a card, the next order comes from paging through the card. Without one, it comes from
     * the queue list.
     */
    private fun showNext() {
        if (busy()) return
        val (address, token) = session() ?: return
        val key = summaryCardKey
        say("Ищу следующий заказ…", warning = true)
        Thread {
            val next = runCatching {
                // The next id is turned into an order detail. A missing detail counts as no more
                // orders.
                if (key.isNotBlank()) {
                    val loader = NextIdPageLoader(PickExecutionClient(HttpUrlClient(), json), address, token, this)
                    PickExecutionNavigation.nextOrderId(key, orderId, loader)?.let { id ->
                        client.queueOrderDetail(address, token, id, key, cardClientId, cardSheetId, cardWarehouseCode).second
                    }
                } else {
                    // PickFlow.nextOrder picks from the queue, excluding this order's id.
                    PickFlow.nextOrder(client.queue(address, token).orEmpty(), orderId)
                }
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // Failure means the search itself failed. Success with null means there are no
                // more orders.
                next.fold(
                    onSuccess = { found ->
                        if (found == null) say(getString(R.string.picking_no_more_orders), success = true) else openNextOrder(found)
                    },
                    onFailure = { say("Следующий заказ найти не удалось — проверьте связь") },
                )
            }
        }.start()
    }

    // --- Manual done for the whole card ---

    private fun confirmCardDone() {
        // Asks for confirmation because every unpicked unit of the card is marked picked without
        // scanning.
        val current = order ?: return
        val key = summaryCardKey
        // Silent when there is no card; busy() shows its own message.
        if (key.isBlank() || busy()) return
        AlertDialog.Builder(this)
            .setTitle("Собрать всю карточку вручную?")
            .setMessage(
                "Все несобранные штуки карточки будут отмечены собранными без скана. " +
                    "Подтверждайте, только если весь товар уже у вас в руках.",
            )
            .setPositiveButton(R.string.picking_manual_done_confirm) { _, _ -> executeCard(current, key) }
            .setNegativeButton(R.string.picking_manual_done_cancel, null)
            .show()
    }

    /**
     * Runs the saved card plan, or first prepares one over every remaining unit of [current]'s card.
     */
    private fun executeCard(current: PickOrder?, key: String) {
        // Either builds and saves a new plan and runs it, or runs the plan already saved.
        val (address, token) = session() ?: return
        sending = true
        updateFlushButton()
        say("Отмечаю карточку собранной…", warning = true)
        Thread {
            val progress = runCatching {
                val runner = PickExecutionRunner(HttpUrlClient(), json, PrefsPickExecutionStore(this))
                // A plan is built only when none is pending, so a resumed plan is never replaced
                // by a fresh read.
                if (!PrefsPickExecutionStore.hasPending(this)) {
                    // current is null only when called from resumePending. If the plan vanished in
                    // the meantime, this fails with the order-not-loaded message.
                    val target = requireNotNull(current) { "Заказ не загружен" }
                    val collector = PickExecutionCollector(key, target.clientId, cardSheetId, cardWarehouseCode)
                    val read = CardExecutionPageLoader(PickExecutionClient(HttpUrlClient(), json), address, token, key, target, this)
                    var cursor: String? = null
                    // Pages are read until the collector reports no next cursor. The first read
                    // uses a null cursor.
                    do {
                        collector.append(read(cursor))
                        cursor = collector.nextCursor
                    } while (cursor != null)
                    // The plan covers the sum of the members' remaining units. For example,
                    // members with 2 and 3 remaining give 5.
                    val plan = collector.plan(collector.members().sumOf { it.remaining })
                    // If the plan cannot be stored, the run is aborted before anything is sent.
                    check(runner.prepare(address, plan, sessionInstanceId)) { "План сборки не сохранён" }
                }
                // Runs the plan just saved or the one found pending, reporting progress through
                // the listener.
                runner.run(address, token, CardExecutionProgressListener(this))
            }
            runOnUiThread {
                sending = false
                updateFlushButton()
                if (isDestroyed) return@runOnUiThread
                progress.fold(
                    onSuccess = { done -> executed(done) },
                    onFailure = { say("Карточку отметить не удалось: ${it.message ?: "нет связи"}") },
                )
            }
        }.start()
    }

    /**
     * Only a complete run reloads. An incomplete one shows the runner's message, or says the plan
     * is kept.
     */
    private fun executed(done: PickExecutionProgress) {
        if (done.complete) {
            say("Карточка собрана: подтверждено ${done.confirmedQty} из ${done.requestedQty} шт", success = true)
            load()
        } else {
            say(done.message.ifBlank { "Сборка карточки не подтверждена · план сохранён" }, warning = true)
        }
    }

    // --- Not found ---

    private fun notFound() {
        // Every option applies to the next line to pick, as chosen by PickWorkspace.next.
        val current = order ?: return
        if (busy()) return
        val line = PickWorkspace.next(current) ?: return say(getString(R.string.picking_not_found_nothing), success = true)
        val options = mutableListOf<Pair<String, () -> Unit>>()
        // One option per reason in PickNotFoundReason.ALL, each asking for a quantity first.
        PickNotFoundReason.ALL.forEach { reason ->
            options += PickNotFoundReason.label(reason).replaceFirstChar { it.uppercase() } to
                { askNotFoundQty(current, line, reason) }
        }
        // A card shortage needs a card key and a known stock.
        if (summaryCardKey.isNotBlank() && line.stockId > 0) {
            options += "Не хватает по всей карточке" to { collectCardShortage(current, line) }
        }
        // A whole-box option needs a stock and a box label.
        if (line.stockId > 0 && line.box.isNotBlank()) {
            options += "Нет всего короба ${line.box}" to { confirmWholeBox(current, line) }
        }
        AlertDialog.Builder(this)
            .setTitle("Не нашёл · ${line.productName}")
            .setItems(options.map { it.first }.toTypedArray()) { _, which -> options[which].second() }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Starts at the line's remaining quantity; anything above it is refused.
     */
    private fun askNotFoundQty(current: PickOrder, line: PickOrderLine, reason: String) {
        askNumber(
            getString(R.string.picking_not_found_qty_message),
            "${PickNotFoundReason.label(reason)} · нужно взять ${line.remaining} шт",
            line.remaining,
        ) { qty ->
            if (qty > line.remaining) {
                say("Больше, чем осталось взять (${line.remaining} шт)", warning = true)
            } else {
                sendNotFound(current, line, qty, reason)
            }
        }
    }

    /**
     * Reports a shortage for one line of this order under notFoundBusy.
     */
    private fun sendNotFound(current: PickOrder, line: PickOrderLine, qty: Int, reason: String) {
        val (address, token) = session() ?: return
        notFoundBusy = true
        say(getString(R.string.picking_not_found_sending), warning = true)
        launchNotFoundWorker {
            val answer = runCatching {
                // Failure is turned into a network-error result, so notFoundStory still builds a
                // message.
                client.notFound(address, token, listOf(PickNotFoundTarget(current.id, line.lineId)), qty, reason)
            }.getOrElse { PickNotFoundResult(ok = false, networkError = true) }
            runOnUiThread {
                // Cleared before the isDestroyed check, so the flag never stays set.
                notFoundBusy = false
                if (isDestroyed) return@runOnUiThread
                val story = PickFlow.notFoundStory(answer, line.productName, qty, reason)
                sayStory(story)
                if (story.refreshQueue) load()
            }
        }
    }

    /**
     * clearPending lets a failure path release notFoundBusy while showing its message.
     */
    fun showNotFoundMessage(message: String, clearPending: Boolean = false) {
        if (clearPending) notFoundBusy = false
        say(message, warning = true)
    }

    /**
     * Every not-found, shortage, whole-box and card dobor background step starts its thread here.
     */
    fun launchNotFoundWorker(work: () -> Unit) {
        Thread { work() }.start()
    }

    /** Reads the whole card, asks the missing quantity and submits one shortage for it. */
    private fun collectCardShortage(current: PickOrder, line: PickOrderLine) {
        // Needs a signed-in session and a confirmed operator, and refuses while a previous
        // shortage is still saved.
        val (address, token) = session() ?: return
        val owner = PrefsSourceSwitchPending.owner(this)
            ?: return say("Нет подтверждённого оператора — войдите заново")
        if (PrefsPartialShortageStore.hasPending(this)) return say("Сначала завершите предыдущую операцию")
        val key = summaryCardKey
        // Generation and key are captured now, so the collection can notice a reload or card
        // change while it runs.
        val generation = loadGeneration
        notFoundBusy = true
        say("Читаю состав карточки…", warning = true)
        launchNotFoundWorker {
            val context = runCatching {
                // The reason is always LESS_THAN_SYSTEM. Pages are read through the loader while
                // the still-current check holds.
                PickNotFoundCard.collect(
                    cardKey = key,
                    clientId = current.clientId,
                    sheetId = cardSheetId,
                    warehouseCode = cardWarehouseCode,
                    orderId = current.id,
                    lineId = line.lineId,
                    stockId = line.stockId,
                    productId = line.productId,
                    reason = PickNotFoundReason.LESS_THAN_SYSTEM,
                    stillWanted = PrepareCardNotFoundStillCurrentCheck(this, generation, owner, address, current, key, line),
                    readPage = PrepareCardNotFoundPageLoader(PickExecutionClient(HttpUrlClient(), json), address, token, key, current, this),
                )
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // A failed read shows the error and releases notFoundBusy; nothing is sent.
                val card = context.getOrElse {
                    return@runOnUiThread showNotFoundMessage(
                        "Состав карточки не прочитан: ${it.message ?: "нет связи"}. Ничего не отправлено",
                        clearPending = true,
                    )
                }
                // Released before the dialog, because waiting for input is not a running
                // operation. submitCardShortage sets it again.
                notFoundBusy = false
                askNumber(
                    "Сколько штук не хватает по карточке?",
                    "${line.productName} · в карточке нужно взять ${card.remaining} шт",
                    card.remaining,
                ) { qty ->
                    if (qty > card.remaining) {
                        say("Больше, чем осталось взять по карточке (${card.remaining} шт)", warning = true)
                    } else {
                        submitCardShortage(current, card, qty, owner, generation)
                    }
                }
            }
        }
    }

    /**
     * Builds one shortage for every member line of the card, stores it, then submits it.
     */
    private fun submitCardShortage(
        current: PickOrder,
        card: PartialShortageCardContext,
        qty: Int,
        owner: String,
        generation: Int,
    ) {
        val (address, token) = session() ?: return
        notFoundBusy = true
        say("Отправляю недостачу по карточке…", warning = true)
        launchNotFoundWorker {
            val answer = runCatching {
                // One target per card member, each as order and line.
                val request = PartialShortageRequest.create(
                    lines = card.members.map { PickNotFoundTarget(it.orderId, it.lineId) },
                    missingQty = qty,
                    cardContext = card,
                )
                val flow = partialShortageFlow()
                // prepare stores the request. False means another shortage is saved, and nothing
                // is sent.
                check(flow.prepare(address, request)) { "Сначала завершите предыдущую недостачу" }
                // cardOwned = true and replay = false, so the submit check also requires the shown
                // card to match the request's card.
                flow.submit(address, token, PartialShortageCheck(true, owner, this, address, generation, card, false, request))
                    .also { keepCardDobor(address, request, it, current.id) }
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                answer.fold(
                    onSuccess = { shortageAnswered(it) },
                    onFailure = { showNotFoundMessage("Недостача не отправлена: ${it.message ?: "нет связи"}", clearPending = true) },
                )
            }
        }
    }

    /** Resubmits a saved shortage with the same operation. */
    private fun resumeShortage(address: TenantAddress, token: String, generation: Int) {
        // With no operator, the owner is empty. For a card request,
        // runPartialShortageSameCardOwner then refuses, because cardOwned is true and the owner is
        // blank.
        val owner = PrefsSourceSwitchPending.owner(this).orEmpty()
        notFoundBusy = true
        launchNotFoundWorker {
            val answer = runCatching {
                val flow = partialShortageFlow()
                // Throws when the pending request vanished after resumePending saw it. The failure
                // message is shown.
                val request = requireNotNull(flow.pending(address))
                val card = request.cardContext
                // A request without a card context is reconciled instead of resubmitted.
                if (card == null) {
                    flow.reconcile(address, token)
                } else {
                    // replay = true, because a saved request may belong to a card other than the
                    // one shown.
                    flow.submit(address, token, PartialShortageCheck(true, owner, this, address, generation, card, true, request))
                        .also { keepCardDobor(address, request, it, orderId) }
                }
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                answer.fold(
                    onSuccess = { shortageAnswered(it) },
                    onFailure = { showNotFoundMessage("Сохранённую недостачу проверить не удалось: ${it.message ?: "нет связи"}", clearPending = true) },
                )
            }
        }
    }

    /** An applied card shortage that allows a card dobor is kept for it. */
    private fun keepCardDobor(address: TenantAddress, request: PartialShortageRequest, shortage: PartialShortageResult, anchor: Int) {
        // Only a card shortage that was applied, carries card dobor version 1 and placed more than
        // 0 units is saved for a later dobor. For example, placed 4 is saved and placed 0 is not.
        val card = request.cardContext ?: return
        if (!shortage.applied || shortage.cardDoborVersion != 1 || shortage.placedQty <= 0) return
        // Navigation goes to the anchor order when it is one of the card's members. Otherwise it
        // goes to the first member's order.
        val navigation = if (card.members.any { it.orderId == anchor }) anchor else card.members.first().orderId
        // A save failure is ignored and does not change the shortage result shown.
        runCatching { cardDoborFlow().saveParent(address, request, navigation) }
    }

    /**
     * Applied and terminal answers reload the order. A binding mismatch or an unknown outcome
     * keeps the request for a retry.
     */
    private fun shortageAnswered(shortage: PartialShortageResult) {
        notFoundBusy = false
        when {
            shortage.applied -> {
                say(
                    "Недостача записана: ${shortage.placedQty} из ${shortage.requestedQty} шт" +
                        if (shortage.remainingQty > 0) " · ${shortage.remainingQty} шт не списано" else "",
                    success = true,
                )
                load()
            }
            shortage.terminal -> {
                say(shortage.message.ifBlank { "Сервер отказал · ничего не списано" })
                load()
            }
            shortage.bindingMismatch -> say("Ответ сервера не совпал с запросом · запрос сохранён", warning = true)
            else -> say("Исход недостачи не подтверждён · запрос сохранён и будет повторён", warning = true)
        }
    }

    /**
     * A new flow on each call, backed by the same preference store, so every call sees the same
     * saved request.
     */
    private fun partialShortageFlow() = PartialShortageFlow(
        PartialShortageClient(HttpUrlClient(), json), json, PrefsPartialShortageStore(this),
    )

    // --- Whole box missing ---

    private fun confirmWholeBox(current: PickOrder, line: PickOrderLine) {
        // A second tap while a box check runs is refused with its own message, before busy().
        if (wholeBoxBusy) return say("Проверка короба уже идёт", warning = true)
        val (address, token) = session() ?: return
        wholeBoxBusy = true
        say("Проверяю физический короб…", warning = true)
        // The task gets the owner (possibly null), the card key and the load generation, for its
        // still-current checks.
        launchNotFoundWorker(
            ConfirmWholeBoxMissingTask(
                this, address, token, current, line, summaryCardKey.isNotBlank(),
                PrefsSourceSwitchPending.owner(this), summaryCardKey, loadGeneration,
            ),
        )
    }

    fun createWholeBoxMissingClient(): WholeBoxMissingClient = WholeBoxMissingClient(HttpUrlClient(), json)

    /**
     * A new flow on each call, backed by the whole-box preference store.
     */
    fun wholeBoxFlow(): WholeBoxMissingFlow =
        WholeBoxMissingFlow(createWholeBoxMissingClient(), json, PrefsWholeBoxMissingStore(this))

    /** Sends, or re-sends with the same operation, the saved whole-box request. */
    fun runWholeBox(refreshAfter: Boolean) {
        // Always sends with replay = true, so a saved request goes out again with its original
        // operation.
        val (address, token) = session() ?: return
        wholeBoxBusy = true
        say("Отправляю отсутствие короба…", warning = true)
        launchNotFoundWorker {
            val answer = runCatching { wholeBoxFlow().run(address, token, replay = true) }
            runOnUiThread {
                wholeBoxBusy = false
                if (isDestroyed) return@runOnUiThread
                // On failure, wholeBoxBusy is already cleared and the request stays saved.
                val box = answer.getOrElse {
                    return@runOnUiThread showNotFoundMessage("Запрос короба не отправлен: ${it.message ?: "нет связи"} · запрос сохранён")
                }
                when {
                    box.terminal && box.fullFreezeConfirmed -> say(
                        "Короб ${box.boxBarcode} отмечен отсутствующим целиком · подтверждено ${box.confirmedStocks} из ${box.plannedStocks}",
                        success = true,
                    )
                    box.terminal && box.partlyFrozen ->
                        say("Короб заморожен частично: ${box.confirmedStocks} из ${box.plannedStocks} · позовите оператора", warning = true)
                    box.terminal -> say(box.message.ifBlank { "Сервер отказал · отметки не отправлены" })
                    box.bindingMismatch -> say("Ответ сервера не совпал с запросом · запрос сохранён", warning = true)
                    else -> say("Исход не подтверждён · запрос короба сохранён и будет повторён", warning = true)
                }
                // Reloads only after a terminal answer, and only when refreshAfter is set.
                if (box.terminal && refreshAfter) load()
            }
        }
    }

    // --- Source switch ---

    private fun otherPlaces(line: PickOrderLine) {
        // Opens the line's other places and lets the operator pick a new source.
        val current = order ?: return
        val places = line.otherPlacesList
        // Place lines, or the none text, followed by the shown-count note and trimmed.
        val listing = (places.joinToString("\n") { it.line }.ifBlank { PickOtherPlaces.NONE } + "\n" +
            PickOtherPlaces.shownNote(places.size, line.otherPlaces)).trim()
        val title = (if (line.sourceFullFrozen) PickOtherPlaces.TITLE_FROZEN else PickOtherPlaces.TITLE) + line.productName
        // The verdict decides whether a switch is allowed, or which guide text replaces the
        // choice.
        val guide = when (PickSourceSwitch.verdict(line.sourceFullFrozen, line.typedShortageQty, line.picked, line.required)) {
            PickSourceSwitch.Verdict.ASK_NOT_FOUND -> PickSourceSwitch.GUIDE_NOT_FOUND
            PickSourceSwitch.Verdict.USE_DOBOR -> PickSourceSwitch.GUIDE_USE_DOBOR
            PickSourceSwitch.Verdict.ALLOW -> null
        }
        val takeable = places.filter { it.takeable }
        // With a guide, or with no takeable place, only an information dialog opens and nothing
        // can be chosen.
        if (guide != null || takeable.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(listOfNotNull(PickOtherPlaces.OTHERS, listing, guide).joinToString("\n\n"))
                .setPositiveButton("Понятно", null)
                .show()
            return
        }
        // Choosing a place opens a second confirmation before switchSource runs.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(takeable.map { it.line }.toTypedArray()) { _, which ->
                val place = takeable[which]
                AlertDialog.Builder(this)
                    .setTitle(PickOtherPlaces.confirmQuestion(place.name))
                    .setMessage(PickOtherPlaces.OWN_ON_CHECK)
                    .setPositiveButton(PickOtherPlaces.CONFIRM) { _, _ -> switchSource(current, line, place) }
                    .setNegativeButton(PickOtherPlaces.CANCEL, null)
                    .show()
            }
            .setNegativeButton(PickOtherPlaces.CANCEL, null)
            .show()
    }

    /** Saves the switch first, then lets [ResumeSourceSwitchCheck] send and confirm it. */
    private fun switchSource(current: PickOrder, line: PickOrderLine, place: PickOtherPlace) {
        // Saves the switch before sending, so a lost answer can be checked after the next load.
        if (busy()) return
        val (address, token) = session() ?: return
        val owner = PrefsSourceSwitchPending.owner(this) ?: return say("Нет подтверждённого оператора — войдите заново")
        // The switch moves the line's whole required quantity. The old card key falls back to the
        // line's key when the screen has none.
        val pending = PrefsSourceSwitchPending.Pending(
            owner = owner,
            baseUrl = Session(this).baseUrl.orEmpty(),
            clientId = current.clientId,
            orderId = current.id,
            lineId = line.lineId,
            fromStockId = line.stockId,
            toStockId = place.stockId,
            qty = line.required,
            productId = line.productId,
            warehouse = current.warehouseCode,
            warehouseFilter = cardWarehouseCode,
            sheetId = cardSheetId,
            oldCardKey = summaryCardKey.ifBlank { line.summaryCardKey },
        )
        // False means another switch is still saved. Nothing is sent.
        if (!PrefsSourceSwitchPending.save(this, pending)) {
            return say("Перенос не сохранён — сначала завершите предыдущий. Ничего не отправлено")
        }
        // Set before the check thread starts, so busy() blocks other actions while the switch is
        // sent.
        changingOrder = true
        updateFlushButton()
        say("Переношу источник: ${place.name}…", warning = true)
        val check = ResumeSourceSwitchCheck(pending, this, address, token, loadGeneration)
        Thread { check() }.start()
    }

    // --- Line dobor ---

    private fun canOfferDobor(current: PickOrder, line: PickOrderLine): Boolean =
        DoborRules.canOffer(line.typedShortageQty, line.sourceFullFrozen || line.notFound, !current.complete)

    /**
     * Offers a dobor for the first line that allows one, with a choice of source box.
     */
    private fun lineDobor() {
        val current = order ?: return
        if (busy()) return
        // Only one line dobor at a time; a saved one must be resolved first.
        if (DoborPending.read(this) != null) return say("Сначала завершите предыдущий добор", warning = true)
        val line = current.lines.firstOrNull { canOfferDobor(current, it) }
            ?: return say(getString(R.string.picking_dobor_nothing), success = true)
        val places = line.otherPlacesList.filter { it.takeable }
        // Index 0 means any free box and sends no stock ids. Index n maps to places[n - 1]; for
        // example, which = 2 gives places[1].
        val labels = listOf("Любой свободный короб") + places.map { it.line }
        AlertDialog.Builder(this)
            .setTitle("Добор · ${line.productName} · не хватает ${line.typedShortageQty} шт")
            .setItems(labels.toTypedArray()) { _, which ->
                val stockIds = if (which == 0) emptyList() else listOf(places[which - 1].stockId)
                sendDobor(current, line, stockIds)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Sends a line dobor for the line's shortage quantity under a new operation id.
     */
    private fun sendDobor(current: PickOrder, line: PickOrderLine, stockIds: List<Int>) {
        val (address, token) = session() ?: return
        val operationId = UUID.randomUUID().toString()
        // Saved before the request, so a lost answer is checked by its marker later.
        DoborPending.save(this, DoborPending.Pending(operationId, current.id, line.lineId, line.picked))
        sending = true
        say("Оформляю добор…", warning = true)
        Thread {
            val answer = runCatching {
                DoborClient(HttpUrlClient(), json).dobor(
                    address, token, current.id, line.lineId, line.typedShortageQty, stockIds, operationId,
                )
            }.getOrNull()
            runOnUiThread {
                sending = false
                updateFlushButton()
                if (isDestroyed) return@runOnUiThread
                when {
                    // No answer or an unknown outcome keeps the saved pending, so checkDobor can
                    // resolve it after a later load.
                    answer == null || answer.outcomeUnknown ->
                        say(getString(R.string.picking_dobor_unknown), warning = true)
                    // Success clears the pending and lists each allocation, falling back to the
                    // stock id when the container is blank.
                    answer.ok -> {
                        DoborPending.clear(this)
                        val take = answer.allocations.joinToString(", ") {
                            "${it.container.ifBlank { "короб #${it.stockId}" }} × ${it.quantity}"
                        }
                        say(
                            "${getString(R.string.picking_dobor_ok)}: ${answer.quantity} шт" + (if (take.isNotBlank()) " · возьмите: $take" else "") +
                                (if (answer.missing > 0) " · не хватило ${answer.missing} шт" else ""),
                            success = true,
                        )
                        load()
                    }
                    else -> {
                        DoborPending.clear(this)
                        say(answer.message.ifBlank { "Добор не оформлен" })
                    }
                }
            }
        }.start()
    }

    /**
     * Asks the server for the state of the saved dobor.
     */
    private fun checkDobor(pending: DoborPending.Pending, address: TenantAddress, token: String) {
        sending = true
        Thread {
            val state = runCatching {
                DoborClient(HttpUrlClient(), json).status(address, token, pending.orderId, pending.lineId, pending.marker)
            }.getOrNull()
            runOnUiThread {
                sending = false
                updateFlushButton()
                // A network error or a missing answer keeps the pending for the next load.
                if (isDestroyed || state == null || state.networkError) return@runOnUiThread
                // Only a terminal state, a missing route or a binding mismatch clears the pending.
                // Success is shown only for a terminal outcome other than refused.
                if (state.terminal || state.routeMissing || state.bindingMismatch) {
                    DoborPending.clear(this)
                    say(
                        state.message.ifBlank {
                            if (state.terminal) "Сохранённый добор проверен: ${state.outcome.ifBlank { state.state }}"
                            else "Сохранённый добор не найден на сервере"
                        },
                        success = state.terminal && state.outcome != "refused",
                    )
                    if (state.terminal) load()
                }
            }
        }.start()
    }

    // --- Card dobor ---

    private fun cardDoborFlow() = CardDoborFlow(
        CardDoborClient(HttpUrlClient(), json),
        PartialShortageClient(HttpUrlClient(), json),
        json,
        PrefsCardDoborStore(this),
    )

    /** Same load, same operator and the same saved parent and operation. */
    private fun cardDoborSame(generation: Int, row: SavedCardDobor): Boolean = !isDestroyed &&
        generation == loadGeneration && PrefsSourceSwitchPending.owner(this) == row.ownerKey &&
        runCatching { PrefsCardDoborStore(this).read() }.getOrNull()?.let {
            // Fields of the saved row are compared one by one. A store read error counts as not
            // the same.
            it.parentBody == row.parentBody && it.operationId == row.operationId && it.ownerKey == row.ownerKey
        } == true

    /**
     * Public entry to cardDoborSame for the box-choice check.
     */
    fun chooseCardDoborSame(generation: Int, row: SavedCardDobor): Boolean = cardDoborSame(generation, row)

    /**
     * Reads the saved card dobor and chooses the next step from its state.
     */
    private fun cardDobor() {
        if (busy()) return
        val (address, token) = session() ?: return
        // Captured before the thread starts, so later steps can detect a reload.
        val generation = loadGeneration
        notFoundBusy = true
        launchNotFoundWorker {
            val row = runCatching { cardDoborFlow().pending(address) }.getOrNull()
            runOnUiThread {
                notFoundBusy = false
                if (isDestroyed) return@runOnUiThread
                when {
                    row == null -> {
                        say("Сохранённого добора по карточке нет", warning = true)
                        renderButtons()
                    }
                    // A refused finished dobor is reset on the server first, then a new box can be
                    // chosen.
                    row.finished && row.terminalState == "refused" -> resetCardDobor(row, generation)
                    row.finished -> say("Добор по карточке уже завершён", success = true)
                    // A blank operationId means no box has been chosen yet.
                    row.operationId.isBlank() -> chooseCardDoborBox(row, generation)
                    else -> runCardDobor(row, generation)
                }
            }
        }
    }

    private fun chooseCardDoborBox(row: SavedCardDobor, generation: Int) {
        // The first card member gives the stock and product. A parent that cannot be decoded is
        // reported as damaged.
        val member = runCatching { PartialShortageRequest.decode(row.parentBody, json).cardContext?.members?.first() }
            .getOrNull() ?: return say("Сохранённый добор повреждён")
        val line = order?.lines?.firstOrNull { it.stockId == member.stockId && it.productId == member.productId }
        // Candidate boxes are the takeable places of the matching shown line, excluding the
        // member's own stock.
        val places = line?.otherPlacesList.orEmpty().filter { it.takeable && it.stockId != member.stockId }
        if (places.isEmpty()) return say(getString(R.string.picking_dobor_no_boxes), warning = true)
        val (address, token) = session() ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.picking_dobor_pick_box)
            .setItems(places.map { it.line }.toTypedArray()) { _, which ->
                val place = places[which]
                notFoundBusy = true
                say("Выбираю короб для добора…", warning = true)
                launchNotFoundWorker {
                    val chosen = runCatching {
                        // Each choice gets a new operation id. Any failure counts as not chosen.
                        cardDoborFlow().choose(
                            address, token, place.stockId, place.name, UUID.randomUUID().toString(),
                            ChooseCardDoborSameCheck(this, generation, row),
                        )
                    }.getOrDefault(false)
                    // Re-read after choosing, so runCardDobor gets the row that now carries the
                    // operation.
                    val fresh = if (chosen) runCatching { cardDoborFlow().pending(address) }.getOrNull() else null
                    runOnUiThread {
                        notFoundBusy = false
                        if (isDestroyed) return@runOnUiThread
                        if (fresh != null) runCardDobor(fresh, generation)
                        else say("Короб для добора не выбран: карточка или оператор изменились", warning = true)
                    }
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Submits the saved card dobor, admitted only while the check still matches.
     */
    private fun runCardDobor(row: SavedCardDobor, generation: Int) {
        val (address, token) = session() ?: return
        notFoundBusy = true
        say("Отправляю добор по карточке…", warning = true)
        launchNotFoundWorker {
            val answer = runCatching {
                cardDoborFlow().run(address, token, submit = true, admit = RunCardDoborCheck(this, generation, row))
            }.getOrElse { CardDoborResult(message = "Добор не отправлен: ${it.message ?: "нет связи"} · запрос сохранён") }
            runOnUiThread {
                notFoundBusy = false
                if (isDestroyed) return@runOnUiThread
                when {
                    // Applied reloads the order. Another terminal answer asks for a different box
                    // and refreshes the buttons. needsReview and unknown outcomes only show a
                    // message.
                    answer.terminal && answer.state == "applied" -> {
                        say("Добор по карточке выполнен: ${answer.appliedQty} шт", success = true)
                        load()
                    }
                    answer.terminal -> {
                        say(answer.message.ifBlank { "Добор отклонён · выберите другой короб" }, warning = true)
                        renderButtons()
                    }
                    answer.needsReview -> say(answer.message.ifBlank { "Нужен разбор менеджера" }, warning = true)
                    else -> say(answer.message.ifBlank { "Исход добора не подтверждён · запрос сохранён" }, warning = true)
                }
            }
        }
    }

    /**
     * Asks the server to reset a refused choice; false on any failure.
     */
    private fun resetCardDobor(row: SavedCardDobor, generation: Int) {
        val (address, token) = session() ?: return
        notFoundBusy = true
        launchNotFoundWorker {
            val reset = runCatching {
                cardDoborFlow().resetRefusedChoice(address, token, ResetCardDoborCheck(this, generation, row))
            }.getOrDefault(false)
            // After a confirmed reset, the fresh row goes straight back to box choice.
            val fresh = if (reset) runCatching { cardDoborFlow().pending(address) }.getOrNull() else null
            runOnUiThread {
                notFoundBusy = false
                if (isDestroyed) return@runOnUiThread
                if (fresh != null) chooseCardDoborBox(fresh, generation)
                else say("Отказ добора не подтверждён сервером · выбрать другой короб пока нельзя", warning = true)
            }
        }
    }

    // --- Helpers ---

    private fun session(): Pair<TenantAddress, String>? {
        // Returns the tenant and token, or shows the sign-in message and returns null. Callers
        // just return on null.
        val address = tenant
        val token = accessToken
        if (address == null || token.isNullOrBlank()) {
            say("Нужен вход в кабинет")
            return null
        }
        return address to token
    }

    private fun busy(): Boolean {
        // Any one of the four flags blocks a new action, and the operator is told to wait.
        val blocked = sending || changingOrder || wholeBoxBusy || notFoundBusy
        if (blocked) say("Дождитесь ответа на предыдущую операцию", warning = true)
        return blocked
    }

    private fun say(message: String, success: Boolean = false, warning: Boolean = false) {
        // Shows every message in the feedback line through ScanFeedback, with success and warning
        // styling.
        ScanFeedback.show(this, result, message, success = success, warning = warning)
    }

    private fun sayStory(story: ScanStory) {
        // Headline and detail on separate lines. A warning is shown only for a scan that was not
        // accepted but is queued offline.
        say(
            listOf(story.headline, story.detail).filter { it.isNotBlank() }.joinToString("\n"),
            success = story.accepted,
            warning = !story.accepted && story.queuedOffline,
        )
    }

    /**
     * The field starts with initial selected. Text that is not a number, as well as zero or a
     * negative value, shows the invalid message, so onNumber only ever gets a positive number.
     */
    private fun askNumber(title: String, message: String, initial: Int, onNumber: (Int) -> Unit) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(initial.toString())
            selectAll()
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setView(input)
            .setPositiveButton("Готово") { _, _ ->
                val qty = input.text.toString().trim().toIntOrNull()
                if (qty == null || qty <= 0) say(getString(R.string.picking_qty_invalid), warning = true) else onNumber(qty)
            }
            .setNegativeButton("Отмена", null)
            .setOnDismissListener { ScanFeedback.focus(this) }
            .show()
    }

    /**
     * Static checks. The two card dobor ones reuse cardDoborSame.
     */
    companion object {
        /** Admits a shortage submit only for the same operator, load, card and saved request. */
        fun runPartialShortageSameCardOwner(
            cardOwned: Boolean,
            owner: String,
            activity: PickingOrderActivity,
            address: TenantAddress,
            capturedGeneration: Int,
            context: PartialShortageCardContext,
            replay: Boolean,
            pendingRequest: PartialShortageRequest,
        ): Boolean {
            // Refuses after destruction or after any reload since the capture.
            if (activity.isDestroyed || capturedGeneration != activity.loadGeneration) return false
            // For card-owned requests, the operator must be known and must be the current one.
            if (cardOwned && (owner.isBlank() || PrefsSourceSwitchPending.owner(activity) != owner)) return false
            // A replay continues a saved request, which may belong to another card than the shown one.
            if (!replay && activity.summaryCardKey != context.cardKey) return false
            // The saved request must still exist with the same operation and card fingerprint; a
            // read failure refuses.
            val pending = runCatching { activity.partialShortageFlow().pending(address) }.getOrNull() ?: return false
            return pending.operationId == pendingRequest.operationId &&
                pending.cardContext?.fingerprint == context.fingerprint
        }

        /**
         * Same rule as cardDoborSame, for the reset of a refused choice.
         */
        fun resetCardDoborChoiceSame(activity: PickingOrderActivity, generation: Int, row: SavedCardDobor): Boolean =
            activity.cardDoborSame(generation, row)

        /**
         * Same rule again, for admitting a card dobor submit.
         */
        fun runCardDoborSame(activity: PickingOrderActivity, generation: Int, row: SavedCardDobor): Boolean =
            activity.cardDoborSame(generation, row)
    }
}

/**
 * The whole-box context is still the one the operator chose: same operator, load, card, order and
 * source line; a card-whole selection needs its card key.
 */
internal fun confirmWholeBoxMissingSameWholeContext(
    cardWhole: Boolean,
    owner: String?,
    activity: PickingOrderActivity,
    key: String,
    generation: Int,
    address: TenantAddress,
    current: PickOrder,
    line: PickOrderLine,
): Boolean = owner != null && (!cardWhole || key.isNotBlank()) &&
    activity.prepareCardNotFoundStillCurrent(generation, owner, address, current, key, line)
