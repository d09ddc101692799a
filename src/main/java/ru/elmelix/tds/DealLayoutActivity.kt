/*
 * Runs the deal layout screen: the user picks a deal, the layout snapshot for that deal is loaded,
 * and scans are handled against it. Scanning a box barcode makes that box the current one, and
 * scanning any other code adds an item scan to the board's queue. The queue is stored in
 * PrefsScanOpStore under an owner key and the deal id, then sent by flushQueue on a background
 * thread, and the server results are applied on the UI thread. openDeal replaces deal and board
 * together, and flushQueue compares them after each send to find out whether the screen has
 * switched deals. Only one send runs at a time; the flushInFlight flag, guarded by flushLock,
 * enforces this.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.os.Bundle
import android.util.Base64
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlin.concurrent.thread

import org.json.JSONObject

import ru.elmelix.tds.core.DealLayoutBoard
import ru.elmelix.tds.core.DealLayoutClient
import ru.elmelix.tds.core.DealLayoutQueueRules
import ru.elmelix.tds.core.LayoutDeal
import ru.elmelix.tds.core.ScanOutcome
import ru.elmelix.tds.core.TenantAddress

/**
 * Раскладка по сделке: выбор сделки, скан коробов и товаров, очередь сканов
 * с отправкой на сервер и отрисовка снимка раскладки.
 */
class DealLayoutActivity : TdsActivity() {

    /**
     * Assigned in onCreate before anything reads tenant, the access token or ownerScope.
     */
    private lateinit var session: Session
    private val client by lazy { DealLayoutClient(HttpUrlClient(), AndroidJson()) }

    /**
     * Recomputed from session.baseUrl on every read; it is null when no base URL is stored, and
     * loadDeals then asks the user to sign in again.
     */
    private val tenant: TenantAddress?
        get() = session.baseUrl?.let { TenantAddress.parse(it) }

    private lateinit var scan: EditText
    private lateinit var status: TextView
    private lateinit var notice: TextView
    private lateinit var boxes: LinearLayout
    private lateinit var items: LinearLayout

    private val store by lazy { PrefsScanOpStore(this) }
    /**
     * The last list loaded by loadDeals. chooseDeal reloads it when it is empty instead of showing
     * an empty dialog.
     */
    private var deals: List<LayoutDeal> = emptyList()
    private var deal: LayoutDeal? = null
    /**
     * Replaced only by openDeal. flushQueue compares it by identity to tell whether a send's
     * results still belong to this board.
     */
    private var board: DealLayoutBoard? = null
    /** Идёт ли отправка очереди; читается и пишется под flushLock. */
    private var flushInFlight = false
    private val flushLock = Any()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deal_layout)
        session = Session(this)
        scan = findViewById(R.id.dl_scan)
        status = findViewById(R.id.dl_status)
        notice = findViewById(R.id.dl_notice)
        boxes = findViewById(R.id.dl_boxes)
        items = findViewById(R.id.dl_items)

        scan.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                // The field is cleared before handling, so the next scan starts empty; blank input
                // is consumed but ignored.
                val code = scan.text?.toString()?.trim().orEmpty()
                scan.setText("")
                if (code.isNotEmpty()) handleScan(code)
                true
            } else false
        }

        findViewById<Button>(R.id.dl_deals_btn).setOnClickListener { chooseDeal() }
        findViewById<Button>(R.id.dl_flush_btn).setOnClickListener { flushQueue(force = true) }

        scan.requestFocus()
        notice.text = "Загружаем сделки…"
        loadDeals()
    }

    // -- загрузка сделок -----------------------------------------------------

    private fun loadDeals(q: String = "") {
        // q is empty for the full list; handleScan passes a digit-only scan as q to search for a
        // deal. The network call runs on a worker thread, and every view change happens in
        // runOnUiThread.
        val address = tenant
        if (address == null) {
            notice.text = "Нет кабинета — войдите заново"
            return
        }
        // Without a token the method returns silently, and the notice keeps its previous text.
        val token = session.accessToken ?: return
        thread {
            val loaded = client.dealsReady(address, token, q)
            runOnUiThread {
                if (loaded == null) {
                    notice.text = "Сделки не загрузились — проверьте связь"
                    return@runOnUiThread
                }
                deals = loaded
                notice.text = when {
                    loaded.isEmpty() && q.isNotBlank() -> "Сделка «$q» не найдена"
                    loaded.isEmpty() -> "Раскладка пока нигде не размечена — сделайте её в кабинете"
                    loaded.size == 1 -> "Найдена сделка: ${loaded[0].title}"
                    else -> "Сделок с раскладкой: ${loaded.size}. Выберите сделку"
                }
                when {
                    // One match opens directly, several show the chooser, and none leaves only the
                    // notice. For example, a search returning 1 deal skips the dialog.
                    loaded.size == 1 -> openDeal(loaded[0])
                    loaded.isNotEmpty() -> chooseDeal()
                }
            }
        }
    }

    /**
     * With an empty list this only reloads; loadDeals opens the deal or shows the chooser itself
     * once results arrive.
     */
    private fun chooseDeal() {
        if (deals.isEmpty()) {
            loadDeals()
            return
        }
        val labels = deals.map {
            val market = it.marketLabel.ifBlank { "без маркетплейса" }
            "${it.title} · $market · коробов ${it.boxes}"
        }.toTypedArray()
        // which indexes deals directly, because labels was built from the same list in the same
        // order.
        AlertDialog.Builder(this)
            .setTitle("Раскладка по сделке")
            .setItems(labels) { _, which -> openDeal(deals[which]) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // -- открытие сделки -----------------------------------------------------

    private fun openDeal(chosen: LayoutDeal) {
        deal = chosen
        // Each opening gets a new board. Its saved queue is restored before the snapshot arrives,
        // so pending scans are never lost while loading.
        val fresh = DealLayoutBoard(chosen.id)
        fresh.restoreQueue(store.load(ownerScope(), chosen.id))
        board = fresh
        renderBoxes()
        renderItems()
        status.text = getString(R.string.deal_layout_no_box)
        notice.text = "${chosen.title} · ${chosen.marketLabel.ifBlank { "маркетплейс не указан" }} · загружаем раскладку…"
        // Without tenant or token the board stays without a snapshot, and handleScan reports that
        // the layout is not loaded.
        val address = tenant ?: return
        val token = session.accessToken ?: return
        thread {
            val snapshot = client.snapshot(address, token, chosen.id)
            runOnUiThread {
                if (snapshot == null) {
                    notice.text = "Раскладка не загрузилась — проверьте связь"
                    return@runOnUiThread
                }
                fresh.setSnapshot(snapshot)
                notice.text = buildString {
                    append(chosen.title)
                    if (snapshot.ozon) append(" · Ozon FBO")
                    // Показываем размер очереди, восстановленной с прошлого раза.
                    val pending = fresh.queued().size
                    if (pending > 0) append(" · в очереди $pending")
                }
                renderBoxes()
                renderItems()
                updateStatus()
                // Восстановленную очередь отправляем сразу, не дожидаясь следующего скана.
                if (fresh.queued().isNotEmpty()) flushQueue(force = false)
            }
        }
    }

    // -- скан ----------------------------------------------------------------

    private fun handleScan(code: String) {
        // With no board, a digit-only code is treated as a deal search. Otherwise the code either
        // selects a box or is enqueued as one unit.
        val current = board
        if (current == null) {
            // Цифровой код без выбранной сделки — ищем по нему сделку.
            if (code.all { it.isDigit() }) {
                notice.text = "Ищем сделку $code…"
                loadDeals(code)
            } else {
                notice.text = "Сначала выберите сделку"
            }
            return
        }
        // Scans are refused until openDeal's snapshot arrives, because box detection needs
        // snapshot.box.
        val snapshot = current.snapshot()
        if (snapshot == null) {
            notice.text = "Раскладка ещё не загрузилась"
            return
        }

        // ШК короба переключает текущий короб.
        if (snapshot.box(code) != null) {
            current.selectBox(code)
            renderBoxes()
            renderItems()
            updateStatus()
            notice.text = "Короб выбран — сканируйте товары"
            return
        }

        // Every scan gets a new random UUID, even a repeated barcode.
        val opId = UUID.randomUUID().toString()
        val enqueued = current.enqueue(
            itemBarcode = code,
            qty = 1,
            opId = opId,
            scannedAt = isoNow(),
        )
        // A null result is treated as no box selected, so nothing is stored or sent.
        if (enqueued == null) {
            notice.text = "Короб не выбран — отсканируйте короб"
            return
        }
        notice.text = "Скан $code: отправляем…"
        // The queue is written to the store before the send starts, so a failed send leaves the
        // scan saved.
        persist(current)
        flushQueue(force = false)
    }

    // -- очередь --------------------------------------------------------------

    private fun flushQueue(force: Boolean) {
        val current = board ?: return
        // Проверка и захват флага под flushLock, чтобы не отправить очередь дважды.
        synchronized(flushLock) {
            // The flag is checked and set in one synchronized block, so a second call during a
            // send returns at once. force only controls the empty-queue message.
            if (flushInFlight) return
            if (current.queued().isEmpty()) {
                if (force) notice.text = "Очередь пуста — всё подтверждено"
                return
            }
            flushInFlight = true
        }
        // Each early exit after the flag is set must clear it again; otherwise no later flush
        // could ever start.
        val dealId = deal?.id ?: run { synchronized(flushLock) { flushInFlight = false }; return }
        val owner = ownerScope()
        // The queue as it is at send time; scans added during the send are not in inFlight and
        // stay queued for the next round.
        val inFlight = current.queued()

        val address = tenant ?: run { synchronized(flushLock) { flushInFlight = false }; return }
        val token = session.accessToken ?: run { synchronized(flushLock) { flushInFlight = false }; return }

        thread {
            val results = client.flush(address, token, inFlight)
            runOnUiThread {
                // True only if the deal id, owner key and board instance are all unchanged.
                // Otherwise the queue is reread from the store for the old owner and deal, so the
                // results are saved under the key they were sent from.
                val sameDeal = deal?.id == dealId && ownerScope() == owner && board === current
                val rest = if (sameDeal)
                    current.queued()
                else
                    store.load(owner, dealId)
                // The remaining entries are saved for that key before any view changes.
                val remaining = DealLayoutQueueRules.remaining(rest, results)
                store.save(
                    owner,
                    dealId,
                    remaining,
                )
                // Пока шла отправка, сделку, доску или владельца сменили: результат только сохраняем.
                if (!sameDeal) {
                    synchronized(flushLock) { flushInFlight = false }
                    // After a switch, the new board's own queue is flushed if it has entries.
                    if (board?.queued()?.isNotEmpty() == true) flushQueue(force = false)
                    return@runOnUiThread
                }
                for (entry in results) {
                    when (val outcome = entry.outcome) {
                        is ScanOutcome.Applied -> current.confirm(entry.op, outcome.box, outcome.updatedAt)
                        is ScanOutcome.Rejected -> current.reject(entry.op)
                        // Unknown leaves the op as it is; it is neither confirmed nor rejected.
                        ScanOutcome.Unknown -> Unit
                    }
                }
                renderBoxes()
                renderItems()
                updateStatus()
                val applied = results.count { it.outcome is ScanOutcome.Applied }
                val rejected = results.count { it.outcome is ScanOutcome.Rejected }
                // For example, 3 queued and no server response (remaining 3, applied 0) gives the
                // retry message. 2 applied and 1 rejected gives the rejection message. Rejections
                // with nothing applied and entries remaining also hit the first branch.
                notice.text = when {
                    remaining.isNotEmpty() && applied == 0 -> "Нет ответа сервера — скан сохранён в очередь (${remaining.size}), повторим"
                    rejected > 0 -> "Подтверждено $applied, отклонено $rejected — смотрите подсказки"
                    else -> "Подтверждено сервером: $applied"
                }
                // Cleared before the possible re-flush below, because a call made while the flag
                // is set would return at once.
                synchronized(flushLock) { flushInFlight = false }
                // Есть продвижение и в очереди ещё что-то осталось — отправляем дальше.
                if (DealLayoutQueueRules.hasProgress(results) && current.queued().isNotEmpty()) {
                    // A re-flush happens only when the send made progress, so a failing server
                    // does not cause an endless loop. Leftover entries wait for the next scan, the
                    // flush button or reopening the deal.
                    flushQueue(force = false)
                }
            }
        }
    }

    // -- рендер ---------------------------------------------------------------

    private fun updateStatus() {
        val current = board ?: return
        // Статус строится по последнему скану в очереди.
        val latest = current.queued().lastOrNull()
        // Uses the barcode of the newest queued scan; with an empty queue the board's general
        // status line is shown instead.
        status.text = if (latest != null) statusLineFor(current, latest.itemBarcode) else current.statusLine()
    }

    private fun statusLineFor(current: DealLayoutBoard, itemBarcode: String): String {
        val base = current.statusLine(itemBarcode)
        // updateStatus calls this only with a non-empty queue, so the suffix is always added
        // there.
        return if (current.queued().isNotEmpty()) "$base (ждём подтверждения)" else base
    }

    private fun renderBoxes() {
        // The list is cleared first so repeated renders don't duplicate rows; without a snapshot
        // it stays empty.
        boxes.removeAllViews()
        val current = board ?: return
        val snapshot = current.snapshot() ?: return
        for (box in snapshot.boxes) {
            val row = TextView(this)
            val mark = if (box.barcode == current.currentBox) "▶ " else "• "
            row.text = "$mark${box.barcode} · ${box.units} шт."
            row.textSize = 15f
            row.setPadding(8, 10, 8, 10)
            row.setOnClickListener {
                // board is read at click time, so a tap acts on whichever board is current then.
                board?.selectBox(box.barcode)
                renderBoxes()
                renderItems()
                updateStatus()
            }
            boxes.addView(row)
        }
        if (snapshot.boxes.isEmpty()) {
            val empty = TextView(this)
            empty.text = "Короба не размечены — разметьте раскладку в кабинете"
            empty.textSize = 13f
            boxes.addView(empty)
        }
    }

    private fun renderItems() {
        items.removeAllViews()
        val current = board ?: return
        val snapshot = current.snapshot() ?: return
        // Shows only the current box's items; no selected box, or a barcode missing from the
        // snapshot, leaves the list empty.
        val box = snapshot.box(current.currentBox) ?: return
        if (box.items.isEmpty()) {
            val row = TextView(this)
            row.text = "В этом коробе пока ничего не подтверждено"
            row.textSize = 13f
            items.addView(row)
            return
        }
        for (item in box.items) {
            val row = TextView(this)
            row.text = buildString {
                append(item.barcode)
                append(" · ")
                append(item.qty)
                append(" шт.")
                // With a target the row reads, for example, "3 шт. из 10".
                item.target?.let { append(" из $it") }
            }
            row.textSize = 15f
            row.setPadding(8, 8, 8, 8)
            items.addView(row)
        }
    }

    /** Сохраняет очередь сканов под ключом владельца и текущей сделки. */
    private fun persist(current: DealLayoutBoard) {
        // With no deal open nothing is saved.
        val id = deal?.id ?: return
        store.save(ownerScope(), id, current.queued())
    }

    /**
     * Ключ владельца очереди: хост кабинета и sub (или email) из токена;
     * если их нет — последние символы токена.
     */
    private fun ownerScope(): String {
        // A missing or unparsable base URL, or one without a host, gives an empty host.
        val host = runCatching { URI(session.baseUrl ?: "").host }.getOrDefault("") ?: ""
        val token = session.accessToken ?: ""
        val subject = runCatching {
            // The token is read as a JWT: the second dot-separated segment is base64url-decoded as
            // JSON, and sub is preferred over email.
            val segment = token.split('.').getOrNull(1) ?: return@runCatching ""
            val payload = String(
                Base64.decode(segment, Base64.URL_SAFE),
                Charsets.UTF_8,
            )
            JSONObject(payload).optString("sub").ifBlank { JSONObject(payload).optString("email") }
        }.getOrDefault("").ifBlank { token.takeLast(12) }
        return "$host|$subject"
    }

    private fun isoNow(): String {
        // Formats UTC time with milliseconds and a literal Z; a new formatter is built on each
        // call.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }
}
