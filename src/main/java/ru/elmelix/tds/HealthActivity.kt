/*
 * Runs a scanner screen for warehouse health: the operator picks a client, scans box or product
 * codes to find problems, opens tasks and confirms them. Every server call goes through read,
 * which runs the call on a worker thread and posts the outcome to the main looper. The generation
 * counter and an owner check make sure only the newest request, for the same signed-in owner,
 * reaches the screen. Task completion has two phases: HealthTaskCompletion first saves the
 * request, then reconcile checks the server, sends if asked and reads the result back. While a
 * request is saved, new scans and client changes are blocked until it is confirmed.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject
import ru.elmelix.tds.core.HealthClient
import ru.elmelix.tds.core.HealthProblem
import ru.elmelix.tds.core.HealthRegistry
import ru.elmelix.tds.core.HealthTask
import ru.elmelix.tds.core.HealthTaskCompletion
import ru.elmelix.tds.core.HealthTaskProgress
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.TenantAddress
import ru.elmelix.tds.core.TsdDiagnosticPrivacy

/**
 * Per-owner state: preferences are keyed by owner, pending completions are looked up by owner, and
 * results are applied only while currentOwner still equals owner.
 */
class HealthActivity : TdsActivity() {
    private lateinit var session: Session
    internal val api: HealthClient by lazy { HealthActivityApiFactory() }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Replaced by each successful refresh; openProblem filters this copy for the problem's tasks,
     * so those buttons reflect the last refresh rather than the fresh problem detail.
     */
    private var registry = HealthRegistry()
    private val store by lazy { HealthIntentStoreImpl(this) }
    /**
     * pending(owner) being non-null means a prepared completion request is waiting for server
     * confirmation; scan, chooseClient and the action buttons all check it.
     */
    private val completion by lazy { HealthTaskCompletion(store) }
    /**
     * Non-null while a task's scan sequence is active; scan then feeds codes to it instead of
     * doing a server lookup.
     */
    internal var progress: HealthTaskProgress? = null
    /**
     * Zero or less means no client is chosen, which makes refresh and scan send the user to client
     * selection.
     */
    internal var clientId = 0
    internal lateinit var owner: String
    /**
     * Incremented by each read, by an owner change in onResume and by onDestroy; a posted result
     * is applied only if this still equals its ticket.
     */
    internal var generation = 0
    /**
     * True from the start of read until its result is posted; while true, further read calls
     * return without doing anything or telling the user.
     */
    internal var busy = false
    private lateinit var detector: ScanBurstDetector
    private lateinit var buffer: EditText
    private lateinit var result: TextView
    internal lateinit var rows: LinearLayout
    private lateinit var clientButton: Button
    /**
     * While true, scan refuses to work and the claim, completion and manager buttons are not
     * added.
     */
    internal var storageBroken = false

    /**
     * Null when the session has no base URL; callers then stop silently through ?: return.
     */
    private fun tenant() = session.baseUrl?.let { TenantAddress.parse(it) }

    /**
     * The owner key is the JWT subject combined with the base URL, so the same user on another
     * server is a different owner; any decode or JSON failure yields null.
     */
    internal fun currentOwner(): String? = runCatching {
        val payload = session.accessToken?.split('.')?.getOrNull(1) ?: return null
        // JWT segments are base64url without '=' padding, hence these flags.
        val raw = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        val subject = JSONObject(raw).optString("sub")
        TsdDiagnosticPrivacy.owner(session.baseUrl.orEmpty(), subject)
    }.getOrNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        session = Session(this)
        // The return inside run exits onCreate, so without an owner the screen closes before any
        // view or listener is set up.
        owner = currentOwner() ?: run { finish(); return }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(16,12,16,12) }
        root.addView(TextView(this).apply { text = "Здоровье склада"; textSize = 24f })
        clientButton = Button(this).apply { text = "Выбрать клиента"; setOnClickListener { chooseClient() } }
        root.addView(clientButton)
        buffer = EditText(this).apply {
            id = R.id.buffer
            hint = "Скан короба или товара"
            // The keyboard stays hidden on focus because codes arrive from the scanner as typed
            // text.
            showSoftInputOnFocus = false
            setSingleLine(true)
            imeOptions = EditorInfo.IME_ACTION_DONE
        }
        root.addView(buffer)
        result = TextView(this).apply { id = R.id.result; textSize = 17f }
        root.addView(result)
        root.addView(Button(this).apply {
            text = "Обновить / проверить сохранённый запрос"
            setOnClickListener { if (completion.pending(owner) != null) reconcile() else refresh() }
        })
        root.addView(Button(this).apply { text = "Назад"; setOnClickListener { finish() } })
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(rows) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // The detector may fire from its scheduler callback, so scan is forced onto the UI thread,
        // which owns the views and state.
        detector = ScanBurstDetector(scheduler = HandlerScheduler(), onAutoSubmit = { runOnUiThread { scan(it) } })
        buffer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = detector.onInput(s?.toString().orEmpty())
        })
        buffer.setOnKeyListener { _, keyCode, event ->
            if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                try { scan(buffer.text.toString()) } finally { focus() }
                true
            } else keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        }
        buffer.setOnEditorActionListener { _, action, event ->
            if ((event == null && action == EditorInfo.IME_ACTION_DONE)) {
                try { scan(buffer.text.toString()) } finally { focus() }
                true
            } else false
        }
        // Per-owner preferences keep the last client; a saved completion overrides it so
        // reconciliation uses the client the request was prepared for.
        clientId = getSharedPreferences("health_native_$owner", MODE_PRIVATE).getInt("client", 0)
        completion.pending(owner)?.let { clientId = it.clientId }
        if (clientId > 0) {
            clientButton.text = getSharedPreferences("health_native_$owner", MODE_PRIVATE).getString("clientName", "Клиент $clientId")
            tenant()?.let { address ->
                session.accessToken?.let { token ->
                    read({ api.clients(address, token) }) { it.message?.takeIf(String::isNotBlank)?.let(::message) ?: if (completion.pending(owner) != null) reconcile() else refresh() }
                }
            }
        } else chooseClient()
        focus()
    }

    /**
     * Posted so focus is restored after the current event finishes, and skipped once the activity
     * is destroyed.
     */
    private fun focus() { buffer.post { if (!isDestroyed) ScanFeedback.focus(this) } }
    internal fun message(text: String) { result.text = text; focus() }

    internal fun <T> read(work: () -> T, done: (T) -> Unit) {
        // A second request while one is running, or after the owner changed, is dropped rather
        // than queued.
        if (busy || currentOwner() != owner) return
        // Example: generation is 3, so this request gets ticket 4; if another read or onResume
        // raises generation to 5 first, the result arriving with ticket 4 is discarded.
        val ticket = ++generation
        busy = true
        thread {
            val outcome = runCatching { work() }
            handler.post {
                // busy is cleared even for dropped results, and before done runs, so done may
                // start the next read itself.
                busy = false
                // Results of a superseded request are dropped.
                if (generation != ticket) return@post
                // A success is applied only if the owner is unchanged and the activity is alive; a
                // failure only restores focus and shows nothing.
                outcome.onSuccess { value ->
                    if (currentOwner() == owner && !isDestroyed && !isFinishing) done(value)
                }.onFailure { focus() }
            }
        }
    }

    private fun chooseClient(afterId: Int = 0) {
        // Changing client while a completion is saved would make reconcile use the wrong client,
        // so selection is refused.
        if (completion.pending(owner) != null) return message("Сначала проверьте сохранённое выполнение")
        val address = tenant() ?: return
        val token = session.accessToken ?: return
        read({ api.clients(address, token, afterId) }) { page ->
            if (page.rows.isEmpty()) return@read message(page.message?.takeIf(String::isNotBlank) ?: "Список клиентов недоступен. Проверьте связь")
            var currentRows = page.rows
            // Search covers only the rows of this page, not the whole client list.
            val input = EditText(this).apply { hint = "Поиск среди ${page.rows.size} клиентов на странице"; showSoftInputOnFocus = true }
            val names = ListView(this)
            val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, page.rows.map { it.second })
            names.adapter = adapter
            val body = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(16,8,16,8)
                // The search field appears only for pages of ten or more clients.
                if (page.rows.size >= 10) addView(input)
                addView(names, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400))
            }
            // The neutral button loads the next page with nextAfterId, which calls chooseClient
            // again and opens a new dialog; on the last page it just closes.
            val dialog = AlertDialog.Builder(this)
                .setTitle("Клиент" + if (page.hasMore) " · есть следующие страницы" else "")
                .setView(body)
                .setNeutralButton(if (page.hasMore) "Следующие" else "Закрыть") { _, _ -> if (page.hasMore) page.nextAfterId?.let { chooseClient(it) } }
                .setNegativeButton("Отмена", null)
                .create()
            // currentRows tracks the filtered list, so the clicked position maps to the row
            // actually shown.
            names.setOnItemClickListener { _, _, position, _ ->
                val chosen = currentRows[position]
                clientId = chosen.first
                clientButton.text = chosen.second
                progress = null
                // The choice is saved per owner and the old task progress is cleared, since it
                // belonged to the previous client.
                getSharedPreferences("health_native_$owner", MODE_PRIVATE).edit().putInt("client", clientId).putString("clientName", chosen.second).apply()
                dialog.dismiss(); refresh()
            }
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    val query = s?.toString().orEmpty().trim()
                    // Filtering always starts from the full page, so deleting characters brings
                    // rows back.
                    val filtered = page.rows.filter { it.second.contains(query, ignoreCase = true) }
                    currentRows = filtered
                    adapter.clear()
                    adapter.addAll(filtered.map { it.second })
                }
            })
            dialog.setOnDismissListener { focus() }
            dialog.show()
        }
    }

    internal fun refresh() {
        // Without a client, refresh turns into client selection.
        if (clientId <= 0) return chooseClient()
        val address = tenant() ?: return; val token = session.accessToken ?: return
        read({ api.registry(address, token, clientId) }) { next ->
            registry = next; rows.removeAllViews()
            message(if (next.complete) "Сканируйте короб или товар. Выберите проблему или своё задание" else "Показана проверенная часть реестра. Некоторые источники или задания недоступны")
            // Lists are capped at 100 each; for example, 150 tasks and 20 problems give the note
            // "first 100 of 150 tasks and 20 of 20 problems".
            if (next.tasks.size > 100 || next.problems.size > 100) rows.addView(TextView(this).apply {
                text = "Показаны первые ${minOf(100, next.tasks.size)} из ${next.tasks.size} заданий и ${minOf(100, next.problems.size)} из ${next.problems.size} проблем. Используйте скан конкретного короба/товара; полный реестр в кабинете"
            })
            next.tasks.take(100).forEach { task -> button("Задание ${task.id}: ${task.boxBarcode} → ${task.to}", RefreshOpenTask(this, task)) }
            next.problems.take(100).forEach { problem -> button("${problem.productName.ifBlank { problem.title }} · ${problem.boxBarcode} · ${problem.location}", RefreshOpenProblem(this, problem)) }
            // A non-blank server message replaces the status text set above.
            next.message.takeIf(String::isNotBlank)?.let(::message)
        }
    }

    private fun button(text: String, action: () -> Unit) { rows.addView(Button(this).apply { this.text = text; setOnClickListener { action() } }) }

    private fun scan(raw: String) {
        // A blank scan returns before the buffer is cleared and the detector is reset.
        val code = raw.trim().also { if (it.isEmpty()) return }
        // Clearing the buffer first means the next scan starts empty, whatever guard below stops
        // this one.
        buffer.setText(""); detector.reset()
        // The guards run in order: broken storage, a running request, then a saved completion,
        // which is reconciled instead of sending a new scan.
        if (storageBroken) return message("Сохранённый запрос повреждён. Новое выполнение заблокировано; обратитесь к менеджеру")
        if (busy) return message("Дождитесь проверки текущего запроса")
        if (completion.pending(owner) != null) { message("Выполнение ожидает подтверждения; новый скан не отправлен"); return reconcile() }
        progress?.let { active ->
            val next = active.scan(code)
            progress = next
            // A result equal to the current progress means the code was rejected, and the prompt
            // is repeated.
            message(if (next == active) "Не тот штрихкод. ${active.prompt}" else next.prompt)
            // When the sequence becomes ready, a retry button is added and the confirmation dialog
            // opens at once.
            if (next.ready && next != active) button("Подтвердить фактическое выполнение") { confirmTask(next) }
            if (next.ready && next != active) confirmTask(next)
            return
        }
        if (clientId <= 0) return message("Сначала выберите клиента")
        val address = tenant() ?: return; val token = session.accessToken ?: return
        read({ api.lookup(address, token, clientId, code) }) { result ->
            when {
                // A problem opens directly only for a single, untruncated "found" match; a
                // truncated single match still goes through the picker.
                result.state == "found" && result.matches.size == 1 && !result.truncated -> openProblem(result.matches.single())
                result.matches.isNotEmpty() -> {
                    val dialog = AlertDialog.Builder(this)
                        .setTitle("Уточните товар и короб")
                        .setItems(result.matches.map { "${it.productName} · ${it.boxBarcode} · ${it.location}" }.toTypedArray()) { _, index -> openProblem(result.matches[index]) }
                        .setNegativeButton("Отмена", null)
                        .create()
                    dialog.setOnDismissListener { focus() }
                    dialog.show()
                }
                else -> message(result.message?.takeIf(String::isNotBlank) ?: "Проблема для этого штрихкода не найдена. Другой товар не выбран")
            }
        }
    }

    internal fun openProblem(problem: HealthProblem) {
        progress = null
        val address = tenant() ?: return; val token = session.accessToken ?: return
        // detail returns the fresh problem and whether manager actions are allowed; a null problem
        // means it changed or is no longer available.
        read({ api.detail(address, token, clientId, problem.id) }) { (fresh, allowed) ->
            if (fresh == null) return@read message("Проблема изменилась или недоступна")
            rows.removeAllViews(); message("${fresh.productName}\n${fresh.boxBarcode} · ${fresh.location}\n${fresh.source}\n${fresh.reason}\nДоступно: ${fresh.available ?: "неизвестно"}; на проверке: ${fresh.held ?: "неизвестно"}")
            fresh.imageUrl.takeIf(String::isNotBlank)?.let { url ->
                rows.addView(
                    ImageView(this).apply {
                        adjustViewBounds = true
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        contentDescription = "Фото товара ${fresh.productName}"
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 220),
                )
                // The image view just added is the last child, so it is fetched back by index to
                // load the picture.
                ProductImages.load(this, rows.getChildAt(rows.childCount - 1) as ImageView, url, session.baseUrl, token)
            }
            button("Остатки этого товара / другие короба", ProblemReadTask(this, address, token, fresh))
            registry.tasks.filter { it.problemId == fresh.id }.forEach { task -> button("Моё задание ${task.id}: ${task.to}", OpenTaskAction(this, task)) }
            // Manager actions need server permission, working storage and no saved completion.
            if (allowed && !storageBroken && completion.pending(owner) == null) button("Действия менеджера", ShowManagerAction(this, address, token, fresh))
            button("К списку проблем", ProblemProgressReset(this))
        }
    }

    internal fun openTask(task: HealthTask) {
        val address = tenant() ?: return; val token = session.accessToken ?: return
        read({ api.taskDetail(address, token, clientId, task.problemId, task.id) }) { fresh ->
            if (fresh == null) return@read message("Задание недоступно или изменилось")
            rows.removeAllViews(); message("Задание ${fresh.id}\n${fresh.boxBarcode}: ${fresh.from} → ${fresh.to}\n${fresh.state}\n${fresh.note}")
            // Source transfers move goods into a target box; other kinds move the whole box to a
            // cell, using the target barcode and falling back to the destination when it is blank.
            val direction = if (fresh.kind == "source_transfer") {
                "Товар из короба ${fresh.boxBarcode} · ${fresh.from} → короб ${fresh.targetBarcode} · ячейка ${fresh.to}"
            } else {
                "Короб ${fresh.boxBarcode}: ${fresh.from} → ячейка ${fresh.targetBarcode.ifBlank { fresh.to }}"
            }
            TextView(this).apply {
                text = "${fresh.productName.ifBlank { "Название товара не подтверждено сервером" }}\n" +
                    "ШК товара: ${fresh.productBarcode.ifBlank { "не подтверждён" }}\n" +
                    "Количество по заданию: ${fresh.foundQuantity ?: "не указано"}\n" +
                    "$direction\n${fresh.note}"
                textSize = 18f
            }.also(rows::addView)
            if (fresh.imageUrl.isNotBlank()) {
                rows.addView(
                    ImageView(this).apply {
                        adjustViewBounds = true
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        contentDescription = "Фото товара ${fresh.productName}"
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 220),
                )
                ProductImages.load(this, rows.getChildAt(rows.childCount - 1) as ImageView, fresh.imageUrl, session.baseUrl, token)
            }
            if (fresh.canClaim && !storageBroken && completion.pending(owner) == null) {
                button("Взять назначенное задание", ClaimTaskAction(this, address, token, fresh))
            }
            if (fresh.canComplete && !storageBroken && completion.pending(owner) == null) {
                // Completion is offered only when the server gave source and target codes, plus
                // product codes if a product scan is required; otherwise it is blocked with a
                // message.
                if (fresh.sourceScanCodes.isNotEmpty() && fresh.targetScanCodes.isNotEmpty() &&
                    (!fresh.requiresProductScan || fresh.productScanCodes.isNotEmpty())
                ) {
                    // Creating the progress arms scan, so later codes go to this task's sequence.
                    progress = HealthTaskProgress(owner, fresh)
                    message(progress!!.prompt)
                } else {
                    message("Сервер не подтвердил штрихкод целевой ячейки. Выполнение заблокировано")
                }
            }
            button("К списку / отменить выбор", TaskProgressReset(this))
        }
    }

    private fun confirmTask(progress: HealthTaskProgress) {
        // On confirm, the request is first saved with a new random UUID; only if saving succeeds
        // does reconcile send it, so a failed save sends nothing.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Фактически выполнено?")
            .setMessage((if (progress.task.kind == "source_transfer") {
                "Перенесён товар из короба ${progress.task.boxBarcode} · ${progress.task.from} " +
                    "в короб ${progress.task.targetBarcode} · ячейка ${progress.task.to}"
            } else {
                "Короб ${progress.task.boxBarcode}: ${progress.task.from} → ячейка ${progress.task.targetBarcode.ifBlank { progress.task.to }}"
            }) +
                ". Количество по заданию: ${progress.task.foundQuantity ?: "указано менеджером в задании"}. " +
                "Сканирование подтверждает место; убедитесь, что физическое действие выполнено.")
            .setPositiveButton("Подтвердить выполнение") { _, _ ->
                runCatching { completion.prepare(progress, UUID.randomUUID().toString()) }
                    .onSuccess { reconcile(send = true) }
                    .onFailure { message("Не удалось сохранить запрос. Ничего не отправлено") }
            }
            .setNegativeButton("Отмена", null)
            .create()
        dialog.setOnDismissListener { focus() }
        dialog.show()
    }

    internal fun reconcile(send: Boolean = false) {
        // Always works from the saved request, not from the progress on screen, so it can continue
        // after a restart.
        val pending = completion.pending(owner) ?: return
        val address = tenant() ?: return; val token = session.accessToken ?: return
        // The whole check-send-verify sequence runs in one worker call, so the screen sees only
        // the final message.
        read({
            val fresh = api.taskDetail(address, token, pending.clientId, pending.problemId, pending.taskId)
            when {
                // If the server already shows the task done, nothing is sent again.
                fresh != null && completion.readback(pending, fresh) -> "Выполнение подтверждено сервером"
                // Without send, this only checks and never resends.
                !send -> "Итог ещё не подтверждён; повторите тот же сохранённый запрос"
                else -> {
                    // After sending, the task is read again, and only a matching readback counts
                    // as confirmed; otherwise the server's message or an unknown-outcome notice is
                    // shown.
                    val response = api.complete(address, token, pending)
                    val verified = api.taskDetail(address, token, pending.clientId, pending.problemId, pending.taskId)
                    if (verified != null && completion.readback(pending, verified)) "Выполнение подтверждено сервером"
                    else response.message?.takeIf(String::isNotBlank) ?: "Итог неизвестен; запрос сохранён"
                }
            }
        }) { message(it); if (completion.pending(owner) == null) { progress = null; refresh() } else { rows.removeAllViews(); button("Повторить сохранённое подтверждение", ReconcileAction(this)) } }
    }

    override fun onResume() {
        super.onResume()
        // Owner and session are lateinit and may be unset; when the signed-in owner changes,
        // in-flight results are invalidated and the screen closes.
        if (::session.isInitialized && ::owner.isInitialized && currentOwner() != owner) {
            generation++
            finish()
        }
    }

    /**
     * Raising generation and clearing the handler keeps any posted result from reaching a
     * destroyed activity.
     */
    override fun onDestroy() { generation++; handler.removeCallbacksAndMessages(null); super.onDestroy() }
}
