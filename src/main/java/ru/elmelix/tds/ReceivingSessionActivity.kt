/*
 * Runs one receiving session: scanner input, typed or arriving as a burst, goes through scan().
 * Pallet codes go straight to the server on a worker thread. Item codes become commands from
 * captureContext, are held in pendingCapture until the offline queue confirms them, and pumpScans
 * then drains the queue through the retry gate, possibly handing work to recovery or completion.
 * restoreSession reloads server state and the command scope, and contextEpoch and restoreSerial
 * drop replies that are out of date. Control actions are gated by controlsReady and
 * requireControlWorker and hold sending and sendingControl while in flight. All of these paths
 * check sameLogin against the login captured when the screen opened, and updateQueueLabel redraws
 * buttons and status after each change.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import kotlin.concurrent.thread

import ru.elmelix.tds.core.Cancelable
import ru.elmelix.tds.core.OfflineScanQueue
import ru.elmelix.tds.core.QueuedScan
import ru.elmelix.tds.core.ReceivingAwake
import ru.elmelix.tds.core.ReceivingCaptureContext
import ru.elmelix.tds.core.ReceivingCard
import ru.elmelix.tds.core.ReceivingClient
import ru.elmelix.tds.core.ReceivingCommand
import ru.elmelix.tds.core.ReceivingCommandClient
import ru.elmelix.tds.core.ReceivingCommandCodec
import ru.elmelix.tds.core.ReceivingCommandScope
import ru.elmelix.tds.core.ReceivingCommandState
import ru.elmelix.tds.core.ReceivingCounters
import ru.elmelix.tds.core.ReceivingRetryGate
import ru.elmelix.tds.core.ReceivingScreen
import ru.elmelix.tds.core.ReceivingStep
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.ScanQueueCapacity
import ru.elmelix.tds.core.ScanQueueStore
import ru.elmelix.tds.core.TenantAddress

/**
 * Экран сессии приёмки: паллет, ячейка и короба, офлайн-очередь сканов и восстановление
 * сессии с сервера.
 * Активная операция: ввод отсканированных штрихкодов коробов/паллет.
 */
open class ReceivingSessionActivity : TdsActivity() {
  /**
   * Created in onCreate; tenant and accessToken read their values from it on every access rather
   * than caching them.
   */
  private lateinit var session: Session
  /**
   * Scanner input field: every text change is fed to detector, and it is cleared only after a
   * capture is confirmed in the queue or a pallet request starts.
   */
  private lateinit var buffer: EditText
  private lateinit var result: TextView
  private lateinit var queueLabel: TextView
  private lateinit var qtyField: EditText
  private lateinit var cellField: EditText
  private var sessionId = ""
  // id открытого короба; null — короб не выбран
  private var currentPalletId: Int? = null
  /**
   * Builds item commands in scan(); it is used only while its scope equals commandScope, is
   * dropped by invalidateCapture before each control action, and is rebuilt by restoreSession.
   */
  private var captureContext: ReceivingCaptureContext? = null
  /**
   * Loaded from the context cache in onCreate, then replaced by the server's scope in
   * restoreSession; while it is null, scanning, pumping and every control action stop early.
   */
  private var commandScope: ReceivingCommandScope? = null
  private val client by lazy { createClient() }
  /**
   * The store's tenant address is fixed on first access, so onCreate touches this property only
   * after pendingCapture and viewBaseUrl are set.
   */
  private val queue by lazy { OfflineScanQueue(createQueueStore()) }
  private val commandClient by lazy { createCommandClient() }
  private val contextCache by lazy { receivingContextCache(this) }
  private val recent = ArrayDeque<String>()
  /**
   * Holds scans accepted in pumpScans; it feeds the last-scan card, the feed and the summary shown
   * after finishing.
   */
  private val journal = ReceivingCard.Journal()
  /**
   * Expected quantity per item key from the last server restore; bindScanCard looks up the last
   * scan's key here and gets null when the key is absent.
   */
  private var expected: Map<String, Int> = emptyMap()
  private var palletBarcode = ""
  private var palletLocation = ""
  /**
   * Set from the server's placement mode; when true, scanPallet accepts a pallet with an empty
   * cell field.
   */
  private var placementBuffer = false
  /**
   * Starts true and becomes true again after each retired attempt; while it is true, bindScanCard
   * relabels both counters as figures from the last reconciliation.
   */
  private var totalsStale = true
  private var restoredTotal = 0
  /**
   * Counted by bindScanCard as distinct keys, so ["a", "a", "b"] shows 2 unique.
   */
  private var restoredKeys: List<String> = emptyList()
  // Паллеты и ячейки, принятые в этой сессии.
  private val pallets = linkedSetOf<String>()
  private val cells = linkedSetOf<String>()
  private var boxes: List<ReceivingScreen.Box> = emptyList()
  private val retryScheduler = HandlerScheduler()
  /**
   * At most one pending timer: pumpScans cancels it before doing anything else, and onPause and
   * onDestroy cancel it too.
   */
  private var retryTimer: Cancelable? = null
  /**
   * True while any worker request is in flight (send, recovery, completion or control); it stops
   * pumpScans from starting a second one and disables flush, repair and session buttons.
   */
  private var sending = false
  /**
   * Set only by control actions (pallet, close, reopen, finish); while it is true, scan() also
   * refuses new item captures.
   */
  private var sendingControl = false
  /**
   * Last reason the queue is waiting; updateQueueLabel shows it only when no earlier case in its
   * list applies.
   */
  private var retryMessage: String? = null
  /** Number of items confirmed on this screen. */
  private var sentCount = 0
  /** Номер последнего запуска восстановления; ответы прежних запусков отбрасываются. */
  private var restoreSerial = 0L
  /**
   * Incremented by invalidateCapture; a restoreSession reply started under an older value is
   * discarded, so a context fetched before a control action cannot be reinstalled after it.
   */
  private var contextEpoch = 0L
  /**
   * Base URL and token captured at screen open; sameLogin requires both the current login and the
   * values passed in to equal these.
   */
  private var viewBaseUrl: String? = null
  private var viewToken: String? = null
  /**
   * A built item command not yet confirmed by the queue. It survives recreation through saved
   * state, blocks new item scans and control actions, and is retried by flushQueue, back, and
   * finish().
   */
  private var pendingCapture: ReceivingCommand? = null
  // Причина, по которой очередь сканов не читается; null — хранилище в порядке.
  private var storageProblem: String? = null
  /**
   * True when the unscoped legacy queue preference holds anything other than an empty list; it
   * blocks captures, controls and the accept button.
   */
  private var legacyUnscoped = false
  private var finished = false
  private var isDemonstration = false

  /**
   * Recomputed on every read; it is null when the session has no base URL.
   */
  protected open val tenant: TenantAddress?
    get() = session.baseUrl?.let { TenantAddress.parse(it) }

  protected open fun isDemonstration(): Boolean = isDemonstration

  protected open val accessToken: String?
    get() = session.accessToken

  protected open fun createClient() = ReceivingClient(HttpUrlClient(), AndroidJson())

  /**
   * Each call starts a new thread. Every caller returns to the main thread through runOnUiThread
   * before touching views or fields.
   */
  protected open fun launchWorker(action: () -> Unit) {
    thread(block = action)
  }

  protected open fun createCommandClient() = ReceivingCommandClient(HttpUrlClient(), AndroidJson())

  /**
   * A gate is looked up per call for the given address, scope and demonstration flag, so callers
   * do not keep one across scope changes.
   */
  protected open fun retryGate(address: TenantAddress, scope: ReceivingCommandScope): ReceivingRetryGate =
    ReceivingRetryGates.get(this, address, scope, isDemonstration())

  /**
   * A restored capture's tenant takes priority, so it is queued under the cabinet it was captured
   * for, not the current one.
   */
  protected open fun createQueueStore(): ScanQueueStore =
    PrefsScanQueueStore(
      this,
      tenantBaseUrl = pendingCapture?.tenantBaseUrl ?: viewBaseUrl
    )

  private fun cancelRetryTimer() {
    retryTimer?.cancel()
    retryTimer = null
  }

  /**
   * Written on the main thread and read by worker lambdas in requireControlWorker, pumpScans,
   * recoverScan and completeReceipt.
   */
  @Volatile
  private var screenResumed = false

  override fun onResume() {
    super.onResume()
    screenResumed = true
    // The isInitialized checks keep this from touching fields before onCreate has set them. On a
    // login change the scope and context are dropped and input is disabled, so nothing is captured
    // for the wrong cabinet.
    if (::session.isInitialized && ::buffer.isInitialized && !sameLogin()) {
      commandScope = null
      captureContext = null
      buffer.isEnabled = false
      result.text = "Вход в кабинет изменился · вернитесь к списку и откройте приёмку заново"
    }
    updateScreenAwake()
    // Only a screen whose login still matches reloads server state and resumes draining the queue.
    if (::buffer.isInitialized && sameLogin()) {
      restoreSession()
      pumpScans()
    }
  }

  override fun onPause() {
    // The flag is cleared before the timer is cancelled, so a worker already running sees the
    // screen as not resumed and cancels its unsent lease instead of sending.
    screenResumed = false
    updateScreenAwake()
    cancelRetryTimer()
    if (::detector.isInitialized) {
      // Discards any partial scanner burst so it cannot complete after the screen comes back.
      detector.reset()
    }
    super.onPause()
  }

  private fun updateScreenAwake() {
    // The screen stays on only when all three inputs allow it: resumed, with a session id, and not
    // finished, as decided by ReceivingAwake.keepOn.
    if (ReceivingAwake.keepOn(screenResumed, sessionId.isNotBlank(), finished)) {
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  private lateinit var detector: ScanBurstDetector

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_receiving_session)
    session = Session(this)
    // A missing extra gives a blank id; restoreSession then returns without doing anything and the
    // screen is not kept awake.
    sessionId = intent.getStringExtra(EXTRA_SESSION_ID).orEmpty()
    // Права в этом открытом экране — снимок; менялся вход → к списку
    viewBaseUrl = tenant?.baseUrl
    viewToken = accessToken
    // Saved state that cannot be decoded gives null, so the screen starts with no pending capture.
    pendingCapture = savedInstanceState?.getString("pendingReceivingCommand")?.let {
      runCatching { ReceivingCommandCodec.decode(it) }.getOrNull()
    }
    // A restored capture's tenant replaces the snapshot, so sameLogin checks the current login
    // against the cabinet where the capture was made.
    pendingCapture?.let { viewBaseUrl = it.tenantBaseUrl }
    // Сохранённый отпечаток входа не совпал с текущим — токен экрана больше не годится.
    val savedLogin = savedInstanceState?.getString("receivingLoginBinding")
    // With viewToken null, sameLogin always fails, because it requires a non-null token equal to
    // viewToken, so the whole screen stays blocked.
    if (savedLogin != null && savedLogin != loginBinding(viewBaseUrl, viewToken)) {
      viewToken = null
    }
    // Очередь создаётся сразу, пока её адрес задают pendingCapture и viewBaseUrl.
    queue
    // Пустой список — не устаревшая очередь.
    val legacyPending = if (isDemonstration().not()) {
      // The legacy unscoped queue is read only outside demonstration mode, so demonstration
      // sessions are never blocked by it.
      getSharedPreferences("tds-scan-queue", MODE_PRIVATE).getString("pending", null)
    } else {
      null
    }
    // Example: null or "[]" gives false; any other stored value, such as a non-empty array, gives
    // true.
    legacyUnscoped = legacyPending != null && legacyPending != "[]"
    // The cached context needs both a tenant and a token; commandScope is taken from it so the
    // screen can work before the first server restore answers.
    captureContext = tenant?.let { address ->
      accessToken?.let { token -> contextCache.load(address, token, sessionId) }
    }
    commandScope = captureContext?.scope
    buffer = findViewById(R.id.buffer)
    result = findViewById(R.id.result)
    queueLabel = findViewById(R.id.queue)
    qtyField = findViewById(R.id.qty)
    qtyField.setText("1")
    cellField = findViewById(R.id.cell)
    // Burst-completed codes reach scan() on the main thread, because the detector's callback may
    // run elsewhere.
    detector = ScanBurstDetector(HandlerScheduler()) { code ->
      runOnUiThread { scan(code) }
    }
    buffer.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
      override fun afterTextChanged(editable: Editable?) {
        detector.onInput(editable?.toString().orEmpty())
      }
    })
    findViewById<TextView>(R.id.title).text = intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.receiving_title)
    // Manual accept uses the same scan() path as the scanner; an empty field only shows a prompt.
    findViewById<Button>(R.id.accept).setOnClickListener {
      val code = buffer.scannedCode()
      if (code.isEmpty()) {
        result.text = getString(R.string.receiving_enter_barcode)
      } else {
        scan(code)
      }
    }
    findViewById<Button>(R.id.flush).setOnClickListener { flushQueue() }
    findViewById<Button>(R.id.receiving_repair).setOnClickListener { confirmReceiptRenewal() }
    // Both session-ending buttons go through confirmAction, which runs controlsReady before the
    // dialog opens.
    findViewById<Button>(R.id.closePallet).setOnClickListener {
      confirmAction("Закрыть текущий паллет?") { closePallet() }
    }
    findViewById<Button>(R.id.finish).setOnClickListener {
      confirmAction("Завершить приёмку?") { finishSession() }
    }
    ReceivingScreenCards.bindPalletChange(findViewById(R.id.receiving_pallet_change))
    findViewById<Button>(R.id.receiving_pallet_change).setOnClickListener { changePallet() }
    findViewById<Button>(R.id.receiving_boxes_button).apply {
      text = "Короба этой приёмки"
      setOnClickListener { openBoxes() }
    }
    findViewById<Button>(R.id.receiving_finish_back).setOnClickListener { finish() }
    // В недавние работы попадает только настоящая приёмка, не учебная.
    if (!isDemonstration()) {
      RecentWork.remember(
        this, session.baseUrl, false, sessionId,
        findViewById<TextView>(R.id.title).text.toString()
      )
    }
    // Preset buttons only fill the quantity field; quantity() validates it again for each scan.
    listOf(R.id.qtyOne to 1, R.id.qtyFive to 5, R.id.qtyTen to 10).forEach { (id, qty) ->
      findViewById<Button>(id).setOnClickListener {
        qtyField.setText(qty.toString())
        ScanFeedback.focus(this)
        updateQueueLabel()
      }
    }
    cellField.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
      // Every edit of the cell field re-runs bindScanCard.
      override fun afterTextChanged(editable: Editable?) = bindScanCard()
    })
    // The first render uses empty pallet data and the cached context; restoreSession in onResume
    // fills in server values later.
    bindScanCard()
    updateQueueLabel()
  }

  /**
   * SHA-256 hex of base and token joined by a newline, giving 64 lowercase hex characters; null
   * parts count as empty. It is stored in saved state so the raw token is not.
   */
  private fun loginBinding(base: String?, token: String?): String =
    java.security.MessageDigest.getInstance("SHA-256")
      .digest("${base.orEmpty()}\n${token.orEmpty()}".toByteArray())
      .joinToString("") { "%02x".format(it) }

    // Экран жив, а адрес и токен совпадают и с переданными, и с текущим входом.
    private fun sameLogin(address: TenantAddress? = tenant, token: String? = accessToken): Boolean =
        !isDestroyed && !isFinishing && address?.baseUrl == viewBaseUrl && token != null &&
            token == viewToken && tenant?.baseUrl == viewBaseUrl &&
            accessToken == viewToken

    /**
     * Has side effects: success clears storageProblem and any exception sets it, so every caller
     * also refreshes the storage message that updateQueueLabel shows.
     */
    private fun readPending(): List<QueuedScan>? = try {
        queue.pending().also { storageProblem = null }
    } catch (e: Exception) {
        storageProblem = "Хранилище сканов требует проверки · отправка остановлена, данные сохранены"
        null
    }

    /// Кнопки доступны, только если вход прежний, отправки нет, очередь читается, scope есть,
    /// owner не прерван и в очереди нет сканов без command или сканов этой сессии. Иначе
    /// причина пишется в result.
    private fun controlsReady(): Boolean {
        // readPending сам записывает причину поломки хранилища в storageProblem.
        val scans = readPending()
        // An unreadable owner record also counts as interrupted here, because ownerInterrupted
        // treats a gate exception as true.
        val interrupted = ownerInterrupted()
        val ready = sameLogin() && !sending && scans != null && pendingCapture == null &&
            commandScope != null &&
            !interrupted && !legacyUnscoped &&
            scans.all { scan ->
                val command = scan.command
                // Any queued scan of this session blocks control actions, so pallet, cell or
                // finish changes never overtake scans still waiting to be sent.
                command != null && scan.sessionId != sessionId
            }
        // A storage problem is shown in place of the listed reasons; otherwise the first matching
        // reason is shown, in the order written.
        if (!ready) result.text = storageProblem ?: when {
            !sameLogin() -> "Вход изменился · откройте приёмку заново"
            interrupted -> "Исходная запись предыдущей отправки требует сверки · действие не отправлено"
            commandScope == null -> "Обновите состояние · исходный кабинет не подтверждён"
            legacyUnscoped -> "Сканы прежней версии сохранены · нужна сверка результата, повторная отправка запрещена"
            scans?.any { it.command == null } == true ->
                "Сканы прежней версии сохранены · нужна сверка результата, повторная отправка запрещена"
            else -> "Сначала подтвердите сохранённые сканы этой сессии · паллет не изменён"
        }
        return ready
    }

    /**
     * No scope or no tenant gives false, while any exception from the gate gives true, so a
     * failure while checking holds sending back.
     */
    private fun ownerInterrupted(): Boolean = commandScope?.let {
        val address = tenant ?: return@let false
        try {
            retryGate(address, it).hasInterruptedOwner()
        } catch (e: Throwable) {
            true
        }
    } ?: false

    /// Бросает IllegalStateException, если экран не активен, вход или scope сменились, owner
    /// прерван или в очереди есть сканы без command либо сканы этой сессии.
    private fun requireControlWorker(address: TenantAddress?, token: String?, scope: ReceivingCommandScope?) {
        // Runs on the worker thread just before a control request. It reads queue.pending()
        // directly rather than readPending so storageProblem is not written from that thread. A
        // throw here is caught by the caller's runCatching and becomes a failed step.
        val same = screenResumed && sameLogin(address, token) && commandScope == scope &&
            !ownerInterrupted() &&
            queue.pending().let { scans ->
                scans.all { it.command != null && it.sessionId != sessionId }
            }
        check(same)
    }

    /**
     * The epoch is bumped and the context dropped before the cache call, so even when saving
     * fails, any restore already running is ignored. It returns false with a message, and the
     * caller then sends nothing.
     */
    private fun invalidateCapture(address: TenantAddress, token: String): Boolean {
        contextEpoch++
        captureContext = null
        return runCatching { contextCache.invalidate(address, token, sessionId) }.getOrDefault(false)
            .also {
                if (!it) result.text = "Не удалось сохранить смену контекста · действие не отправлено"
            }
    }

    /**
     * Fetches scope and session state on a worker thread and applies them on the main thread,
     * unless the screen, the login, the epoch or the serial changed in between.
     */
    private fun restoreSession() {
        val address = tenant ?: return
        val token = accessToken ?: return
        if (!screenResumed || sessionId.isBlank() || !sameLogin(address, token)) return
        val epoch = contextEpoch
        // Each launch takes a new serial, so when two restores overlap only the later one's reply
        // is applied.
        val serial = ++restoreSerial
        launchWorker {
            // Failures are swallowed; a null scope keeps the current commandScope, and a null
            // session only refreshes the label and pumps.
            val fetchedScope = try {
                commandClient.scope(address, token)
            } catch (e: Throwable) {
                null
            }
            val remote = try {
                client.session(address, token, sessionId)
            } catch (e: Throwable) {
                null
            }
            runOnUiThread {
                // epoch и serial отсекают ответы, устаревшие после смены контекста или нового запуска.
                if (!screenResumed || !sameLogin(address, token) || epoch != contextEpoch ||
                    serial != restoreSerial) return@runOnUiThread
                // Полученный scope заменяет текущий; при ошибке остаётся прежний.
                fetchedScope?.let { commandScope = it }
                // Without a session reply, no server fields change; the queue still gets a chance
                // to send.
                if (remote == null) {
                    updateQueueLabel()
                    pumpScans()
                    return@runOnUiThread
                }
                // Контекст сохраняется в кеше; если его не удалось получить или сохранить,
                // кеш для сессии сбрасывается.
                val restoredContext = fetchedScope
                    ?.let { scope -> runCatching { remote.target?.capture(address, scope) }.getOrNull() }
                    ?.takeIf { runCatching { contextCache.save(address, token, it) }.getOrDefault(false) }
                // A context is kept only when the scope was fetched, the target produced a capture
                // context, and the cache save returned true; in any other case the cache entry is
                // invalidated too.
                captureContext = restoredContext
                if (restoredContext == null) runCatching { contextCache.invalidate(address, token, sessionId) }
                expected = remote.expected
                restoredTotal = remote.totalScanned
                // Пока идёт отправка, восстановленные итоги считаются устаревшими.
                totalsStale = sending
                restoredKeys = remote.palletKeys
                boxes = remote.boxes
                currentPalletId = remote.currentPalletId
                placementBuffer = remote.placementMode.buffer
                palletBarcode = remote.palletBarcode
                palletLocation = remote.palletLocation
                // A blank pallet barcode leaves the phase text and the cell field untouched and
                // adds nothing to pallets or cells.
                if (remote.palletBarcode.isNotBlank()) {
                    pallets += remote.palletBarcode
                    if (remote.palletLocation.isNotBlank()) cells += remote.palletLocation
                    // Fills the cell only when the field is empty, so a cell the user has typed is
                    // not overwritten.
                    if (cellField.text.isNullOrBlank()) cellField.setText(remote.palletLocation)
                    findViewById<TextView>(R.id.phase).text =
                        getString(R.string.receiving_pallet_accepted, palletBarcode, palletLocation)
                }
                bindScanCard()
                updateQueueLabel()
                pumpScans()
            }
        }
    }

    /**
     * Redraws pallet, steps, counters, last scan and feed from current fields; it runs on every
     * cell-field edit, so it must stay cheap and free of side effects.
     */
    private fun bindScanCard() {
        val code = palletBarcode
        ReceivingScanCard.bindPallet(
            this,
            findViewById(R.id.receiving_pallet_plate),
            findViewById(R.id.receiving_pallet_bc),
            findViewById(R.id.receiving_pallet_loc),
            findViewById(R.id.receiving_pallet_hint),
            code,
            cellField.scannedCode(),
        )
        ReceivingScanCard.bindSteps(
            this,
            findViewById(R.id.receiving_steps_card),
            findViewById(R.id.receiving_steps_title),
            findViewById(R.id.receiving_steps),
            findViewById(R.id.receiving_scanner_live),
            code,
            cellField.scannedCode(),
        )
        ReceivingScanCard.bindCounters(
            findViewById(R.id.receiving_counter_total),
            findViewById(R.id.receiving_counter_total_label),
            findViewById(R.id.receiving_counter_unique),
            findViewById(R.id.receiving_counter_unique_label),
            restoredTotal,
            restoredKeys.toSet().size,
        )
        // Overwrites the labels that bindCounters just set, so this must run after it.
        if (totalsStale) {
            findViewById<TextView>(R.id.receiving_counter_total_label).text =
                "Принято · по последней сверке"
            findViewById<TextView>(R.id.receiving_counter_unique_label).text =
                "Уникальных · по последней сверке"
        }
        // With an empty journal, last is null, expectedQty is null and acceptedQty is 0.
        val last = journal.last()
        val expectedQty = last?.let { expected[it.key] }
        val acceptedQty = last?.let { journal.acceptedFor(it.key) } ?: 0
        ReceivingScanCard.bindLastScan(
            this,
            findViewById(R.id.receiving_last_empty),
            findViewById(R.id.receiving_last_body),
            findViewById(R.id.receiving_last_photo),
            findViewById(R.id.receiving_last_name),
            findViewById(R.id.receiving_last_barcode),
            findViewById(R.id.receiving_last_other),
            findViewById(R.id.receiving_last_expected),
            findViewById(R.id.receiving_last_accepted),
            findViewById(R.id.receiving_last_delta),
            last,
            expectedQty,
            acceptedQty,
            session.baseUrl,
            accessToken,
        )
        ReceivingScanCard.bindFeed(
            this,
            findViewById(R.id.receiving_feed_title),
            findViewById(R.id.receiving_feed_empty),
            findViewById(R.id.receiving_feed),
            journal.feed(),
            session.baseUrl,
            accessToken,
        )
    }

    /**
     * Purely local: no server call. Clearing the pallet, cell and context forces the next pallet
     * scan to set them again, and the controlsReady and invalidateCapture gates still apply.
     */
    private fun changePallet() {
        if (!controlsReady()) return
        val address = tenant ?: return
        val token = accessToken ?: return
        if (!invalidateCapture(address, token)) return
        palletBarcode = ""
        palletLocation = ""
        currentPalletId = null
        cellField.setText("")
        result.text = "Сканируйте новый короб / паллету."
        ScanFeedback.focus(this)
        bindScanCard()
        updateQueueLabel()
    }

    // Диалог со списком коробов сессии, загружаемым с сервера.
    private fun openBoxes() {
        // Read-only listing, so unlike control actions it does not require controlsReady; only a
        // login is needed.
        val address = tenant
        val token = accessToken
        if (address == null || token == null) {
            result.text = getString(R.string.not_logged_in)
            return
        }
        val contentView = ReceivingScreenCards.boxesContent(this)
        ReceivingScreenCards.fillBoxesLoading(this, contentView)
        val dialog = ReceivingScreenCards.boxesDialog(this, contentView)
        dialog.setOnDismissListener { ScanFeedback.focus(this) }
        dialog.show()
        launchWorker {
            val restored = runCatching { client.session(address, token, sessionId) }.getOrNull()
            runOnUiThread {
                // A reply is dropped if the login changed or the dialog was closed meanwhile, so a
                // closed dialog is never filled.
                if (!sameLogin(address, token) || !dialog.isShowing) return@runOnUiThread
                if (restored == null) {
                    ReceivingScreenCards.fillBoxesFailed(this, contentView, "нет ответа сервера")
                    return@runOnUiThread
                }
                // The list from this reply replaces boxes, and each row's action reopens that box
                // through reopenBox.
                boxes = restored.boxes
                ReceivingScreenCards.fillBoxes(
                    this,
                    contentView,
                    boxes,
                    currentPalletId,
                ) { box: ReceivingScreen.Box -> reopenBox(dialog, box) }
            }
        }
    }

    /** Повторно открывает короб и делает его текущим. */
    private fun reopenBox(dialog: AlertDialog, box: ReceivingScreen.Box) {
        val address = tenant ?: return
        val token = accessToken ?: return
        if (!controlsReady()) return
        val scope = commandScope ?: return
        if (!invalidateCapture(address, token)) return
        // Both flags are set before the worker starts and are cleared on every main-thread return
        // path below, including the early one.
        sending = true
        sendingControl = true
        updateQueueLabel()
        launchWorker {
            // A failed precondition check and a network error both give a null step, which is
            // reported with the generic rejected text.
            val step = runCatching {
                requireControlWorker(address, token, scope)
                client.reopenPallet(address, token, sessionId, box.id)
            }.getOrNull()
            runOnUiThread {
                if (!screenResumed || !sameLogin(address, token) || scope != commandScope) {
                    sending = false
                    sendingControl = false
                    return@runOnUiThread
                }
                sending = false
                sendingControl = false
                updateQueueLabel()
                // restoreSession runs asynchronously, so the local values set below are applied
                // first and then replaced by the server's values when its reply arrives.
                restoreSession()
                if (step != null && step.ok) {
                    // A blank barcode from the server falls back to the barcode of the box that
                    // was picked.
                    palletBarcode = step.palletBarcode.ifBlank { box.barcode }
                    palletLocation = step.palletLocation
                    currentPalletId = box.id
                    if (step.palletLocation.isNotBlank()) {
                        // ячейку паллеты подставляем, только если поле ещё пустое
                        if (cellField.text.isNullOrBlank()) cellField.setText(step.palletLocation)
                    }
                    // The local list marks only the reopened box as "open"; other rows keep their
                    // status until the next load.
                    boxes = boxes.map { if (it.id == box.id) it.copy(status = "open") else it }
                    result.text = "Короб ${palletBarcode} снова открыт. Сканируйте товары."
                    ScanFeedback.show(this, result, result.text.toString(), true)
                    if (dialog.isShowing) dialog.dismiss()
                    bindScanCard()
                    return@runOnUiThread
                }
                val err = step?.message?.takeUnless { it.isBlank() }
                    ?: getString(R.string.receiving_rejected)
                result.text = "Не удалось открыть короб: $err"
                ScanFeedback.show(this, result, result.text.toString())
            }
        }
    }

    /**
     * Replaces the work area and bottom bar with the finish card; nothing in the shown code makes
     * them visible again.
     */
    private fun showFinish(finish: ReceivingScreen.Finish) {
        ReceivingScreenCards.bindFinish(
            this,
            findViewById(R.id.receiving_finish_title),
            findViewById(R.id.receiving_finish_note),
            findViewById(R.id.receiving_finish_tiles),
            findViewById(R.id.receiving_finish_discrepancies),
            findViewById(R.id.receiving_finish_back),
            finish,
        )
        findViewById<View>(R.id.receiving_work).visibility = View.GONE
        findViewById<View>(R.id.receiving_bottom).visibility = View.GONE
        findViewById<View>(R.id.receiving_finish_card).visibility = View.VISIBLE
    }

    /** Quantity for the next command: `null` if it is not an integer in 1..9999. */
    private fun quantity(): Int? {
        // Example: " 12 " gives 12; "0", "10000" or "12a" gives null.
        val entered = qtyField.text.toString().trim().toIntOrNull() ?: return null
        return if (entered in 1..9999) entered else null
    }

    /**
     * Checks run in order: resumed, not finished, login, scope, owner record, then pallet versus
     * item. Every refusal leaves the code in the buffer so it can be scanned again.
     */
    private fun scan(code: String) {
        if (!screenResumed) return
        if (finished) {
            result.text = "Приёмка завершена · откройте следующую"
            return
        }
        val currentTenant = tenant
        val currentToken = accessToken
        if (currentTenant == null || currentToken == null || !sameLogin(currentTenant, currentToken)) {
            result.text = getString(R.string.not_logged_in)
            return
        }
        if (commandScope == null) {
            result.text = "Контекст скана не подтверждён · код остался в поле. Обновите состояние приёмки"
            updateQueueLabel()
            return
        }
        if (ownerInterrupted()) {
            result.text = "Исходная запись требует сверки · действие не отправлено, код остался в поле"
            updateQueueLabel()
            return
        }
        // Pallet codes skip the queue checks and go to scanPallet. Example: "str-0042" matches
        // (case ignored), while "STR-42" has too few digits and is treated as an item.
        if (PALLET_BARCODE.matches(code)) {
            scanPallet(code, currentTenant, currentToken)
            return
        }
        // Only one unconfirmed capture may exist, so a second item scan waits until the first is
        // stored.
        if (pendingCapture != null) {
            result.text = "Сначала повторите сохранение предыдущего скана кнопкой очереди"
            updateQueueLabel()
            return
        }

        // An unreadable queue refuses the scan; readPending has already recorded why.
        val pending = readPending() ?: run {
            updateQueueLabel()
            return
        }
        val context = captureContext
        // Any queued entry without a command blocks new captures.
        val blockedByLegacy = pending.any { it.command == null }
        // The context must belong to the current scope, and no control action may be in flight,
        // because the capture would otherwise be tied to a pallet that is changing.
        if (context == null || context.scope != commandScope ||
            sendingControl || legacyUnscoped || blockedByLegacy) {
            result.text = "Контекст скана не подтверждён · код остался в поле. Обновите состояние приёмки"
            updateQueueLabel()
            return
        }
        val qty = quantity()
        if (qty == null) {
            ScanFeedback.show(this, result, "Количество должно быть целым от 1 до 9999 · код сохранён в поле")
            return
        }
        // Refuses at the limit instead of dropping older entries; the code stays in the buffer.
        if (pending.size >= ScanQueueCapacity.MAX_PENDING) {
            result.text = "Очередь заполнена · отправьте накопленное, код остался в поле"
            return
        }
        // Any throw while building the command counts as an invalid code.
        val command = try {
            context.command(code.trim(), qty)
        } catch (e: Throwable) {
            null
        }
        if (command == null) {
            result.text = "Неверный код или контекст · код остался в поле"
            return
        }
        // Set before persisting, so if enqueue fails the command stays held and can be retried
        // through flushQueue, back, or saved state.
        pendingCapture = command
        persistCapture()
    }

    /**
     * Returns without doing anything on a login change, keeping the capture held. Only a confirmed
     * enqueue clears the buffer and releases the capture, and the pump then starts.
     */
    private fun persistCapture() {
        val command = pendingCapture ?: return
        if (!sameLogin()) return
        try {
            queue.enqueue(QueuedScan.captured(command))
        } catch (e: Throwable) {
            result.text = "Не удалось подтвердить запись скана · повторите сохранение, код остался в поле"
            updateQueueLabel()
            return
        }
        pendingCapture = null
        buffer.setText("")
        detector.reset()
        ScanFeedback.focus(this)
        pumpScans()
        updateQueueLabel()
    }

    /**
     * Sends the next queued scan of this session, or hands it to recovery or completion,
     * or schedules another attempt and explains in the queue label why the queue waits.
     */
    private fun pumpScans() {
        // Cancelling first keeps at most one scheduled pump, whichever path below returns.
        cancelRetryTimer()
        if (screenResumed && !sending && !sendingControl && !isDestroyed) {
            if (!sameLogin()) return
            val address = tenant ?: return
            val token = accessToken ?: return
            val scope = commandScope ?: return
            val queued = readPending()
            if (queued == null) {
                updateQueueLabel(); return
            }
            val gate = retryGate(address, scope)
            // Only commands of this tenant, actor and cabinet are considered; commands from other
            // sessions of the same owner remain and can be recovered or completed here.
            val commands = queued.mapNotNull { it.command }.filter {
                it.tenantBaseUrl == address.baseUrl &&
                    it.actorId == scope.actorId &&
                    it.cabinetScope == scope.cabinetScope
            }
            // reconcile must run before the candidate is chosen; any throw from either sets a
            // message and stops this pump.
            runCatching { gate.reconcile(commands); gate.recoveryCandidate(commands) }
                .onFailure {
                    retryMessage = "Запись повторной отправки требует проверки · сканы сохранены"
                    updateQueueLabel(); return
                }
                .getOrThrow()
                .let { recovery ->
                    // An unreadable owner record counts as interrupted, so nothing is sent twice.
                    if (runCatching { gate.hasInterruptedOwner() }.getOrDefault(true)) {
                        retryMessage = "Исходная запись предыдущей отправки не найдена · нужна сверка, " +
                            "отправка остановлена"
                        updateQueueLabel(); return
                    }
                    // Recovery starts now only when its delay is exactly 0; a positive delay is
                    // only considered for the timer below.
                    val recoveryDelay = recovery?.let { runCatching { gate.recoveryDelay(it) }.getOrNull() }
                    if (recovery != null && recoveryDelay == 0L) {
                        recoverScan(gate, recovery, address, token, scope); return
                    }
                    // Completion is tried only when no recovery is due now, and it also needs a
                    // delay of exactly 0.
                    val completion = runCatching { gate.completionCandidate(commands) }.getOrNull()
                    val completionDelay = completion?.let { runCatching { gate.completionDelay(it) }.getOrNull() }
                    if (completion != null && completionDelay == 0L) {
                        completeReceipt(gate, completion, address, token, scope); return
                    }
                    // Smallest positive delay of the two. Example: recovery 30000 and completion
                    // 8000 give 8000; with both null or non-positive, the result is null and no
                    // timer is set.
                    val repairDelay = listOfNotNull(
                        recoveryDelay,
                        completionDelay,
                    ).filter { it > 0L }.minOrNull()
                    // Only this session's commands are sent here, taking the first one in queue
                    // order.
                    val command = commands.firstOrNull { it.sessionId == sessionId }
                    if (command == null) {
                        repairDelay?.let { scheduleScanPump(it, address, token, scope) }
                        if (completion != null) {
                            retryMessage = completionMessage(gate, completion)
                        } else if (recovery != null) {
                            retryMessage = "Сохранённый скан требует сверки исходного " +
                                "результата"
                        }
                        updateQueueLabel(); return
                    }
                    // Gate delay: null means automatic sending is paused, a positive value means
                    // wait, and 0 means begin sending now.
                    runCatching { gate.delay(command) }.fold(
                        onSuccess = { delay ->
                            if (delay == null) {
                                retryMessage = if (runCatching { gate.completionPhase(command) }
                                    .getOrNull() != null) {
                                    completionMessage(gate, command)
                                } else {
                                    if (recovery?.operationId == command.operationId) {
                                        "Скан сохранён · нужна сверка исходного результата без " +
                                            "повторной записи"
                                    } else {
                                        "Автоотправка приостановлена · сканы сохранены, нужна " +
                                            "сверка или ручная проверка"
                                    }
                                }
                                repairDelay?.let { scheduleScanPump(it, address, token, scope) }
                                updateQueueLabel(); return
                            }
                            if (delay > 0L) {
                                retryMessage = "Сканы сохранены · повторная отправка после паузы"
                                // Waits for whichever comes first. Example: delay 60000 with a
                                // repair delay of 8000 schedules 8000.
                                scheduleScanPump(minOf(delay, repairDelay ?: delay), address, token, scope)
                                updateQueueLabel(); return
                            }
                            val lease = runCatching { gate.begin(command) }.getOrNull() ?: run {
                                retryMessage = "Не удалось подтвердить запись повторной отправки · " +
                                    "сканы сохранены"
                                updateQueueLabel(); return
                            }
                            retryMessage = null
                    sending = true
                    updateQueueLabel()
                    launchWorker {
                        // Rechecks on the worker thread; if the screen or login changed, the lease
                        // is given back without sending.
                        val outcome = runCatching {
                            if (screenResumed && sameLogin(address, token)) {
                                gate.sendNext(
                                    lease,
                                    command,
                                    queue,
                                    address,
                                    token,
                                    scope,
                                    sessionId,
                                    commandClient,
                                )
                            } else {
                                gate.cancelUnsent(lease, command)
                                null
                            }
                        }
                    runOnUiThread {
                        // Leaving or a login change only resets the flags; onResume pumps again
                        // later.
                        if (!screenResumed || !sameLogin(address, token)) {
                            sending = false
                            sendingControl = false
                            return@runOnUiThread
                        }
                        sending = false
                        val attempt = outcome.getOrNull()
                        // A null attempt covers both an exception and a cancelled lease. The pump
                        // is retried only when no exception occurred; after a failure, the scan
                        // stays queued until a timer, a flush or a resume.
                        if (attempt == null) {
                            retryMessage = "Отправка требует проверки · скан сохранён с прежним ID"
                            ScanFeedback.show(
                                this,
                                result,
                                "Нет подтверждения · скан сохранён с прежним ID",
                                warning = true,
                            )
                            updateQueueLabel()
                            if (outcome.isSuccess) pumpScans()
                            return@runOnUiThread
                        }
                        val scan = attempt.scan
                        val step = attempt.reply.step
                        // A scan counts as accepted only when the gate retired it and the server's
                        // state is DONE. Only here does sentCount grow, by the step's accepted
                        // quantity.
                        val accepted = attempt.retired &&
                            attempt.reply.state == ReceivingCommandState.DONE
                        if (attempt.retired) totalsStale = true
                        if (accepted) {
                            sentCount += step.acceptedQty
                            journal.add(step.scan(scan.barcode, step.acceptedQty), step.acceptedQty)
                            bindScanCard()
                        }
                        // Example: a non-terminal reply always shows "no confirmation", even if it
                        // is retired; a retired reply that is not DONE asks for a check with the
                        // server's message.
                        val message = when {
                            !attempt.reply.terminal ->
                                "Нет подтверждения · скан сохранён с прежним ID"

                            !attempt.retired -> "Результат уже учтён · обновите состояние приёмки"
                            accepted -> describe(step)

                            else ->
                                "Нужна сверка ${scan.barcode}: ${
                                    step.message.ifBlank { "результат не принят" }
                                }"
                        }
                        ScanFeedback.show(
                            this,
                            result,
                            message,
                            success = accepted,
                            warning = !accepted,
                        )
                        // A retired attempt changed the server totals, so they are reloaded; the
                        // pump then moves on to the next queued command.
                        if (attempt.retired) restoreSession()
                        updateQueueLabel()
                        pumpScans()
                    }
                    }
                    },
                        onFailure = {
                            retryMessage = "Запись повторной отправки требует проверки · " +
                                "сканы сохранены"
                            updateQueueLabel()
                        },
                    )
                }
        }
    }

  /**
   * The wait is capped by MAX_RETRY_SCHEDULE_DELAY_MS, so a 300000 ms request fires after 120000
   * ms and the gate is asked again.
   */
  private fun scheduleScanPump(wait: Long, address: TenantAddress, token: String, scope: ReceivingCommandScope) {
    retryTimer = retryScheduler.schedule(minOf(wait, MAX_RETRY_SCHEDULE_DELAY_MS)) {
      retryTimer = null
      // К моменту срабатывания экран, вход или область команд могли смениться.
      if (screenResumed && sameLogin(address, token) && scope == commandScope) pumpScans()
    }
  }

  private fun recoverScan(
    gate: ReceivingRetryGate,
    command: ReceivingCommand,
    address: TenantAddress,
    token: String,
    scope: ReceivingCommandScope,
  ) {
    // If beginning recovery throws or returns nothing, it returns quietly without a message or a
    // retry timer.
    val lease = runCatching { gate.beginRecovery(command) }.getOrNull() ?: return
    sending = true
    retryMessage = "Сверяем исходный результат · повторная запись не выполняется"
    updateQueueLabel()
    launchWorker {
    val attempt = runCatching {
      // Rechecks on the worker thread, as in pumpScans; the lease is cancelled rather than left
      // held when the screen or login changed.
      if (screenResumed && sameLogin(address, token) && scope == commandScope) {
        gate.recover(
          lease,
          command,
          queue,
          address,
          token,
          scope,
          commandClient,
        )
      } else {
        gate.cancelRecovery(lease, command)
        null
      }
    }.getOrNull()
    runOnUiThread {
      sending = false
      // After leaving or a login change, only sending is reset; the outcome stays in the gate and
      // the queue.
      if (screenResumed && sameLogin(address, token) && scope == commandScope) {
        if (attempt?.retired == true) {
          retryMessage = null
          // Feedback and a totals refresh only for this session's command; for other sessions the
          // result appears only as a notice.
          if (command.sessionId == sessionId) {
            totalsStale = true
            restoreSession()
            val applied = attempt.reply.state == ReceivingCommandState.DONE
            // Here success follows the step's ok flag, not whether the command reached DONE.
            ScanFeedback.show(
              activity = this,
              text = result,
              message = if (applied) {
                "Исходный скан подтверждён"
              } else {
                "Результат скана требует сверки"
              },
              success = attempt.reply.step.ok,
            )
          }
          showNotices()
        } else {
          retryMessage = "Скан сохранён · исходный результат ещё не подтверждён"
        }
        updateQueueLabel()
        pumpScans()
      }
    }}
  }

  /**
   * Maps the gate's completion phase to a status text. A phase or delay that cannot be read counts
   * as null, which leads to the final branch.
   */
  private fun completionMessage(gate: ReceivingRetryGate, command: ReceivingCommand): String = when (runCatching { gate.completionPhase(command) }.getOrNull()) {
    ReceivingRetryGate.CompletionPhase.PLAN_CHANGED -> "План обработки изменён · скан сохранён, нужна сверка"
    ReceivingRetryGate.CompletionPhase.HELD -> when (runCatching { gate.recoveryPhase(command) }.getOrNull()) {
      ReceivingRetryGate.RecoveryPhase.AUTH ->
        "Не подтверждены права · скан сохранён, проверьте вход"
      ReceivingRetryGate.RecoveryPhase.MISSING ->
        "Исходный результат не найден · скан сохранён, нужна сверка"
      else -> "Завершение остановлено · скан сохранён, нужна сверка"
    }
    ReceivingRetryGate.CompletionPhase.EXHAUSTED ->
      "Попытки завершения исчерпаны · скан сохранён"
    else -> if (runCatching { gate.recoveryDelay(command) }.getOrNull() != null ||
      runCatching { gate.completionDelay(command) }.getOrNull() != null) {
      "Скан сохранён · ожидается подтверждение исходного результата"
    } else {
      "Скан сохранён · нажмите «Проверить запись и отправить» для новой сверки"
    }
  }

  private fun completeReceipt(
    gate: ReceivingRetryGate,
    command: ReceivingCommand,
    address: TenantAddress,
    token: String,
    scope: ReceivingCommandScope,
  ) {
    // A lease that cannot be recorded stops completion before any request is made.
    val lease = runCatching { gate.beginCompletion(command) }.getOrNull()
    if (lease == null) {
      retryMessage = "Запись завершения не подтверждена · скан сохранён"
      updateQueueLabel()
      return
    }
    sending = true
    retryMessage = "Завершаем обработку сохранённого скана · ожидается подтверждение"
    updateQueueLabel()
    launchWorker {
    val attempt = runCatching {
      if (screenResumed && sameLogin(address, token) && scope == commandScope) {
        gate.completeReceipt(
          lease,
          command,
          queue,
          address,
          token,
          scope,
          commandClient,
        )
      } else {
        gate.cancelCompletion(lease, command)
        null
      }
    }.getOrNull()
    runOnUiThread {
      sending = false
      if (screenResumed && sameLogin(address, token) && scope == commandScope) {
        if (attempt?.retired == true) {
          retryMessage = null
          if (command.sessionId == sessionId) {
            totalsStale = true
            restoreSession()
            val applied = attempt.reply.state == ReceivingCommandState.DONE
            // Here success and warning follow whether the reply reached DONE.
            ScanFeedback.show(
              activity = this,
              text = result,
              message = if (applied) "Сохранённый скан подтверждён"
                else "Результат скана требует сверки",
              success = applied,
              warning = !applied,
            )
          }
          showNotices()
        } else retryMessage = completionMessage(gate, command)
        updateQueueLabel()
        pumpScans()
      }
    }}
  }

    // Prefers the current session's command, otherwise the first held or exhausted one;
    // the pick is returned only while its completion is held or exhausted.
    private fun receiptRenewalTarget(
        gate: ReceivingRetryGate,
        owned: List<ReceivingCommand>,
    ): ReceivingCommand? {
        val phases = listOf(
            ReceivingRetryGate.CompletionPhase.HELD,
            ReceivingRetryGate.CompletionPhase.EXHAUSTED,
        )
        // This session's command is preferred even when its phase is not HELD or EXHAUSTED; in
        // that case the result is null and a held command from another session is not offered.
        val command = owned.firstOrNull { it.sessionId == sessionId }
            ?: owned.firstOrNull { operation ->
                runCatching { gate.completionPhase(operation) }
                    .getOrNull()
                    .let { it in phases }
            }
        return command?.takeIf {
            runCatching { gate.completionPhase(it) }
                .getOrNull() in phases
        }
    }

    /**
     * Asks before re-opening completion for a held or exhausted command; the repair button shows
     * only when receiptRenewalTarget finds one.
     */
    private fun confirmReceiptRenewal() {
        if (!screenResumed || sending || finished || !sameLogin()) return
        val target = tenant ?: return; val token = accessToken ?: return; val scope = commandScope ?: return
        val gate = retryGate(target, scope)
        val claim = readPending() ?: return
        val owned = claim.mapNotNull { it.command }.filter { it.tenantBaseUrl == target.baseUrl && it.actorId == scope.actorId && it.cabinetScope == scope.cabinetScope }
        val command = receiptRenewalTarget(gate, owned) ?: return
        AlertDialog.Builder(this)
            .setTitle("Продолжить обработку сохранённого скана?")
            .setMessage("Код ${command.barcode} · приёмка ${command.sessionId}\nПовторно проверим исходный результат и попробуем завершить обработку. Скан сохранится до подтверждения.")
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton("Продолжить") { _, _ ->
                if (screenResumed && !sending && !finished && sameLogin(target, token) && scope == commandScope) {
                    // Everything is checked again when the button is pressed, because the queue,
                    // the owner record or the login may have changed while the dialog was open;
                    // any failed check throws and becomes a failed renewal.
                    val renewed = runCatching {
                        val renewalClaim = queue.pending()
                        val currentOwned = renewalClaim.mapNotNull { it.command }
                            .filter {
                                it.tenantBaseUrl == target.baseUrl &&
                                    it.actorId == scope.actorId &&
                                    it.cabinetScope == scope.cabinetScope
                            }
                        // The command must still be the chosen target and still be queued, so the
                        // renewal cannot apply to a scan that was already retired.
                        check(receiptRenewalTarget(gate, currentOwned) == command && command in currentOwned)
                        gate.reconcile(currentOwned)
                        check(!gate.hasInterruptedOwner())
                        check(screenResumed && !sending && !finished && sameLogin(target, token) && scope == commandScope)
                        gate.manualCompletion(command)
                        // Renewal counts as done only if the gate then reports NEEDS_STATUS for
                        // the command.
                        check(gate.completionPhase(command) == ReceivingRetryGate.CompletionPhase.NEEDS_STATUS)
                    }
                    // Pumping resumes only after success; a failure leaves the command held with a
                    // message.
                    retryMessage = renewed.fold({ "Попытки завершения разрешены · проверьте исходный результат" },{ "Скан сохранён · завершение требует сверки" })
                    updateQueueLabel()
                    if (renewed.isSuccess) pumpScans()
                }
            }
            .show()
    }
    private fun scanPallet(barcode: String, target: TenantAddress, token: String) {
        if (!controlsReady()) return
        val scope = commandScope ?: return
        val cell = cellField.scannedCode()
        // An empty cell is allowed only in buffer placement mode.
        if (cell.isEmpty() && !placementBuffer) { result.text = getString(R.string.receiving_cell_required); return }
        if (!invalidateCapture(target, token)) return
        sending = true
        sendingControl = true
        // The buffer is cleared before the request, so a pallet code cannot be scanned twice while
        // the request is in flight.
        buffer.setText(""); detector.reset()
        updateQueueLabel(); result.text = getString(R.string.receiving_pallet_sending, barcode, cell)
        launchWorker {
            val step = runCatching {
                requireControlWorker(target, token, scope)
                client.scanPallet(target, token, sessionId, barcode, cell)
            }.getOrElse { ReceivingStep(ok = false, networkError = true) }
            runOnUiThread {
                if (!screenResumed || !sameLogin(target, token) || scope != commandScope) { sending = false; sendingControl = false; return@runOnUiThread }
                sending = false; sendingControl = false; restoreSession()
                if (step.ok) findViewById<TextView>(R.id.phase).text = "Паллет $barcode · ячейка $cell"
                result.text = if (step.ok) getString(R.string.receiving_pallet_accepted, barcode, cell) else step.message.ifBlank { getString(R.string.receiving_rejected) }
                ScanFeedback.show(this, result, result.text.toString(), step.ok, step.networkError); ScanFeedback.focus(this)
                // Local pallet and cell fields are updated only on success; a rejection keeps the
                // previous pallet.
                if (step.ok) { palletBarcode = barcode; palletLocation = cell; pallets += barcode; if (cell.isNotBlank()) cells += cell }
                bindScanCard(); updateQueueLabel()
            }
        }
    }

    /**
     * Also reached from the confirm dialog; its own controlsReady call checks again after the user
     * confirms.
     */
    internal fun closePallet() {
        if (!controlsReady()) return
        val target = tenant ?: return
        val token = accessToken ?: return
        val scope = commandScope ?: return
        if (!invalidateCapture(target, token)) return
        sending = true
        sendingControl = true; updateQueueLabel()
        launchWorker {
            val step = runCatching {
                requireControlWorker(target, token, scope)
                client.closePallet(target, token, sessionId)
            }.getOrElse { ReceivingStep(ok = false, networkError = true) }
            runOnUiThread {
                if (!screenResumed || !sameLogin(target, token) || scope != commandScope) { sending = false; sendingControl = false; return@runOnUiThread }
                sending = false; sendingControl = false; restoreSession()
                if (step.ok) findViewById<TextView>(R.id.phase).text = "Паллет закрыт · отсканируйте следующий"
                updateQueueLabel(); ScanFeedback.focus(this)
                result.text = if (step.ok) getString(R.string.receiving_pallet_closed) else step.message.ifBlank { getString(R.string.receiving_rejected) }
                // Only the barcode is cleared; palletLocation keeps its value until the next
                // restore or pallet scan.
                if (step.ok) { palletBarcode = ""; bindScanCard() }
            }
        }
    }

    /**
     * The first true case wins. Example: a step with both networkError and ok shows the offline
     * text.
     */
    private fun describe(step: ReceivingStep): String = when {
        step.networkError -> getString(R.string.receiving_offline_saved)
        step.duplicate -> getString(R.string.receiving_duplicate)
        step.ok -> getString(R.string.receiving_accepted, step.acceptedQty, sentCount)
        else -> step.message.ifBlank { getString(R.string.receiving_rejected) }
    }

    /**
     * Manual recovery: retries queue persistence, then the gate's persistence, and marks one
     * command for manual send or recovery before pumping. A failure at either step stops it with a
     * message.
     */
    private fun flushQueue() {
        val address = tenant ?: return
        val token = accessToken ?: return
        if (!sameLogin(address, token)) return
        var stoppedForWarehouseRisk = false
        runCatching { queue.retryPersistence() }.onFailure {
            stoppedForWarehouseRisk = true
            result.text =
                    "Запись сканов не подтверждена · данные сохранены, отправка остановлена"
            updateQueueLabel()
        }
        if (stoppedForWarehouseRisk) return
        commandScope?.let { scope ->
            runCatching {
                val gate = retryGate(address, scope)
                gate.retryPersistence()
                val owned =
                        queue.pending().mapNotNull { it.command }.filter {
                            it.tenantBaseUrl == address.baseUrl &&
                            it.actorId == scope.actorId &&
                            it.cabinetScope == scope.cabinetScope
                        }
                gate.reconcile(owned)
                val local = owned.firstOrNull { it.sessionId == sessionId }
                // This session's command goes to manual recovery if it has any recovery phase
                // other than NONE; otherwise it gets a manual send. Without a local command, the
                // gate's recovery candidate, if any, is marked.
                if (local != null) {
                    if (gate.recoveryPhase(local) != null &&
                            gate.recoveryPhase(local) != ReceivingRetryGate.RecoveryPhase.NONE) {
                        gate.manualRecovery(local)
                    } else {
                        gate.manual(local)
                    }
                } else {
                    gate.recoveryCandidate(owned)?.let { gate.manualRecovery(it) }
                }
            }.onFailure {
                stoppedForWarehouseRisk = true
                result.text =
                        "Запись повторной отправки не подтверждена · сканы сохранены"
            }
            if (stoppedForWarehouseRisk) return
        }
        // A held capture is retried here only after the persistence checks above have passed.
        pendingCapture?.let { persistCapture() }
        restoreSession()
        pumpScans()
        showNotices()
        updateQueueLabel()
    }

    /**
     * Shows only the first notice; each call opens a new dialog, so repeated calls can stack
     * dialogs.
     */
    private fun showNotices() {
        val address = tenant ?: return
        val token = accessToken ?: return
        val scope = commandScope ?: return
        if (!sameLogin(address, token)) return
        val notice = runCatching {
            queue.notices(address, scope).firstOrNull()
        }.getOrNull() ?: return
        AlertDialog.Builder(this)
                .setTitle("Результат скана требует сверки")
                .setMessage("Код ${notice.command.barcode} · сессия ${notice.command.sessionId}\n${notice.message}")
                .setNegativeButton("Оставить напоминание", null)
                .setPositiveButton("Ознакомлен") { _, _ ->
                    if (sameLogin(address, token) && scope == commandScope) {
                        // Acknowledging removes the reminder only if the login and scope are
                        // unchanged; the failure of that call is ignored.
                        runCatching { queue.acknowledgeNotice(address, scope, notice) }
                        updateQueueLabel()
                    }
                }
                .show()
    }

    /**
     * Like other control actions, it requires an empty queue for this session and a new context,
     * and is checked again on the worker thread.
     */
    internal fun finishSession() {
        if (!controlsReady()) return
        val address = tenant ?: return
        val token = accessToken ?: return
        val scope = commandScope ?: return
        if (!invalidateCapture(address, token)) return
        sending = true
        sendingControl = true
        updateQueueLabel()
        launchWorker {
            val step = runCatching {
                requireControlWorker(address, token, scope)
                client.finish(address, token, sessionId)
            }.getOrElse {
                ReceivingStep(ok = false, networkError = true)
            }
            runOnUiThread {
                if (!screenResumed || !sameLogin(address, token) || scope != commandScope) {
                    sending = false
                    sendingControl = false
                    return@runOnUiThread
                }
                sending = false
                sendingControl = false
                restoreSession()
                updateQueueLabel()
                ScanFeedback.focus(this)
                if (step.ok) {
                    // Set before showFinish, so scan() and updateQueueLabel treat the session as
                    // closed.
                    finished = true
                    findViewById<TextView>(R.id.phase).text =
                            "Приёмка завершена · можно вернуться в список"
                    if (!isDemonstration()) RecentWork.clear(this)
                    updateQueueLabel()
                }
                val finish = step.finish
                if (step.ok && finish != null) {
                    showFinish(finish)
                    return@runOnUiThread
                }
                // Without a finish card from the server, the summary comes from the local journal
                // plus the pallet and cell counts from this screen.
                val summary =
                        ReceivingCounters.summary(
                                journal,
                                pallets.size,
                                cells.size
                        )
                result.text = if (step.ok) {
                    "${getString(R.string.receiving_finished, sentCount)} · ${ReceivingCounters.summaryLine(summary)}"
                } else {
                    step.message.ifBlank { getString(R.string.receiving_finish_failed) }
                }
            }
        }
    }

    /**
     * Recomputes all button states and status texts from current fields. It calls readPending, so
     * it also refreshes storageProblem.
     */
    private fun updateQueueLabel() {
        updateScreenAwake()
        val pending = readPending()
        val saved = pending?.size
        // Queued commands that belong to this actor, cabinet and session.
        val sessionCount = commandScope?.let { scope ->
            pending?.count { scan ->
                val command = scan.command
                command != null && command.actorId == scope.actorId &&
                    command.cabinetScope == scope.cabinetScope && command.sessionId == sessionId
            }
        } ?: 0
        val noticeCount = if (sameLogin()) {
            commandScope?.let { scope ->
                tenant?.let { tenant ->
                    runCatching { queue.notices(tenant, scope).size }.getOrDefault(0)
                }
            } ?: 0
        } else 0
        // The owner record is checked only while the login matches; otherwise interrupted stays
        // false.
        val interrupted = sameLogin() && ownerInterrupted()
        // Unreadable queue, legacy scans without a command, or an interrupted owner block new scans.
        val blocked = pending == null || legacyUnscoped || pending.any { it.command == null } || interrupted
        val active = !finished && sameLogin()
        // Accept also stays disabled while a capture is held, so only one capture is ever pending.
        findViewById<Button>(R.id.accept).isEnabled = active && !blocked && pendingCapture == null
        buffer.isEnabled = active
        val problem = storageProblem
        queueLabel.text = problem
            ?: ("Подтверждено на этой странице: $sentCount шт · сохранено: ${saved ?: "?"}" +
                " · этой сессии: $sessionCount · к сверке: $noticeCount")
        val flush = findViewById<Button>(R.id.flush)
        flush.text = "Проверить запись и отправить · ${saved ?: "?"} · сверка: $noticeCount"
        flush.visibility = View.VISIBLE
        flush.isEnabled = active && !sending
        // The repair target is computed only for an active screen with a readable queue; a gate
        // failure hides the button.
        val repairTarget = if (active && pending != null) {
            commandScope?.let { scope ->
                tenant?.let { tenant ->
                    val owned = pending.mapNotNull { it.command }.filter { command ->
                        command.tenantBaseUrl == tenant.baseUrl && command.actorId == scope.actorId &&
                            command.cabinetScope == scope.cabinetScope
                    }
                    runCatching { receiptRenewalTarget(retryGate(tenant, scope), owned) }.getOrNull()
                }
            }
        } else null
        val repair = findViewById<Button>(R.id.receiving_repair)
        repair.visibility = if (repairTarget != null) View.VISIBLE else View.GONE
        repair.isEnabled = active && !sending && !blocked && repairTarget != null
        // Session-level actions are only allowed while nothing of this session is still queued.
        val idle = active && !sending && !blocked && pendingCapture == null && pending != null &&
            pending.none { it.sessionId == sessionId }
        listOf(R.id.closePallet, R.id.finish, R.id.receiving_pallet_change).forEach {
            findViewById<Button>(it).isEnabled = idle
        }
        val retry = retryMessage
        // Priority order: login, finished, storage, legacy, held capture, sending, owner record,
        // retry message, context, queued count, then ready with the current quantity.
        findViewById<TextView>(R.id.scanState).text = when {
            !sameLogin() -> "Вход изменился · откройте приёмку заново"
            finished -> "Приёмка завершена"
            problem != null -> problem
            legacyUnscoped || pending?.any { it.command == null } == true -> "Сканы прежней версии сохранены · нужна сверка"
            pendingCapture != null -> "Сохранение не подтверждено · повторите запись прежнего скана"
            sending -> "Ожидается подтверждение · сканы сохранены"
            interrupted -> "Исходная запись предыдущей отправки требует сверки · отправка остановлена"
            retry != null -> retry
            captureContext == null -> "Обновите состояние · место нового скана не подтверждено"
            sessionCount > 0 -> "Сохранены и ждут подтверждения: $sessionCount"
            else -> "Сканер готов · один скан = ${quantity() ?: "?"} шт"
        }
    }

    /**
     * The dialog reports the count confirmed on this screen; the action checks again when it runs.
     */
    private fun confirmAction(title: String, action: () -> Unit) {
        if (!controlsReady()) return
        AlertDialog.Builder(this).setTitle(title)
            .setMessage("Изменение подтвердит сервер. Принято на этой странице: $sentCount шт.")
            .setPositiveButton("Подтвердить") { _, _ -> action() }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { ScanFeedback.focus(this) }
            .show()
    }

    override fun onBackPressed() {
        // Back is refused while a request is in flight, so its reply is not dropped by leaving.
        if (sending && sameLogin()) {
            result.text = "Дождитесь ответа сервера · сканы сохранены"
            return
        }
        // A held capture that cannot be stored keeps the screen open.
        if (!preserveCaptureForExit()) return
        super.onBackPressed()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Enter is always consumed, so an empty buffer does nothing instead of reaching default
        // key handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            val code = buffer.scannedCode()
            if (code.isNotEmpty()) scan(code)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /** Moves an unconfirmed capture into the durable queue; false keeps the screen open. */
    private fun preserveCaptureForExit(): Boolean {
        // With no held capture, leaving is allowed. Otherwise persistence is retried and the
        // capture enqueued; only if both succeed is it released.
        val capture = pendingCapture ?: return true
        val saved = runCatching {
            queue.retryPersistence()
            queue.enqueue(QueuedScan.captured(capture))
        }.isSuccess
        if (saved) {
            pendingCapture = null
        } else if (this::result.isInitialized) {
            result.text = "Запись скана не подтверждена · повторите сохранение перед выходом"
        }
        return saved
    }

    override fun finish() {
        // This also covers the finish-card back button, which calls finish().
        if (preserveCaptureForExit()) super.finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only a held capture is saved; confirmed scans are already in the queue.
        pendingCapture?.let { outState.putString(STATE_PENDING_CAPTURE, ReceivingCommandCodec.encode(it)) }
        // A fingerprint of the screen's login is saved so that onCreate can detect a login change
        // after recreation.
        outState.putString(STATE_LOGIN_BINDING, loginBinding(viewBaseUrl, viewToken))
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // The timer is cancelled first so a scheduled pump cannot run on a destroyed screen.
        cancelRetryTimer()
        super.onDestroy()
        if (this::detector.isInitialized) detector.destroy()
    }

  companion object {
    const val EXTRA_SESSION_ID = "sessionId"
    const val EXTRA_TITLE = "title"
    /**
     * Matches "STR-" followed by at least four digits, case ignored; codes matching it are handled
     * as pallet codes.
     */
    private val PALLET_BARCODE = Regex("^STR-[0-9]{4,}$", RegexOption.IGNORE_CASE)
    // Верхняя граница задержки перед повторным запуском отправки сканов.
    private const val MAX_RETRY_SCHEDULE_DELAY_MS = 120_000L
    /**
     * onCreate reads this key by its literal value, so the two must stay equal.
     */
    private const val STATE_PENDING_CAPTURE = "pendingReceivingCommand"
    /**
     * Also read by literal value in onCreate; both must stay equal.
     */
    private const val STATE_LOGIN_BINDING = "receivingLoginBinding"
  }
}
