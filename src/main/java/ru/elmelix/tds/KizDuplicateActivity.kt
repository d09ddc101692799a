package ru.elmelix.tds

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject
import ru.elmelix.tds.core.DuplicatePrinter
import ru.elmelix.tds.core.DuplicateScreen
import ru.elmelix.tds.core.DuplicateTone
import ru.elmelix.tds.core.KizDuplicateBoard
import ru.elmelix.tds.core.KizDuplicateClient
import ru.elmelix.tds.core.KizPhysicalCopy
import ru.elmelix.tds.core.KizPhysicalRequest
import ru.elmelix.tds.core.KizPhysicalScope
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.TenantAddress

/** Сценарий «Дубль ЧЗ»: физическая копия одной маркировки на внешнюю упаковку. */
open class KizDuplicateActivity : TdsActivity() {
    /**
     * The client is created on first use through the overridable factory below.
     */
    private val client by lazy { createDuplicateClient() }
    private val pendingStore by lazy {
        // The store's scope supplier gives the live scope only while it still equals the scope
        // captured in onCreate; after a login or owner change it gives null.
        PrefsKizPhysicalStore(this) { currentScope()?.takeIf { it == screenScope } }
    }
    private val physical by lazy { KizPhysicalCopy(client, pendingStore) }
    /**
     * The printer choice is shared with other screens; refreshSharedPrinter reads it by the screen
     * scope's ownerKey.
     */
    private val sharedPrinter by lazy {
        PrefsSharedPrinterSelection(this) {
            PrefsSourceSwitchPending.owner(this)
        }
    }
    /**
     * Overridable so a subclass can supply another client; the default pairs the HTTP client with
     * the Android JSON adapter.
     */
    protected open fun createDuplicateClient(): KizDuplicateClient =
        KizDuplicateClient(HttpUrlClient(), AndroidJson())
    /**
     * Runs blocking server calls off the UI thread; every caller posts its result back with
     * runOnUiThread.
     */
    protected open fun launchDuplicateWorker(work: () -> Unit) {
        thread { work() }
    }

    private lateinit var session: Session
    private lateinit var scan: EditText
    private lateinit var result: TextView
    private lateinit var printerValue: TextView
    private lateinit var scanState: TextView
    private var detector: ScanBurstDetector? = null
    private var printer: DuplicatePrinter? = null
    private var printers: List<DuplicatePrinter> = emptyList()
    /**
     * True from the start of runPending until its result reaches the UI thread; while it is set,
     * scans are rejected and the printer and check/retry controls are disabled.
     */
    private var busy = false
    /**
     * Set when a scan arrives while busy, so the final outcome message asks for a rescan; cleared
     * at the start of each run.
     */
    private var rejectedBusyInput = false
    /**
     * Stays false until loadSettings gets a positive answer; any exception from the support check
     * counts as unsupported.
     */
    private var supported = false
    /**
     * The saved request whose outcome is not yet confirmed; while it is non-null, new scans and
     * printer changes are refused.
     */
    private var pending: KizPhysicalRequest? = null
    /**
     * Non-blank when reading the saved request failed; it blocks submit, runPending and printer
     * choice until a later read succeeds.
     */
    private var pendingError = ""
    /**
     * Scope captured at creation; ownScreen compares the live scope with it to notice a logout or
     * account switch.
     */
    private var screenScope: KizPhysicalScope? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kiz_duplicate)
        session = Session(this)
        scan = findViewById(R.id.buffer)
        result = findViewById(R.id.result)
        printerValue = findViewById(R.id.kd_printer_value)
        scanState = findViewById(R.id.scanState)
        // With no owner, tenant, token or numeric sub, there is nothing to bind a saved request
        // to, so the screen closes.
        val scope = currentScope()
        if (scope == null) {
            show(DuplicateScreen("Нет входа в кабинет — войдите заново", DuplicateTone.ERROR))
            finish()
            return
        }
        screenScope = scope
        // Restores a request saved earlier for this scope before the first render, so a restart
        // resumes it rather than accepting a new scan.
        readPending()
        findViewById<TextView>(R.id.title).text = "Дубль ЧЗ"
        findViewById<TextView>(R.id.kd_subtitle).text = "Копия марки ЧЗ на внешнюю упаковку"
        findViewById<TextView>(R.id.kd_intro).text =
            "Сканируйте полный DataMatrix с физического товара: на внешнюю упаковку печатается та же марка ЧЗ. Клиента выбирать не нужно; остатки и упаковка заказов не меняются."
        findViewById<TextView>(R.id.kd_printer_title).text = "Принтер рабочего места"
        findViewById<Button>(R.id.kd_printer_choose).text = "Выбрать принтер"
        scan.hint = "Сканируйте марку ЧЗ"
        scanState.text = "Жду скан — копия напечатается сама"
        printerValue.setOnClickListener { choosePrinter() }
        findViewById<Button>(R.id.kd_printer_choose).setOnClickListener { choosePrinter() }
        // The callback ignores the value the detector passes and submits the field's whole text on
        // the UI thread.
        detector = ScanBurstDetector(HandlerScheduler()) { _ ->
            runOnUiThread { submit(scan.text.toString()) }
        }
        scan.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = detector!!.onInput(s?.toString() ?: "")
        })
        // Enter or Done submits at once; returning true consumes the action even when the field is
        // empty and nothing is submitted.
        scan.setOnEditorActionListener { _, actionId, event ->
            val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_DONE || enter) {
                scan.text.toString().takeIf(String::isNotEmpty)?.let(::submit)
                true
            } else {
                false
            }
        }
        // Check runs the saved request with confirm=false, and Retry asks first and passes true;
        // what the flag changes is decided inside physical.run.
        findViewById<Button>(R.id.kd_check).setOnClickListener { runPending(false) }
        findViewById<Button>(R.id.kd_retry).setOnClickListener {
            if (pending != null && !busy) {
                AlertDialog.Builder(this)
                    .setTitle("Продолжить сохранённый запрос?")
                    .setMessage("Сначала проверьте принтер и этикетку. Будет проверен и продолжен тот же запрос с тем же кодом и принтером.")
                    .setPositiveButton("Проверить и продолжить") { _, _ -> runPending(true) }
                    .setNegativeButton("Отмена", null)
                    .show()
            }
        }
        render()
        loadSettings()
        // On start, a load error is shown first; otherwise a saved request is checked
        // automatically without confirmation.
        when {
            pendingError.isNotBlank() -> show(DuplicateScreen(pendingError, DuplicateTone.ERROR))
            pending != null -> runPending(false)
        }
    }

    /**
     * Failures in the worker become an error Settings object and an unsupported flag instead of
     * exceptions.
     */
    private fun loadSettings() {
        val tenant = tenant() ?: return
        val token = session.accessToken ?: return
        if (!ownScreen()) return
        // Captured before the worker starts, so the UI callback can drop results if the scope
        // changed meanwhile.
        val scope = screenScope!!
        launchDuplicateWorker {
            val settings = runCatching { client.settings(tenant, token) }.getOrElse {
                KizDuplicateClient.Settings(error = "Нет ответа сервера")
            }
            val physicalSupported = runCatching {
                client.physicalCopySupported(tenant, token, scope.actorId)
            }.getOrDefault(false)
            runOnUiThread {
                // Results arriving after a destroy, logout or account switch are discarded.
                if (!ownScreen() || screenScope != scope) return@runOnUiThread
                printers = settings.printers
                refreshSharedPrinter()
                supported = physicalSupported
                render()
                // Reported only when no saved request or load error already owns the result area;
                // unsupported takes precedence over a settings error.
                if (pending == null && pendingError.isBlank()) {
                    when {
                        !supported -> show(DuplicateScreen(
                            "Сервер не подтвердил физическую печать. Проверьте связь, вход и права ФБС. Код не отправлен.",
                            DuplicateTone.ERROR
                        ))
                        settings.error.isNotEmpty() -> show(DuplicateScreen(
                            "Настройки печати не прочитаны: ${settings.error}",
                            DuplicateTone.ERROR
                        ))
                    }
                }
            }
        }
    }

    private fun choosePrinter() {
        // Printer changes are locked while a request is saved, because that request carries its
        // own printer id.
        if (!ownScreen() || busy || pending != null || pendingError.isNotBlank()) return
        // The new choice is picked up in onResume, which re-reads the shared selection.
        startActivityForResult(SharedPrinterChooserActivity.intent(this), 7160)
    }

    private fun refreshSharedPrinter() {
        if (!ownScreen()) return
        // For example, a 58×40 mm, 203 dpi entry with the stored id qualifies, while a 120 mm wide
        // entry, or two entries sharing the id, leave printer null.
        val id = sharedPrinter.read(screenScope!!.ownerKey)
        // Only an unambiguous match with a supported label size and resolution is used.
        printer = printers.singleOrNull {
            it.printerId == id && it.widthMm in 25.0..110.0 &&
                it.heightMm in 20.0..200.0 && it.dpi in setOf(203, 300, 600)
        }
    }

    /**
     * Checks run in a fixed order: blank input or foreign screen, busy, load error, saved request,
     * server support, printer; each rejection except the first clears the field.
     */
    private fun submit(raw: String) {
        if (raw.isBlank() || !ownScreen()) return
        if (busy) {
            rejectedBusyInput = true
            clearScan()
            show(DuplicateScreen(
                "Предыдущая марка ещё проверяется. Новый скан не отправлен — повторите его после сверки.",
                DuplicateTone.WARN
            ))
            return
        }
        if (pendingError.isNotBlank()) {
            show(DuplicateScreen(pendingError, DuplicateTone.ERROR))
            clearScan()
            return
        }
        if (pending != null) {
            clearScan()
            show(DuplicateScreen(
                "Сохранён прежний запрос. Проверьте его итог перед новой маркой.",
                DuplicateTone.WARN
            ))
            render()
            return
        }
        // An unsupported server triggers a settings reload, so a later scan can go through once
        // support is confirmed.
        if (!supported) {
            show(DuplicateScreen(
                "Сервер не подтвердил физическую печать. Код не отправлен; обновите настройки.",
                DuplicateTone.ERROR
            ))
            clearScan()
            loadSettings()
            return
        }
        val selected = printer
        if (selected == null) {
            show(DuplicateScreen(
                "Принтер рабочего места не выбран — печатать некуда. Выберите принтер: выбор запомнится, и дальше будет только скан.",
                DuplicateTone.ERROR
            ))
            clearScan()
            return
        }
        // prepare receives a fresh UUID for each scan, together with the raw code and printer id;
        // on failure the store is re-read so pending and pendingError match what it holds.
        val next = runCatching {
            physical.prepare(screenScope!!, UUID.randomUUID().toString(), raw, selected.printerId)
        }.getOrElse {
            readPending()
            show(DuplicateScreen(
                it.message ?: "Запрос не сохранён; ничего не отправлено",
                DuplicateTone.ERROR
            ))
            render()
            return
        }
        // The request is shown as pending before the run starts, so it stays visible even if the
        // run never reports back.
        pending = next
        clearScan()
        render()
        runPending(true)
    }

    /**
     * A successful read replaces pending, possibly with null, and clears the error; a failed read
     * sets the error and leaves pending unchanged.
     */
    private fun readPending() {
        val stored = runCatching { pendingStore.read() }
        stored.onSuccess {
            pending = it
            pendingError = ""
        }
        stored.exceptionOrNull()?.let {
            pendingError = it.message
                ?: "Сохранённая марка недоступна; ничего нового не отправлено"
        }
    }

    private fun runPending(confirm: Boolean) {
        // A run needs no other run in flight, an owned screen, a readable store, a saved request,
        // tenant and token, and a request from this screen's scope.
        if (busy || !ownScreen() || pendingError.isNotBlank()) return
        val current = pending ?: return
        val tenant = tenant() ?: return
        val token = session.accessToken ?: return
        if (current.scope != screenScope) return
        busy = true
        rejectedBusyInput = false
        render()
        scanState.text = "Проверяю сохранённую марку…"
        launchDuplicateWorker {
            val outcome = runCatching {
                // The predicate given to physical.run is true only while the screen is still owned
                // and this same request is still pending; it reads activity fields from the worker
                // thread.
                physical.run(tenant, token, confirm) {
                    ownScreen() && it == current && pending == current
                }
            }
            runOnUiThread {
                // If the scope changed, busy stays set; the screen is no longer its own.
                if (!ownScreen() || current.scope != screenScope) return@runOnUiThread
                busy = false
                // Re-reading makes pending reflect the store as physical.run left it.
                readPending()
                if (pending != null && pending != current) {
                    render()
                    show(DuplicateScreen(
                        "Сохранена другая операция; проверяйте её собственный итог",
                        DuplicateTone.WARN
                    ))
                    return@runOnUiThread
                }
                // If the run threw, there is no board screen; the saved request stays and the user
                // is told to check the outcome.
                outcome.getOrNull()?.let {
                    val screen = KizDuplicateBoard.physicalScreen(it)
                    if (rejectedBusyInput) {
                        show(DuplicateScreen(
                            "${screen.text} Новый скан во время отправки не принят — отсканируйте его ещё раз.",
                            DuplicateTone.WARN
                        ))
                    } else {
                        show(screen)
                    }
                } ?: show(DuplicateScreen(
                    "Нет подтверждения сервера. Марка и запрос сохранены; проверьте итог.",
                    DuplicateTone.WARN
                ))
                render()
                ScanFeedback.focus(this)
            }
        }
    }

    /**
     * OK maps to the success flag and WARN to the warning flag; ERROR sets neither.
     */
    private fun show(outcome: DuplicateScreen) {
        ScanFeedback.show(this, result, outcome.text,
            outcome.tone == DuplicateTone.OK, outcome.tone == DuplicateTone.WARN)
    }

    private fun render() {
        val current = pending
        // While a request is saved, the label comes from the printer it was saved with, falling
        // back to its raw id if the settings list lacks that printer.
        val displayedPrinter = if (current != null) {
            printers.firstOrNull { it.printerId == current.printerId }
        } else printer
        printerValue.text = when {
            current != null -> "Принтер сохранённого запроса: ${displayedPrinter?.label ?: current.printerId}"
            else -> KizDuplicateBoard.printerLine(printer)
        }
        // The colour follows the current selection, not the saved request's printer.
        printerValue.setTextColor(
            if (printer == null) getColor(R.color.tds_warning) else getColor(R.color.tds_text)
        )
        printerValue.isEnabled = !busy && current == null && pendingError.isBlank()
        findViewById<Button>(R.id.kd_printer_choose).isEnabled =
            !busy && current == null && pendingError.isBlank()
        listOf(R.id.kd_check, R.id.kd_retry).forEach {
            findViewById<Button>(it).apply {
                visibility = if (current == null) View.GONE else View.VISIBLE
                isEnabled = !busy && pendingError.isBlank()
            }
        }
        scanState.text = when {
            busy -> "Проверяю сохранённую марку…"
            current != null -> "Исход не подтверждён — запрос сохранён"
            pendingError.isNotBlank() -> "Нужна проверка сохранённого запроса"
            else -> "Жду скан — копия напечатается сама"
        }
        findViewById<View>(R.id.kd_printer_choose).visibility = View.VISIBLE
    }

    /**
     * The detector is reset together with the field, so its state matches the empty text.
     */
    private fun clearScan() {
        scan.text.clear()
        detector!!.reset()
    }

    override fun onDestroy() {
        detector?.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Returning after a logout or account switch closes the screen instead of showing another
        // user's request.
        if (screenScope != null && currentScope() != screenScope) {
            finish()
            return
        }
        // Re-reads the shared selection, which may have changed in the chooser.
        if (screenScope != null && ::scanState.isInitialized) {
            refreshSharedPrinter()
            render()
        }
    }

    override fun onBackPressed() {
        // Leaving keeps the saved request in the store; the dialog only asks for confirmation
        // first.
        if (pending != null || pendingError.isNotBlank()) {
            AlertDialog.Builder(this)
                .setTitle("Печать ещё не подтверждена")
                .setMessage("Запрос останется на этом приборе у этого сотрудника. После возврата проверьте его итог; новая операция не создаётся.")
                .setPositiveButton("Остаться", null)
                .setNegativeButton("Выйти, сохранить запрос") { _, _ -> leave() }
                .show()
        } else {
            leave()
        }
    }

    private fun leave() {
        super.onBackPressed()
    }

    private fun tenant() = session.baseUrl?.let { TenantAddress.parse(it) }

    // The actor id is the "sub" claim of the access token's payload.
    internal fun currentScope(): KizPhysicalScope? = runCatching {
        // Any missing part, or a sub that is not an integer, gives null; decoding or JSON
        // exceptions also become null through runCatching.
        val ownerKey = PrefsSourceSwitchPending.owner(this) ?: return@runCatching null
        val tenant = tenant() ?: return@runCatching null
        val token = session.accessToken ?: return@runCatching null
        // The second dot-separated segment of a JWT is its payload, decoded here as unpadded
        // URL-safe Base64.
        val part = token.split('.').getOrNull(1) ?: return@runCatching null
        val payload = JSONObject(
            String(
                Base64.decode(part, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING),
                Charsets.UTF_8
            )
        )
        KizPhysicalScope(ownerKey, tenant.baseUrl, payload.optString("sub").toIntOrNull() ?: return@runCatching null)
    }.getOrNull()

    /**
     * The scope is recomputed on each call from the session and prefs, so changes made elsewhere
     * are noticed.
     */
    internal fun ownScreen(): Boolean =
        !isDestroyed && screenScope != null && currentScope() == screenScope
}
