/*
 * Runs a box recount screen through four stages: scan a box code, enter counted quantities for
 * each line, show the server's verdict, or browse discrepancies waiting for review. A scan reaches
 * scan() either from the burst detector watching the buffer field or from the scan button. Every
 * request runs on a background thread and returns to the UI thread, guarded by inFlight and
 * isDestroyed. A protected recount is first saved as a local draft (pendingCount), and only that
 * stored body is resent until the server gives a definitive answer. Every state change ends in
 * renderAll, which rebuilds visibility, cards, fields, counters and button enablement from the
 * fields of the activity.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import ru.elmelix.tds.core.InventoryBoard
import ru.elmelix.tds.core.InventoryBox
import ru.elmelix.tds.core.InventoryClient
import ru.elmelix.tds.core.InventoryDiscrepancy
import ru.elmelix.tds.core.InventoryLine
import ru.elmelix.tds.core.InventoryScan
import ru.elmelix.tds.core.InventorySubmit
import ru.elmelix.tds.core.InventoryWrite
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.TenantAddress

/** Экран сверки короба: отсканировать → пересчитать → отправить или записать → разбор расхождений. */
class InventoryActivity : TdsActivity() {

    /**
     * The stage decides which screen section renderStage shows and which render helpers do any
     * work. COUNT is the only stage in which lines get input fields.
     */
    private enum class Stage { SCAN, COUNT, RESULT, DISCREPANCIES }

    /**
     * Built on first use, so no client exists until a scan, submit, write or discrepancy load
     * needs one.
     */
    private val client: InventoryClient by lazy { InventoryClientFactory() }
    /**
     * Recomputed on every read from the session's base URL, so it is null whenever no base URL is
     * stored. Callers copy it into a local before starting a thread.
     */
    private val tenant: TenantAddress? get() = session.baseUrl?.let { TenantAddress.parse(it) }

    private lateinit var session: Session
    private lateinit var buffer: EditText
    private lateinit var result: TextView

    private var stage = Stage.SCAN
    private var box: InventoryBox? = null
    /**
     * Token that arrives with the scan reply and goes back with the submit. backToScan resets it
     * to empty.
     */
    private var countToken = ""
    /**
     * Expected lines of the current box. inputs holds one EditText per line in the same order, so
     * index i of actuals() belongs to lines[i].
     */
    private var lines: List<InventoryLine> = emptyList()
    private val inputs = mutableListOf<EditText>()

    /**
     * The result fields are cached so renderResult can redraw the result screen on any later
     * renderAll, not only right after the reply.
     */
    private var resultSuccess = true
    private var resultTitle = ""
    private var resultMessage = ""
    private var resultLines: List<String> = emptyList()

    /**
     * checked and mismatches add up over every box handled by this activity instance. backToScan
     * leaves them unchanged.
     */
    private var checked = 0
    private var mismatches = 0
    /**
     * True while a request is running. scan, submitCount, backToScan and writeCount return early
     * during that window, and setControlsDisabled disables the buttons.
     */
    private var inFlight = false
    /**
     * Set only when loading the stored draft threw. From then on scan, submitCount and backToScan
     * return at once, and every control stays disabled.
     */
    private var draftBlocked = false
    /**
     * When non-null, the screen is locked to this saved recount. Its facts overwrite the fields,
     * the fields are disabled, and submit resends saved.body.
     */
    private var pendingCount: InventoryCountDraft.Saved? = null
    /**
     * Comes from the scan reply, or is forced to true when a draft is restored. It routes submit
     * through the draft-first path, hides the write button and applies the 1000000000 cap.
     */
    private var protectedCount = false

    private lateinit var detector: ScanBurstDetector

    /**
     * Views and the session are bound before the listeners. The draft is loaded before the first
     * renderAll, so a restored recount appears directly in COUNT.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inventory)
        session = Session(this)
        buffer = findViewById(R.id.buffer)
        result = findViewById(R.id.result)

        findViewById<TextView>(R.id.inv_banner).text =
            "Инвентаризация — проверка и пересчёт короба. Отсканируйте штрихкод (STR-XXXXXX), " +
                "пересчитайте, что в нём лежит на самом деле, и введите факт. Дальше выбираете сами: " +
                "отправить на разбор менеджеру (безопасно, остаток не меняется) или, если у вас есть " +
                "право, сразу изменить остаток."
        findViewById<TextView>(R.id.inv_scan_hint).text = "Отсканируйте короб — или введите ШК вручную"
        findViewById<TextView>(R.id.inv_not_found_text).text =
            "Такого штрихкода нет в базе склада. Сверьте номер на наклейке и попробуйте ещё раз."
        findViewById<TextView>(R.id.inv_empty_title).text = "В коробе по системе пусто"
        findViewById<TextView>(R.id.inv_empty_text).text =
            "Сейчас в этом коробе не числится ни одного товара. Если физически что-то лежит — " +
                "позовите старшего смены, сверять здесь нечего."
        findViewById<TextView>(R.id.inv_write_hint).text = "Изменить остаток сразу может только менеджер"
        findViewById<TextView>(R.id.inv_disc_banner).text =
            "Список только для просмотра. Остаток по этим позициям НЕ менялся — расхождение " +
                "зафиксировано, разбирает его менеджер отдельно."
        findViewById<TextView>(R.id.inv_disc_empty_title).text = "Расхождений нет"
        findViewById<TextView>(R.id.inv_disc_empty_text).text = "Все проведённые сверки совпали с системой."
        findViewById<Button>(R.id.inv_submit).text = "Отправить менеджеру"
        findViewById<Button>(R.id.inv_write).text = "Изменить остаток сейчас"
        findViewById<Button>(R.id.inv_cancel).text = "Отмена"
        findViewById<Button>(R.id.inv_result_again).text = "Сверить ещё один короб"
        findViewById<Button>(R.id.inv_discrepancies).text = "Расхождения"
        findViewById<Button>(R.id.accept).text = "Сканировать"

        InventoryCards.markWriteButton(this, findViewById(R.id.inv_write))

        // The detector sees every change of the buffer text and calls onAutoSubmit from its scheduler.
        // The callback moves to the UI thread because scan touches views.
        detector = ScanBurstDetector(
            scheduler = HandlerScheduler(),
            onAutoSubmit = { code -> runOnUiThread { scan(code) } },
        )
        buffer.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = detector.onInput(s?.toString() ?: "")
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Manual path to the same scan. An empty code shows a prompt instead of calling scan.
        findViewById<Button>(R.id.accept).setOnClickListener {
            buffer.scannedCode().let { if (it.isEmpty()) result.text = getString(R.string.inventory_needs_code) else scan(it) }
        }
        findViewById<Button>(R.id.inv_cancel).setOnClickListener { backToScan() }
        findViewById<Button>(R.id.inv_submit).setOnClickListener { submitCount() }
        findViewById<Button>(R.id.inv_write).setOnClickListener { confirmWrite() }
        findViewById<Button>(R.id.inv_result_again).setOnClickListener { backToScan() }
        findViewById<Button>(R.id.inv_discrepancies).setOnClickListener { loadDiscrepancies() }
        // load may return null, which just means there is no draft. If it throws, draftBlocked is
        // set instead of dropping the draft, so a new recount can never replace the damaged one.
        runCatching {
            InventoryCountDraft.load(this, tenant, session.accessToken)
        }.onSuccess { draft ->
            if (draft != null) {
                restorePending(draft)
                result.text = "Восстановлена неподтверждённая сверка. Повторите сохранённый факт; " +
                    "количества заблокированы до ответа сервера"
            }
        }.onFailure {
            // Повреждённый черновик блокирует новый пересчёт.
            draftBlocked = true
            result.text =
                "Незавершённая сверка повреждена. Новый пересчёт заблокирован — " +
                    "обратитесь в поддержку"
        }

        // Keeps the terminal screen awake while this activity is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        renderAll()
    }

    /**
     * If the account changed while the screen was in the background, the stored draft's owner no
     * longer matches the current tenant and token. The screen then closes and leaves the draft for
     * its owner. The login check only runs when the owner matches.
     */
    override fun onResume() {
        super.onResume()
        val saved = pendingCount
        if (saved != null &&
            saved.owner != InventoryCountDraft.owner(tenant, session.accessToken)
        ) {
            // Черновик принадлежит другому аккаунту: закрываем экран, не трогая его.
            finish()
            return
        }
        if (!session.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    // ---------- Сканирование короба ----------

    private fun scan(raw: String) {
        // While a draft is pending or the draft is blocked, every new scan is refused, so the
        // saved facts remain the only thing that can be sent.
        if (draftBlocked || pendingCount != null) {
            result.text = "Сначала завершите сохранённую сверку повтором того же факта"
            return
        }
        val code = raw.trim()
        if (code.isEmpty()) { result.text = getString(R.string.inventory_needs_code); return }
        // A scan that arrives during a request is dropped with no message.
        if (inFlight) return
        // Скан с экрана результата или расхождений начинает новую сверку.
        if (stage == Stage.RESULT || stage == Stage.DISCREPANCIES) backToScan()
        // The code format is checked locally, so a malformed code never causes a request.
        if (!InventoryBoard.isPalletCode(code)) {
            ScanFeedback.show(this, result,
                "«$code» — это не похоже на ШК короба (нужен STR-XXXXXX).",
                wantFocus = true)
            return
        }

        val t = tenant
        val token = session.accessToken
        if (t == null || token == null) {
            result.text = "Нужен вход в кабинет"
            return
        }

        // inFlight is set before the thread starts, so a second scan that arrives before the reply
        // is dropped.
        inFlight = true
        thread {
            // An exception from client.scan becomes null. A null reply, an ok=false reply and a
            // missing box all lead to the same not-found branch.
            val found = runCatching { client.scan(t, token, code) }.getOrNull()
            runOnUiThread {
                // The activity may be destroyed while the request runs. In that case no view or
                // field is touched.
                if (isDestroyed) return@runOnUiThread
                inFlight = false
                val foundBox = found?.box
                if (found != null && found.ok && foundBox != null) {
                    clearNotFound()
                    countToken = found.countToken
                    protectedCount = found.protectedCount
                    box = foundBox
                    lines = found.lines
                    // Clearing inputs makes its size differ from lines.size whenever the box has
                    // lines, so renderLines builds fresh fields for the new box.
                    inputs.clear()
                    stage = Stage.COUNT
                    // The buffer is emptied and the detector reset, so the next box code starts
                    // from an empty burst.
                    buffer.setText("")
                    detector.reset()
                    ScanFeedback.focus(this)
                    ScanFeedback.show(
                        this,
                        result,
                        "Шаг 2 из 2 — введите факт по каждой позиции",
                        completed = true,
                    )
                    renderAll()
                } else {
                    showNotFound(code, found)
                }
            }
        }
    }

    /**
     * The title always names the code. The feedback line uses the server's message when it has
     * non-blank text, and otherwise falls back to the generic not-found text.
     */
    private fun showNotFound(code: String, found: InventoryScan?) {
        findViewById<View>(R.id.inv_not_found).visibility = View.VISIBLE
        findViewById<TextView>(R.id.inv_not_found_title).text = "Короб $code не найден"
        val message = found?.message?.trim()
        ScanFeedback.show(
            this, result,
            if (message.isNullOrEmpty()) "Короб $code не найден"
            else message,
            wantFocus = true,
        )
    }

    private fun clearNotFound() {
        findViewById<View>(R.id.inv_not_found).visibility = View.GONE
    }

    // ---------- Перепроверка ----------

    private fun actuals(): List<String> = inputs.map { it.text.toString() }

    /**
     * Validates the facts and, for a protected recount, writes a durable draft before any request.
     * Once a draft exists, every tap resends the same stored body until the server answers
     * definitively.
     */
    private fun submitCount() {
        if (inFlight || draftBlocked) return
        val current = lines
        if (current.isEmpty()) {
            ScanFeedback.show(this, result, "В коробе нечего сверять",
                wantFocus = true)
            return
        }
        // With a pending draft, the saved facts are validated instead of the field text, because
        // the saved facts are what will be sent.
        val entered = pendingCount?.facts ?: actuals()
        entered.forEachIndexed { index, raw ->
            val error = if (protectedCount) {
                // For a protected recount, a value that parses above 1000000000 gets the cap
                // message. Everything else, including text that parses to no integer and is
                // counted as 0 here, goes to inputError. For example, "1500000000" hits the cap,
                // while "abc" is judged by inputError.
                if ((raw.trim().toIntOrNull() ?: 0) > InventoryCountDraft.MAX_ACTUAL)
                    "Количество не должно превышать 1000000000"
                else InventoryBoard.inputError(raw)
            } else InventoryBoard.inputError(raw)
            if (error.isNotEmpty()) {
                ScanFeedback.show(this, result, error, wantFocus = true)
                // Focus moves to the failing field by index. getOrNull returns null, and nothing
                // is focused, when the index has no field.
                inputs.getOrNull(index)?.requestFocus()
                return
            }
        }
        val t = tenant
        val token = session.accessToken
        if (t == null || token == null) {
            result.text = "Нужен вход в кабинет"
            return
        }
        // Second owner check at send time. A draft belonging to another account is never sent
        // under the current token.
        if (pendingCount != null &&
            pendingCount!!.owner != InventoryCountDraft.owner(t, token)
        ) {
            // Черновик принадлежит другому аккаунту: закрываем экран.
            finish()
            return
        }
        val codeNow = box?.barcode.orEmpty()
        // countsOf pairs the lines with the entered values. An empty result ends the tap with no
        // message.
        val counts = InventoryBoard.countsOf(current, entered)
        if (counts.isEmpty()) return
        // First tap of a protected recount: the draft is written before anything goes over the
        // network.
        if (protectedCount && pendingCount == null) {
            val intendedToken = countToken
            val intendedBox = box ?: return
            val durable = runCatching {
                InventoryCountDraft.prepare(
                    this, t, token, intendedBox, current, counts, intendedToken,
                )
            }.getOrNull()
            // A null result or an exception from prepare stops here, so an unsaved protected
            // recount is never sent.
            if (durable == null) {
                ScanFeedback.show(
                    this,
                    result,
                    "Не удалось надёжно сохранить запрос. Сверка не отправлена; " +
                        "обратитесь в поддержку",
                    wantFocus = true,
                )
                return
            }
            // The returned draft is adopted even when it differs from the current entry. renderAll
            // then copies its facts into the fields and locks them.
            restorePending(durable)
            renderAll()
            // If prepare returned a draft whose barcode, token or facts differ from what was just
            // entered, an earlier recount was already saved. That draft is shown, and the code
            // waits for an explicit retry instead of sending. For example, entered facts ["3","0"]
            // against stored ["2","0"] stop here.
            if (durable.box.barcode != codeNow ||
                durable.countToken != intendedToken ||
                durable.facts != counts.map { it.second.toString() }
            ) {
                result.text = "Восстановлен ранее сохранённый факт. Проверьте его " +
                    "и нажмите повтор"
                return
            }
        }
        // Every send of a pending draft, whether first or retry, confirms the draft is durable
        // first. A false result or an exception stops the send before any network call.
        pendingCount?.let { pending ->
            val durable = runCatching {
                InventoryCountDraft.ensureDurable(this, pending)
            }.getOrDefault(false)
            if (!durable) {
                ScanFeedback.show(
                    this,
                    result,
                    "Не удалось надёжно сохранить запрос. Он не отправлен; " +
                        "закройте экран и обратитесь в поддержку",
                    wantFocus = true,
                )
                return
            }
        }

        // Snapshot of the draft being sent, so the callback checks the owner of, and clears,
        // exactly that draft.
        val saved = pendingCount
        inFlight = true
        setControlsDisabled(true)
        thread {
            val submitted = runCatching {
                if (saved != null) {
                    // For a draft, the request is built only from saved.body, never from the
                    // current fields or counts.
                    client.submitStoredCount(t, token, saved.body)
                } else {
                    // Unprotected recount: the box code, counts and countToken are sent directly,
                    // and nothing is stored locally.
                    client.submit(t, token, codeNow, counts, countToken)
                }
            }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // При смене аккаунта во время запроса черновик не очищается: экран закрывается.
                if (saved != null &&
                    saved.owner != InventoryCountDraft.owner(tenant, session.accessToken)
                ) {
                    finish()
                    return@runOnUiThread
                }
                inFlight = false
                setControlsDisabled(false)
                // No reply leaves pendingCount untouched, so the next tap resends the same draft.
                if (submitted == null) {
                    ScanFeedback.show(this, result,
                        "Нет подтверждения сервера. Удержание могло сохраниться — " +
                            "повторите сохранённый факт",
                        wantFocus = true)
                    return@runOnUiThread
                }
                if (!submitted.ok) {
                    // On a rejection, the draft is dropped only when the server asks for a recount
                    // and clear succeeds. backToScan then resets the screen because pendingCount
                    // is already null. In every other case the draft stays for a retry.
                    if (saved != null && submitted.requiresRecount &&
                        runCatching { InventoryCountDraft.clear(this, saved) }.getOrDefault(false)
                    ) {
                        pendingCount = null
                        backToScan()
                    }
                    ScanFeedback.show(this, result,
                        submitted.message.ifBlank {
                            "Не удалось отправить сверку; сохранённый запрос оставлен для повтора"
                        },
                        wantFocus = true)
                    return@runOnUiThread
                }
                // On success the draft must be cleared before the result is applied. Otherwise the
                // screen stays locked on the draft.
                if (saved != null &&
                    !runCatching { InventoryCountDraft.clear(this, saved) }.getOrDefault(false)
                ) {
                    // Сервер принял сверку, но черновик не удалён — он остаётся для повтора.
                    result.text =
                        "Сервер принял сверку, но локальный результат не очищен. " +
                            "Повторите сохранённый запрос — повторного удержания не будет"
                    return@runOnUiThread
                }
                if (saved != null) pendingCount = null
                applySubmit(codeNow, submitted)
            }
        }
    }

    /**
     * Each accepted submit adds one to checked and adds its unmatched lines to mismatches. For
     * example, a reply with three lines, one of them unmatched, adds 1. The order-review title
     * takes priority over the matched or mismatched title.
     */
    private fun applySubmit(code: String, sub: InventorySubmit) {
        checked++
        mismatches += sub.lines.count { !it.matched }
        resultSuccess = sub.matched
        resultTitle = when {
            sub.orderReviewRequired -> "Нужна сверка с заказами"
            else -> InventoryBoard.resultTitle(sub.matched)
        }
        resultMessage = InventoryBoard.resultMessage(sub)
        resultLines = InventoryBoard.mismatchLines(sub)
        stage = Stage.RESULT
        buffer.setText("")
        detector.reset()
        ScanFeedback.show(
            this, result,
            if (sub.matched) "✓ $code · Совпало" else "⚠ $code · Есть расхождение",
            completed = sub.matched, wantFocus = !sub.matched,
        )
        renderAll()
    }

    // ---------- Запись остатка (менеджер) ----------

    private fun confirmWrite() {
        val current = lines
        if (current.isEmpty()) {
            ScanFeedback.show(this, result, "В коробе нечего сверять",
                wantFocus = true)
            return
        }
        val entered = actuals()
        entered.forEachIndexed { i, raw ->
            val e = InventoryBoard.writeError(raw)
            if (e.isNotEmpty()) {
                ScanFeedback.show(this, result, e, wantFocus = true)
                inputs.getOrNull(i)?.requestFocus()
                return
            }
        }
        // An empty list means no entered number differs from its expected value, so there is
        // nothing to write.
        val changes = InventoryBoard.writeChanges(current, entered)
        if (changes.isEmpty()) {
            ScanFeedback.show(this, result, "Введите хотя бы одно число, отличающееся от ожидаемого",
                wantFocus = true)
            return
        }

        val summary = changes.joinToString("\n") { confirmLineSummary(it) }
        AlertDialog.Builder(this)
            .setTitle("Изменить остаток прямо сейчас?")
            .setMessage(
                "Это СРАЗУ перепишет остаток на складе — без дальнейшего подтверждения " +
                    "менеджера. Проверьте числа ещё раз:\n\n" + summary
            )
            .setPositiveButton("Да, изменить остаток") { _, _ -> writeCount(changes) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun writeCount(changes: List<Pair<InventoryLine, Int>>) {
        val t = tenant
        val token = session.accessToken
        if (t == null || token == null) {
            result.text = "Нужен вход в кабинет"
            return
        }
        val codeNow = box?.barcode.orEmpty()
        // The request carries each changed line's stockId together with its new value.
        val payload = changes.map { it.first.stockId to it.second }
        // Повторное подтверждение во время запроса игнорируется.
        if (inFlight) return
        inFlight = true
        setControlsDisabled(true)
        thread {
            // An exception becomes null and is reported as stock unchanged. The screen stays in
            // COUNT with the same fields for another try.
            val written = runCatching { client.write(t, token, codeNow, payload) }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                inFlight = false
                setControlsDisabled(false)
                if (written == null) {
                    ScanFeedback.show(this, result,
                        "Нет подтверждения сервера · остаток не изменён",
                        wantFocus = true)
                    return@runOnUiThread
                }
                applyWrite(codeNow, written)
            }
        }
    }

    /**
     * Counts as success only if every row was written. For example, three rows with one failure
     * give failed = 1 and a warning mark. Unlike applySubmit, this leaves mismatches unchanged.
     */
    private fun applyWrite(code: String, written: InventoryWrite) {
        checked++
        val failed = written.results.count { !it.ok }
        // Успех — только если все строки записаны.
        resultSuccess = failed == 0
        resultTitle = InventoryBoard.writeTitle(written)
        resultMessage = InventoryBoard.writeMessage(written)
        resultLines = InventoryBoard.writeFailures(written)
        stage = Stage.RESULT
        buffer.setText("")
        detector.reset()
        val mark = if (resultSuccess) "✓" else "⚠"
        ScanFeedback.show(this, result, "$mark $code · $resultTitle",
            completed = resultSuccess, wantFocus = !resultSuccess)
        renderAll()
    }

    // ---------- Пул расхождений ----------

    private fun loadDiscrepancies() {
        val t = tenant
        val token = session.accessToken
        if (t == null || token == null) {
            result.text = "Нужен вход в кабинет"
            return
        }
        stage = Stage.DISCREPANCIES
        renderAll()
        thread {
            val page = runCatching { client.discrepancyPage(t, token, 50) }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                if (page == null || !page.ok) {
                    val message = page?.error?.takeIf { it.isNotBlank() }
                        ?: "Список расхождений не прочитан"
                    ScanFeedback.show(
                        this,
                        result,
                        message,
                        wantFocus = true,
                    )
                    renderDiscrepancies(emptyList())
                    return@runOnUiThread
                }
                renderDiscrepancies(page.items)
            }
        }
    }

    /**
     * The empty placeholder follows the item count. Tapping a card opens that item's stock page.
     */
    private fun renderDiscrepancies(items: List<InventoryDiscrepancy>) {
        findViewById<View>(R.id.inv_disc_empty).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        InventoryCards.bindDiscrepancies(
            this, findViewById<LinearLayout>(R.id.inv_disc_list), items,
        ) { openStock(it) }
    }

    /**
     * Trailing slashes are removed from the stored base URL before stockLink is appended. If
     * startActivity throws, for example when no app can open the link, a message is shown instead.
     */
    private fun openStock(item: InventoryDiscrepancy) {
        val base = session.baseUrl?.trimEnd('/')
        if (base.isNullOrEmpty()) {
            ScanFeedback.show(this, result, "Нужен вход в кабинет",
                wantFocus = true)
            return
        }
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(base + InventoryBoard.stockLink(item))))
        }.onFailure {
            ScanFeedback.show(this, result, "На этом терминале нет браузера — откройте остатки в кабинете",
                wantFocus = true)
        }
    }

    /**
     * Puts the screen into COUNT with the draft's box, lines and token, and forces protectedCount
     * to true. inputs is cleared so renderLines builds the fields. The caller must then call
     * renderAll, which copies the saved facts into them.
     */
    private fun restorePending(saved: InventoryCountDraft.Saved) {
        pendingCount = saved
        box = saved.box
        lines = saved.lines
        countToken = saved.countToken
        protectedCount = true
        inputs.clear()
        stage = Stage.COUNT
    }

    /**
     * With a pending draft, a dialog opens instead of a reset. Retry calls submitCount, and
     * closing finishes the activity while the draft stays stored.
     */
    private fun backToScan() {
        if (inFlight || draftBlocked) return
        if (pendingCount != null) {
            AlertDialog.Builder(this)
                .setTitle("Сверка ещё не подтверждена")
                .setMessage(
                    "Удержание могло сохраниться. Повторите тот же запрос. При " +
                        "закрытии экрана он останется на терминале и восстановится " +
                        "при следующем входе."
                )
                .setPositiveButton("Повторить") { _, _ -> submitCount() }
                .setNegativeButton("Закрыть экран") { _, _ -> finish() }
                .show()
            return
        }
        // Resets all state for the current box. The running totals in checked and mismatches are
        // kept.
        countToken = ""
        protectedCount = false
        box = null
        lines = emptyList()
        inputs.clear()
        clearNotFound()
        stage = Stage.SCAN
        buffer.setText("")
        detector.reset()
        ScanFeedback.focus(this)
        renderAll()
    }

    // ---------- Отрисовка ----------

    /** Блокирует кнопки и поля на время запроса и при повреждённом черновике. */
    private fun setControlsDisabled(disabled: Boolean) {
        // A pending draft also disables scan, write, the discrepancy list and the fields, leaving
        // only retry and cancel. For example, a pending draft with nothing in flight enables
        // submit only if lines is non-empty.
        val controlsDisabled = disabled || draftBlocked
        findViewById<Button>(R.id.accept).isEnabled = !controlsDisabled && pendingCount == null
        findViewById<Button>(R.id.inv_submit).isEnabled = !controlsDisabled && lines.isNotEmpty()
        findViewById<Button>(R.id.inv_write).isEnabled = !controlsDisabled && pendingCount == null && lines.isNotEmpty()
        findViewById<Button>(R.id.inv_cancel).isEnabled = !controlsDisabled
        findViewById<Button>(R.id.inv_discrepancies).isEnabled = !controlsDisabled && pendingCount == null
        findViewById<Button>(R.id.inv_result_again).isEnabled = !controlsDisabled
        inputs.forEach { it.isEnabled = !controlsDisabled && pendingCount == null }
    }

    /**
     * Fields must be built by renderLines before saved facts can be copied into them.
     * setControlsDisabled runs last so its enablement overrides what renderLines set on the submit
     * button.
     */
    private fun renderAll() {
        renderStage()
        renderCard()
        renderLines()
        // Only fields whose text differs from the saved fact are rewritten.
        if (stage == Stage.COUNT) pendingCount?.facts?.let { facts ->
            facts.forEachIndexed { index, value ->
                inputs.getOrNull(index)?.takeIf { it.text.toString() != value }?.setText(value)
            }
        }
        renderResult()
        renderCounters()
        setControlsDisabled(inFlight)
    }

    private fun renderStage() {
        findViewById<View>(R.id.inv_screen_scan).visibility = if (stage == Stage.SCAN) View.VISIBLE else View.GONE
        findViewById<View>(R.id.inv_screen_count).visibility = if (stage == Stage.COUNT) View.VISIBLE else View.GONE
        findViewById<View>(R.id.inv_screen_result).visibility = if (stage == Stage.RESULT) View.VISIBLE else View.GONE
        findViewById<View>(R.id.inv_screen_discrepancies).visibility = if (stage == Stage.DISCREPANCIES) View.VISIBLE else View.GONE

        findViewById<View>(R.id.inv_scan_row).visibility =
            if (stage == Stage.SCAN || stage == Stage.DISCREPANCIES) View.VISIBLE else View.GONE
        findViewById<View>(R.id.inv_action_row).visibility = if (stage == Stage.COUNT) View.VISIBLE else View.GONE

        // Запись видна только роли с правом менять остаток и не при защищённом пересчёте.
        val canWrite = !protectedCount && InventoryBoard.canWriteStock(InventoryBoard.roleFromToken(session.accessToken))
        findViewById<View>(R.id.inv_write).visibility = if (canWrite) View.VISIBLE else View.GONE
        // The hint is shown in COUNT whenever the write button is hidden or the recount is
        // protected. Its text switches between the protected-recount notice and the manager-only
        // notice.
        findViewById<TextView>(R.id.inv_write_hint).visibility =
            if ((!canWrite || protectedCount) && stage == Stage.COUNT) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.inv_write_hint).text = if (protectedCount)
            "Резерв входит в учёт. Считайте всё содержимое. Недостача сразу удерживается " +
                "от новых резервов FBS без списания. При активном резерве или " +
                "смешанном остатке весь источник FBS на проверке; сначала сверка " +
                "с заказами. Разбор — в «Здоровье склада»."
        else "Изменить остаток сразу может только менеджер"

        // The submit label follows the draft state: retry when a draft is pending, save-and-hold
        // for a protected recount, plain send otherwise.
        findViewById<Button>(R.id.inv_submit).text = when {
            pendingCount != null -> "Повторить сохранённую сверку"
            protectedCount -> "Сохранить сверку и удержать недостачу"
            else -> "Отправить менеджеру"
        }

        val step = when (stage) {
            Stage.SCAN -> "Шаг 1 из 2 — сканируйте короб"
            Stage.COUNT -> "Шаг 2 из 2 — введите факт по каждой позиции"
            Stage.RESULT -> "Готово"
            Stage.DISCREPANCIES -> "Последние — ждут разбора менеджером"
        }
        findViewById<TextView>(R.id.inv_step_sub).text = step
        findViewById<TextView>(R.id.title).text = if (stage == Stage.DISCREPANCIES) {
            "Расхождения"
        } else "Сверка короба"
    }

    /**
     * Binds only in COUNT with a box present. Other stages leave the card's previous text in
     * place.
     */
    private fun renderCard() {
        val current = box
        if (current != null && stage == Stage.COUNT) {
            InventoryCards.bindCard(
                findViewById<TextView>(R.id.inv_card_bc),
                findViewById<TextView>(R.id.inv_card_address),
                findViewById<TextView>(R.id.inv_card_client),
                current,
            )
        }
    }

    /**
     * Leaving COUNT removes the fields. In COUNT they are rebuilt only when their number differs
     * from lines, so text already typed survives repeated renders of the same box.
     */
    private fun renderLines() {
        val container = findViewById<LinearLayout>(R.id.inv_lines)
        if (stage != Stage.COUNT) {
            container.removeAllViews()
            inputs.clear()
            return
        }
        findViewById<View>(R.id.inv_empty).visibility = if (lines.isEmpty()) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.inv_submit).isEnabled = lines.isNotEmpty()
        if (!(inputs.size == lines.size)) {
            InventoryCards.bindLines(this, container, lines, inputs, tenant?.baseUrl, session.accessToken)
        }
    }

    /**
     * Draws only in RESULT, from the cached result fields.
     */
    private fun renderResult() {
        if (stage != Stage.RESULT) return
        InventoryCards.bindResult(
            this,
            findViewById<TextView>(R.id.inv_result_icon),
            findViewById<TextView>(R.id.inv_result_title),
            findViewById<TextView>(R.id.inv_result_message),
            findViewById<LinearLayout>(R.id.inv_result_lines),
            iconText = if (resultSuccess) "✓" else "⚠",
            success = resultSuccess,
            titleText = resultTitle,
            messageText = resultMessage,
            lines = resultLines,
        )
    }

    /**
     * The line counter shows 0 outside COUNT, but the defect total sums lines in every stage.
     * model is read by position, so its first three entries must match the order of labels. For
     * example, COUNT with four lines carrying defectQty 1 and 2 shows 4, 3 and the running checked
     * total.
     */
    private fun renderCounters() {
        val labels = listOf(
            findViewById<TextView>(R.id.inv_counter_lines) to findViewById<TextView>(R.id.inv_counter_lines_label),
            findViewById<TextView>(R.id.inv_counter_defect) to findViewById<TextView>(R.id.inv_counter_defect_label),
            findViewById<TextView>(R.id.inv_counter_checked) to findViewById<TextView>(R.id.inv_counter_checked_label),
        )
        val lineCount = if (stage == Stage.COUNT) lines.size else 0
        val defectTotal = lines.sumOf { it.defectQty }
        val model = InventoryBoard.counters(lineCount, defectTotal, checked)
        labels.forEachIndexed { i, (value, label) ->
            value.text = model[i].value.toString()
            label.text = model[i].label.uppercase()
        }
        // Цвет счётчика сверок показывает, были ли расхождения.
        findViewById<TextView>(R.id.inv_counter_checked).setTextColor(
            getColor(if (mismatches > 0) R.color.tds_warning else R.color.tds_success),
        )
    }
}
