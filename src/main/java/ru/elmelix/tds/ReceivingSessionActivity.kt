package ru.elmelix.tds

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import kotlin.concurrent.thread

import ru.elmelix.tds.core.Cancelable
import ru.elmelix.tds.core.OfflineScanQueue
import ru.elmelix.tds.core.ReceivingAwake
import ru.elmelix.tds.core.ReceivingCaptureContext
import ru.elmelix.tds.core.ReceivingCard
import ru.elmelix.tds.core.ReceivingClient
import ru.elmelix.tds.core.ReceivingCommand
import ru.elmelix.tds.core.ReceivingCommandClient
import ru.elmelix.tds.core.ReceivingCommandCodec
import ru.elmelix.tds.core.ReceivingCommandScope
import ru.elmelix.tds.core.ReceivingRetryGate
import ru.elmelix.tds.core.ReceivingScreen
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.ScanQueueStore
import ru.elmelix.tds.core.TenantAddress

open class ReceivingSessionActivity : TdsActivity() {
  private lateinit var session: Session
  private lateinit var buffer: EditText
  private lateinit var result: TextView
  private lateinit var queueLabel: TextView
  private lateinit var qtyField: EditText
  private lateinit var cellField: EditText
  private var sessionId = ""
  private var currentPalletId: Int? = null
  private var captureContext: ReceivingCaptureContext? = null
  private var commandScope: ReceivingCommandScope? = null
  private val client by lazy { createClient() }
  private val queue by lazy { OfflineScanQueue(createQueueStore()) }
  private val commandClient by lazy { createCommandClient() }
  private val contextCache by lazy { receivingContextCache(this) }
  private val recent = ArrayDeque<String>()
  private val journal = ReceivingCard.Journal()
  private var expected: Map<String, Int> = emptyMap()
  private var palletBarcode = ""
  private var palletLocation = ""
  private var placementBuffer = false
  private var totalsStale = true
  private var restoredTotal = 0
  private var restoredKeys: List<String> = emptyList()
  private val pallets = linkedSetOf<String>()
  private val cells = linkedSetOf<String>()
  private var boxes: List<ReceivingScreen.Box> = emptyList()
  private val retryScheduler = HandlerScheduler()
  private var retryTimer: Cancelable? = null
  private var sending = false
  private var sendingControl = false
  private var retryMessage: String? = null
  private var sentCount = 0
  private var restoreSerial = 0L
  private var contextEpoch = 0L
  private var viewBaseUrl: String? = null
  private var viewToken: String? = null
  private var pendingCapture: ReceivingCommand? = null
  private var storageProblem: String? = null
  private var legacyUnscoped = false
  private var finished = false
  private var isDemonstration = false

  protected open val tenant: TenantAddress?
    get() = session.baseUrl?.let { TenantAddress.parse(it) }

  protected open fun isDemonstration(): Boolean = isDemonstration

  protected open val accessToken: String?
    get() = session.accessToken

  protected open fun createClient() = ReceivingClient(HttpUrlClient(), AndroidJson())

  protected open fun launchWorker(action: () -> Unit) {
    thread(block = action)
  }

  protected open fun createCommandClient() = ReceivingCommandClient(HttpUrlClient(), AndroidJson())

  protected open fun retryGate(address: TenantAddress, scope: ReceivingCommandScope): ReceivingRetryGate =
    ReceivingRetryGates.get(this, address, scope, isDemonstration())

  /**
   * Reads pendingCapture and viewBaseUrl, so the lazy queue must first be touched after onCreate
   * sets them. Otherwise the store is bound to the wrong or null tenant.
   */
  protected open fun createQueueStore(): ScanQueueStore =
    PrefsScanQueueStore(
      this,
      tenantBaseUrl = pendingCapture?.tenantBaseUrl ?: viewBaseUrl
    )

  private fun cancelRetryTimer() {
    retryTimer?.cancel()
    // Clearing the field makes a second cancel call do nothing.
    retryTimer = null
  }

  @Volatile
  private var screenResumed = false

  override fun onResume() {
    super.onResume()
    screenResumed = true
    // The login changed since this screen opened. Scope and capture context are dropped and input
    // is disabled, so nothing is sent under the new login.
    if (::session.isInitialized && ::buffer.isInitialized && !sameLogin()) {
      commandScope = null
      captureContext = null
      buffer.isEnabled = false
      result.text = "Вход в кабинет изменился · вернитесь к списку и откройте приёмку заново"
    }
    updateScreenAwake()
    // Restore and sending run only while the login still matches the one this screen opened with.
    if (::buffer.isInitialized && sameLogin()) {
      restoreSession()
      pumpScans()
    }
  }

  override fun onPause() {
    screenResumed = false
    updateScreenAwake()
    cancelRetryTimer()
    // Guarded because onPause may run before onCreate has assigned detector.
    if (::detector.isInitialized) {
      detector.reset()
    }
    super.onPause()
  }

  private fun updateScreenAwake() {
    // Keeps the screen on only while resumed, with a non-blank session id and before finishing.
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
    sessionId = intent.getStringExtra(EXTRA_SESSION_ID).orEmpty()
    // Права в этом открытом экране — снимок; менялся вход → к списку
    viewBaseUrl = tenant?.baseUrl
    viewToken = accessToken
    // A saved command that fails to decode is dropped as null instead of crashing the restore.
    pendingCapture = savedInstanceState?.getString("pendingReceivingCommand")?.let {
      runCatching { ReceivingCommandCodec.decode(it) }.getOrNull()
    }
    // A restored pending command fixes the tenant for this screen, so its base URL replaces the
    // one from the current login.
    pendingCapture?.let { viewBaseUrl = it.tenantBaseUrl }
    // Сохранённый отпечаток входа не совпал с текущим — токен экрана больше не годится.
    val savedLogin = savedInstanceState?.getString("receivingLoginBinding")
    // No saved binding means a fresh start and keeps the token. A mismatch clears only viewToken,
    // so later checks see a changed login.
    if (savedLogin != null && savedLogin != loginBinding(viewBaseUrl, viewToken)) {
      viewToken = null
    }
    // Очередь создаётся сразу, пока её адрес задают pendingCapture и viewBaseUrl.
    queue
    // Пустой список — не устаревшая очередь.
    val leaseStore = if (isDemonstration().not()) {
      getSharedPreferences("tds-scan-queue", MODE_PRIVATE).getString("pending", null)
    } else {
      null
    }
    // Only a non-empty legacy "pending" list counts. A missing key or "[]" leaves legacyUnscoped
    // false, and demonstration mode never reads the key.
    legacyUnscoped = leaseStore != null && leaseStore != "[]"
    // Context loads only when both tenant and token exist. Otherwise it and commandScope stay
    // null.
    captureContext = tenant?.let { address ->
      accessToken?.let { token -> contextCache.load(address, token, sessionId) }
    }
    commandScope = captureContext?.scope
    buffer = findViewById(R.id.buffer)
    result = findViewById(R.id.result)
    queueLabel = findViewById(R.id.queue)
    qtyField = findViewById(R.id.qty)
    // Quantity starts at one for each opened screen.
    qtyField.setText("1")
    cellField = findViewById(R.id.cell)
    // scan updates views, so each detected code is posted to the UI thread.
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
    findViewById<Button>(R.id.accept).setOnClickListener {
      val code = scannedCode(buffer)
      if (code.isEmpty()) {
        result.text = getString(R.string.receiving_enter_barcode)
      } else {
        scan(code)
      }
    }
    findViewById<Button>(R.id.flush).setOnClickListener { flushQueue() }
    findViewById<Button>(R.id.receiving_repair).setOnClickListener { confirmReceiptRenewal() }
    findViewById<Button>(R.id.closePallet).setOnClickListener {
      confirmAction("Закрыть текущий паллет?") { closePallet() }
    }
    findViewById<Button>(R.id.finish).setOnClickListener {
      confirmAction("Завершить приёмку?") { finishReceiving() }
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
      // Every edit of the cell field re-runs bindParity.
      override fun afterTextChanged(editable: Editable?) = bindParity()
    })
    bindParity()
    updateQueueLabel()
  }

  private fun loginBinding(base: String?, token: String?): String =
    java.security.MessageDigest.getInstance("SHA-256")
      .digest("${base.orEmpty()}\n${token.orEmpty()}".toByteArray())
      .joinToString("") { "%02x".format(it) }

  companion object {
    const val EXTRA_SESSION_ID = "sessionId"
    const val EXTRA_TITLE = "title"
    /**
     * Needs "STR-" in any case and then four or more digits. "str-0042" matches, but "STR-123" and
     * "STR-12a4" do not.
     */
    private val PALLET_BARCODE = Regex("^STR-[0-9]{4,}$", RegexOption.IGNORE_CASE)
  }
}
