/*
 * Runs a warehouse lookup screen where a scanned or typed code is resolved into a cell, a box, or
 * a client's product and where that product is stored. Scanner bursts and manual entry both end in
 * scan(), which classifies the code and starts loadCell, loadBox or loadProducts, and products
 * lead on to loadPlaces. Every network call goes through read(), which runs it on a one-thread
 * worker and applies the result on the UI thread only if the owner and the read fence still match.
 * selectedClient, scope and lookupCode are shared state that the load callbacks recheck before
 * drawing into the results list. A client must be chosen, and the scope it returns kept, before
 * product barcodes can be looked up.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import ru.elmelix.tds.core.LookupClientRef
import ru.elmelix.tds.core.LookupCodeKind
import ru.elmelix.tds.core.LookupProduct
import ru.elmelix.tds.core.LookupRead
import ru.elmelix.tds.core.LookupReadFailure
import ru.elmelix.tds.core.LookupScope
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.TenantAddress
import ru.elmelix.tds.core.WarehouseLookupClient
import ru.elmelix.tds.core.WarehouseLookupReadFence
import ru.elmelix.tds.core.lookupCodeKind
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class WarehouseLookupActivity : TdsActivity() {
    /**
     * Compared by value with currentOwner(), so a different base URL, a different token string or
     * a different actor id each count as a new owner and close the screen.
     */
    private data class Owner(val destination: String, val token: String, val actorId: Long?)
    /**
     * Snapshot that the read fence stores when a read begins and compares again when the result
     * arrives, so a change of owner, client or query makes the result stale.
     */
    private data class ReadContext(val owner: Owner?, val clientId: Long?, val query: String)

    private lateinit var owner: Owner
    private var selectedClient: LookupClientRef? = null
    private var scope: LookupScope? = null
    private var lookupCode = ""
    private var manualInput = false
    private lateinit var session: Session
    private lateinit var status: TextView
    private lateinit var results: LinearLayout
    private lateinit var buffer: EditText
    private lateinit var detector: ScanBurstDetector
    /**
     * One thread plus a one-slot queue, so at most one read runs and one waits; with
     * DiscardOldestPolicy a third submission drops the waiting one, whose callback then never
     * runs.
     */
    private val worker = ThreadPoolExecutor(
        1,
        1,
        0,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(1),
        ThreadPoolExecutor.DiscardOldestPolicy()
    )
    private val client = WarehouseLookupClient(
        HttpUrlClient(),
        WarehouseLookupAndroidJson()
    )
    private val reads = WarehouseLookupReadFence<ReadContext>()

    /**
     * Built fresh on each call, so it reflects the client and query at that moment rather than
     * when the read started.
     */
    private fun context(): ReadContext = ReadContext(currentOwner(), selectedClient?.id, lookupCode)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warehouse_lookup)
        session = Session(this)
        // With no usable session the activity finishes before any view is bound, which is why
        // onResume, onPause and onDestroy check isInitialized first.
        owner = currentOwner() ?: run {
            finish()
            return
        }
        buffer = findViewById(R.id.buffer)
        status = findViewById(R.id.lookupStatus)
        results = findViewById(R.id.lookupRows)
        buffer.showSoftInputOnFocus = false
        buffer.isSingleLine = true
        // The burst callback is posted to the UI thread because scan() changes views and the input
        // method.
        detector = ScanBurstDetector(HandlerScheduler()) { runOnUiThread { scan(it) } }
        buffer.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // While manual typing is on, keystrokes bypass the burst detector, so typed
                    // text is only submitted by Enter, Done or the accept button.
                    if (!manualInput) detector.onInput(s?.toString().orEmpty())
                }
            }
        )
        // Both Enter key codes are consumed on down and up alike, so the field never gets a
        // newline; only the first down event, not auto-repeats, submits.
        buffer.setOnKeyListener { _, key, event ->
            if (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    scan(buffer.text.toString())
                }
                focus()
                true
            } else {
                false
            }
        }
        // A null event means the action came from the soft keyboard's Done key rather than a
        // hardware Enter, which the key listener above already handled.
        buffer.setOnEditorActionListener { _, actionId, event ->
            if (event == null && actionId == EditorInfo.IME_ACTION_DONE) {
                scan(buffer.text.toString())
                focus()
                true
            } else {
                false
            }
        }
        findViewById<Button>(R.id.lookupManual).setOnClickListener {
            // Invalidating first drops any result still in flight, so it cannot redraw the list
            // while the user is typing.
            reads.invalidate()
            manualInput = true
            detector.reset()
            buffer.showSoftInputOnFocus = true
            buffer.requestFocus()
            val input = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            input.showSoftInput(buffer, InputMethodManager.SHOW_IMPLICIT)
        }
        findViewById<Button>(R.id.accept).setOnClickListener { scan(buffer.text.toString()) }
        findViewById<Button>(R.id.lookupClient).setOnClickListener { loadClients(0L) }
        loadClients(0L)
    }

    override fun onResume() {
        super.onResume()
        // Finishes if the session changed while paused, for example after a new login or token;
        // the invalidate keeps pending results from drawing first.
        if (::owner.isInitialized && currentOwner() != owner) {
            reads.invalidate()
            finish()
            return
        }
        if (::buffer.isInitialized) focus()
    }

    override fun onPause() {
        // Clears partial scanner input so a burst split across pause and resume is not joined into
        // one code.
        if (::detector.isInitialized) detector.reset()
        super.onPause()
    }

    override fun onDestroy() {
        reads.invalidate()
        if (::detector.isInitialized) detector.reset()
        // Interrupts a running read and discards the queued one; read() also checks isShutdown and
        // isDestroyed so nothing runs after this.
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun focus() {
        // Posted so the focus runs after the current event is handled, and skipped once the
        // activity is destroyed.
        buffer.post { if (!isDestroyed) ScanFeedback.focus(this) }
    }

    private fun currentOwner(): Owner? = runCatching {
        // Any exception while reading the session also yields null, which callers treat as no
        // owner.
        val destination = session.baseUrl?.takeIf { it.isNotBlank() } ?: return@runCatching null
        val token = session.accessToken?.takeIf { it.isNotBlank() } ?: return@runCatching null
        // The actor id is taken from the "id" field of the token's payload segment.
        val actorId = runCatching {
            // A token without a dot gives an empty part, the JSON parse throws, and the inner
            // runCatching turns that into a null actor id while still returning an owner.
            val part = token.split('.').getOrNull(1).orEmpty()
            val parsed = JSONObject(
                String(
                    Base64.decode(part, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
                    Charsets.UTF_8
                )
            ).opt("id")
            // Only integral JSON numbers are accepted; a string, a fractional number, zero or a
            // negative id all become null.
            when (parsed) {
                is Int -> parsed.toLong()
                is Long -> parsed
                else -> null
            }?.takeIf { it > 0L }
        }.getOrNull()
        Owner(destination, token, actorId)
    }.getOrNull()

    private fun <T> read(action: () -> LookupRead<T>, done: (LookupRead<T>) -> Unit) {
        // Owner check happens before starting work, so a session change clears the list and closes
        // the screen instead of sending a request with old credentials.
        if (currentOwner() != owner) {
            reads.invalidate()
            results.removeAllViews()
            finish()
            return
        }
        // The ticket ties this read to the current context; any later begin or invalidate can make
        // it stale.
        val ticket = reads.begin(context())
        status.text = getString(R.string.lookup_loading)
        // After onDestroy the status shows loading but no work is submitted.
        if (worker.isShutdown) return
        runCatching {
            worker.execute {
                // A thrown exception is turned into an UNAVAILABLE result, so done always receives
                // a LookupRead.
                val result = runCatching(action).getOrElse {
                    LookupRead(failure = LookupReadFailure.UNAVAILABLE)
                }
                runOnUiThread {
                    // Drops the result when the screen is gone, the owner changed, or the fence no
                    // longer accepts this ticket for the current client and query.
                    if (isDestroyed || currentOwner() != owner || !reads.accepts(ticket, context())) return@runOnUiThread
                    done(result)
                    focus()
                }
            }
        }
    }

    /**
     * A null or unlisted failure falls through to the generic unavailable message.
     */
    private fun failure(value: LookupReadFailure?) {
        results.removeAllViews()
        status.text = when (value) {
            LookupReadFailure.NO_ACCESS -> getString(R.string.lookup_no_access)
            LookupReadFailure.NOT_FOUND -> "Не найдено"
            LookupReadFailure.UNSUPPORTED -> getString(R.string.lookup_unsupported)
            LookupReadFailure.INVALID_SELECTION -> getString(R.string.lookup_invalid)
            else -> getString(R.string.lookup_unavailable)
        }
    }

    private fun loadClients(after: Long) {
        results.removeAllViews()
        // The scope is captured before the read so the request carries the scope known when paging
        // started, not one changed by a later response.
        val expectedScope = scope
        read(
            {
                client.clients(
                    TenantAddress.parse(owner.destination),
                    owner.token,
                    after,
                    expectedScope,
                    owner.actorId
                )
            }
        ) { result ->
            val clients = result.value ?: return@read failure(result.failure)
            // The scope from the response is kept; product lookups for barcodes refuse to run
            // until it is set.
            scope = clients.scope
            status.text = getString(R.string.lookup_choose_client)
            // A client with a blank name is labelled by its id, so id 7 shows as "Клиент #7".
            val labels = clients.rows.map { it.name.ifBlank { "Клиент #${it.id}" } }.toTypedArray()
            val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.lookup_choose_client)
                .setItems(labels) { _, chosen ->
                    selectedClient = clients.rows[chosen]
                    // Clearing the query and invalidating reads means late product or place
                    // results for the previous client are dropped.
                    lookupCode = ""
                    findViewById<TextView>(R.id.lookupQuery).text = ""
                    reads.invalidate()
                    results.removeAllViews()
                    findViewById<Button>(R.id.lookupClient).text = labels[chosen]
                    status.text = getString(R.string.lookup_ready)
                }
                .setNegativeButton(android.R.string.cancel, null)
            // Each page of clients opens its own dialog; More fetches the page after clients.next.
            if (clients.more) {
                dialog.setPositiveButton(R.string.lookup_more_clients) { _, _ ->
                    loadClients(requireNotNull(clients.next))
                }
            }
            // Runs after a choice as well as after cancel, so the hint appears only when no client
            // has been chosen yet.
            dialog.setOnDismissListener {
                focus()
                if (selectedClient == null) {
                    status.text = "Ячейку или короб можно сканировать без выбора клиента"
                }
            }
            dialog.show()
        }
    }

    private fun scan(raw: String) {
        // Input state is reset before the empty check, so even an empty submit hides the keyboard
        // and leaves manual mode.
        val code = raw.trim()
        manualInput = false
        detector.reset()
        // setText fires afterTextChanged; manualInput is already false, so the detector sees the
        // cleared text after its reset.
        buffer.setText("")
        buffer.showSoftInputOnFocus = false
        val input = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        input.hideSoftInputFromWindow(buffer.windowToken, 0)
        if (code.isEmpty()) {
            focus()
            return
        }
        lookupCode = code
        findViewById<TextView>(R.id.lookupQuery).text = code
        results.removeAllViews()
        // Cells and boxes are looked up without a client; any other code is treated as a product
        // barcode and needs a client and scope.
        when (lookupCodeKind(code)) {
            LookupCodeKind.CELL -> {
                findViewById<TextView>(R.id.lookupQuery).text = "Ячейка: " + code
                loadCell(code)
            }
            LookupCodeKind.BOX -> {
                findViewById<TextView>(R.id.lookupQuery).text = "Короб: " + code
                loadBox(code)
            }
            else -> {
                val chosen = selectedClient
                val pin = scope
                // Both must be set; scope comes only from a successful client list, so choosing a
                // client first is required.
                if (chosen == null || pin == null) {
                    status.text = getString(R.string.lookup_choose_client)
                    focus()
                    return
                }
                findViewById<TextView>(R.id.lookupQuery).text = "ШК: " + code
                loadProducts(chosen, pin, code, 0L)
            }
        }
    }

    private fun loadCell(code: String) {
        read(
            { client.cell(TenantAddress.parse(owner.destination), owner.token, code) }
        ) { result ->
            if (lookupCode != code) return@read
            val cell = result.value ?: return@read failure(result.failure)
            status.text = "Ячейка ${cell.address} · мест: ${cell.places}"
            addText(
                "Ячейка " + cell.address + if (cell.barcode.isNotBlank()) "\nШК: " + cell.barcode else ""
            )
            if (cell.clients.isNotEmpty()) {
                addText("Клиенты: " + cell.clients.joinToString(" · ") { "${it.name} (${it.count})" })
            }
            if (cell.products.isEmpty()) {
                addText("Товара в ячейке нет")
            } else {
                // The prefix is empty when article and barcode are both blank, because
                // joinToString on an empty list still emits its prefix; with article A1 and no
                // barcode the card reads name, then A1, then the quantity.
                cell.products.forEach { product ->
                    addText(
                        product.productName.ifBlank { "Товар без названия" } +
                            listOf(product.article, product.barcode).filter { it.isNotBlank() }
                                .joinToString(
                                    " · ",
                                    prefix = if (product.article.isBlank() && product.barcode.isBlank()) "" else "\n"
                                ) +
                            "\nКоличество: " + product.quantity.number()
                    )
                }
            }
            if (cell.lastPlacedAt.isNotBlank()) {
                // Replacing T and keeping 16 characters turns an ISO date-time into its date plus
                // hours and minutes.
                addText("Последнее размещение: " + cell.lastPlacedAt.replace('T', ' ').take(16))
            }
        }
    }

    private fun loadBox(code: String) {
        read(
            { client.box(TenantAddress.parse(owner.destination), owner.token, code) }
        ) { result ->
            if (lookupCode != code) return@read
            val box = result.value ?: return@read failure(result.failure)
            // The blocked-rows part is added only when the count is above zero.
            status.text = "Короб ${box.barcode} · товаров: ${box.productCount}" +
                if (box.blockedRows > 0L) " · заблокировано строк: ${box.blockedRows}" else ""
            addText(
                "Короб ${box.barcode}" +
                    (if (box.clientName.isNotBlank()) "\nКлиент: ${box.clientName}" else "") +
                    (if (box.location.isNotBlank()) "\nМесто: ${box.location}" else "")
            )
            if (box.rows.isEmpty()) {
                addText("Содержимое короба не найдено")
            } else {
                box.rows.forEach { row ->
                    addText(
                        row.productName.ifBlank { "Товар без названия" } +
                            listOf(row.article, row.barcode).filter { it.isNotBlank() }
                                .joinToString(
                                    " · ",
                                    prefix = if (row.article.isBlank() && row.barcode.isBlank()) "" else "\n"
                                ) +
                            "\nКоличество: ${row.quantity.number()} · ФБС: ${row.fbsQuantity.number()}" +
                            " · физически: ${row.physicalQuantity.number()}" +
                            if (row.blocked) "\nТребует проверки" else ""
                    )
                }
            }
            // The box total is shown only when the server gives a physical quantity; a null total
            // is left out rather than shown as unknown.
            if (box.physicalQuantity != null) {
                addText("Всего физически: " + box.physicalQuantity.number())
            }
        }
    }

    private fun loadProducts(chosen: LookupClientRef, pin: LookupScope, barcode: String, after: Long) {
        results.removeAllViews()
        read(
            {
                client.products(
                    TenantAddress.parse(owner.destination),
                    owner.token,
                    chosen.id,
                    barcode,
                    pin,
                    after
                )
            }
        ) { result ->
            if (selectedClient != chosen || lookupCode != barcode) return@read
            val products = result.value ?: return@read failure(result.failure)
            // A single unambiguous match with no further page skips the choice list and goes
            // straight to its places.
            if (products.rows.size == 1 && !products.more && !products.ambiguous) {
                loadPlaces(chosen, pin, barcode, products.rows.single(), null)
                return@read
            }
            status.text = getString(
                if (products.rows.isEmpty() && !products.more) {
                    // An empty first page means nothing was found; an empty later page means the
                    // list is exhausted.
                    if (after == 0L) R.string.lookup_not_found else R.string.lookup_no_more_products
                } else {
                    R.string.lookup_choose_product
                }
            )
            products.rows.forEach { product ->
                productCard(product, chosen) { loadPlaces(chosen, pin, barcode, product, null) }
            }
            if (products.more) {
                addButton(getString(R.string.lookup_more_products)) {
                    loadProducts(chosen, pin, barcode, requireNotNull(products.next))
                }
            }
            // Offers a way back to the first page whenever the current page is not the first one.
            if (after > 0L) {
                addButton(getString(R.string.lookup_first_products)) {
                    loadProducts(chosen, pin, barcode, 0L)
                }
            }
        }
    }

    private fun loadPlaces(
        chosen: LookupClientRef,
        pin: LookupScope,
        barcode: String,
        product: LookupProduct,
        cursor: String?
    ) {
        results.removeAllViews()
        read(
            {
                client.places(
                    TenantAddress.parse(owner.destination),
                    owner.token,
                    chosen.id,
                    product,
                    barcode,
                    pin,
                    cursor
                )
            }
        ) { result ->
            if (selectedClient != chosen || lookupCode != barcode) return@read
            val places = result.value ?: return@read failure(result.failure)
            // Status warns that the list is incomplete when more pages remain or the server cut
            // the result short.
            status.text = if (places.more || places.truncated) {
                getString(R.string.lookup_incomplete)
            } else {
                getString(R.string.lookup_observation)
            }
            productCard(product, chosen)
            if (places.rows.isEmpty()) {
                addText(
                    when {
                        // Truncation wins over an empty page, which wins over a genuinely empty
                        // list.
                        places.truncated -> getString(R.string.lookup_unknown_places)
                        cursor != null -> getString(R.string.lookup_empty_page)
                        else -> getString(R.string.lookup_empty_places)
                    }
                )
            }
            // Known reason codes map to fixed labels; an unknown or missing reason still shows the
            // on-check label if the place is frozen.
            places.rows.forEach { place ->
                val state = when (place.reason) {
                    "defect" -> "Брак"
                    "frozen" -> "На проверке"
                    "partial_hold" -> "Часть на проверке"
                    "invalid_counters" -> "Количество не подтверждено"
                    else -> if (place.frozen) "На проверке" else ""
                }
                // When availability is unknown the totals, reserve and held counts are hidden
                // rather than shown as possibly wrong numbers.
                val cellLine = if (place.availabilityKnown) {
                    "ФБС: всего ${place.quantity.number()} · резерв ${place.reserved.number()} · " +
                        "удержано ${place.heldQuantity.number()}\n" +
                        "Доступно ФБС: ${place.availableQuantity.number()}" +
                        if (state.isBlank()) "" else "\n$state"
                } else {
                    "ФБС: количество и доступность уточняются" +
                        if (state.isBlank()) "" else "\n$state"
                }
                addText(
                    place.cellAddress + "\n" +
                        place.boxBarcode.ifBlank { getString(R.string.lookup_no_container) } +
                        "\nОстальной склад: ${place.warehouseQuantity.number()} · " +
                        "резерв ${place.warehouseReserved.number()}\n" + cellLine
                )
            }
            if (places.more) {
                addButton(getString(R.string.lookup_more_places)) {
                    loadPlaces(chosen, pin, barcode, product, requireNotNull(places.next))
                }
            }
            // A cursor means this is not the first page, so a button to return to it is added.
            if (cursor != null) {
                addButton(getString(R.string.lookup_first_places)) {
                    loadPlaces(chosen, pin, barcode, product, null)
                }
            }
        }
    }

    /**
     * A null count shows a fixed no-exact-data text instead of zero, so missing data is not read
     * as empty stock.
     */
    private fun Long?.number(): String = this?.toString() ?: "нет точных данных"

    private fun productCard(product: LookupProduct, chosen: LookupClientRef, open: (() -> Unit)? = null) {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 12, 0, 12)
        }
        val image = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = if (product.imageUrl.isBlank()) {
                "Фото отсутствует"
            } else {
                "Фото: " + product.name
            }
        }
        // 80 is in density-independent units; at density 2.0 the image is 160 by 160 pixels.
        val size = (80 * resources.displayMetrics.density).toInt()
        row.addView(image, LinearLayout.LayoutParams(size, size))
        val text = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        text.setPadding(12, 0, 0, 0)
        // The seller article is shown only when it differs from the main article, avoiding a
        // duplicate line.
        val sellerCode = product.sellerArticle.takeIf { it != product.article }.orEmpty()
        text.addView(TextView(this).apply {
            this.text = listOf(
                product.name,
                listOf(product.size, product.color).filter { it.isNotBlank() }.joinToString(" · "),
                product.article,
                sellerCode
            ).filter { it.isNotBlank() }.joinToString("\n")
            textSize = 16f
            setTextColor(getColor(R.color.tds_text))
        })
        text.addView(TextView(this).apply {
            // Stock is always attributed to the chosen client; a product whose catalog belongs to
            // another client id gets that id appended.
            this.text = "Остатки: ${chosen.name}" + if (product.catalogClientId != chosen.id) {
                " · связанный каталог #${product.catalogClientId}"
            } else {
                ""
            }
            textSize = 12f
            setTextColor(getColor(R.color.tds_muted))
        })
        row.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        results.addView(row)
        // The image is loaded after the row is added, using the owner's base URL and token.
        ProductImages.load(this, image, product.imageUrl, owner.destination, owner.token)
        // Without an open action, as on the places screen, no places button is added.
        open?.let { addButton(getString(R.string.lookup_view_places), it) }
    }

    /**
     * Padding values here are raw pixels, not scaled by density.
     */
    private fun addText(value: String) {
        results.addView(TextView(this).apply {
            text = value
            textSize = 16f
            setTextColor(getColor(R.color.tds_text))
            setPadding(0, 12, 0, 12)
        })
    }

    /**
     * Buttons are added to the same results list, so they are cleared with the rows by
     * removeAllViews.
     */
    private fun addButton(label: String, click: () -> Unit) {
        results.addView(Button(this).apply {
            text = label
            isAllCaps = false
            setOnClickListener { click() }
        })
    }
}
