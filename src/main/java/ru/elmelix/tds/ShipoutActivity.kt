/*
 * Lists a tenant's open supplies, lets the user mark some by tapping cards, using the pick-all box
 * or scanning a number, and closes the marked ones as one batch. reload fetches the open supplies
 * and the closed-but-not-handed-over supplies on a worker thread, then on the main thread replaces
 * the state and calls render, which redraws the cards and the close button from supplies,
 * selected, handover and inFlight. A close goes from confirmClose to closeBatch, which stores an
 * operation id before sending; an accepted or unknown result hands over to recoverPending, which
 * polls that id. The inFlight flag lets only one close or poll run at a time, and onResume picks
 * up a stored id left by an earlier run. Marking a handover is a separate confirmed call that then
 * reloads the list.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.UUID
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.ShipoutBoard
import ru.elmelix.tds.core.ShipoutClient
import ru.elmelix.tds.core.ShipoutCloseRow
import ru.elmelix.tds.core.ShipoutOperation
import ru.elmelix.tds.core.ShipoutSupply
import ru.elmelix.tds.core.TenantAddress

/**
 * Mutable fields are read and written only on the main thread; each worker thread returns its
 * result through runOnUiThread and first checks isDestroyed.
 */
class ShipoutActivity : TdsActivity() {
    private lateinit var session: Session
    /**
     * Holds the id of a close whose outcome is not yet known; the code treats any non-empty id as
     * an unfinished close that must be polled, not sent again.
     */
    private lateinit var pending: PrefsShipoutOperation
    private lateinit var scan: EditText
    lateinit var result: TextView
    private lateinit var pickAll: CheckBox
    private lateinit var closeButton: Button
    private lateinit var closeWhy: TextView
    private lateinit var resultTitle: TextView
    private lateinit var detector: ScanBurstDetector

    /**
     * Built on first use; Kotlin's default lazy is synchronized, so worker threads that reach it
     * at the same time share one instance.
     */
    val client by lazy { ShipoutClient(HttpUrlClient(), AndroidJson()) }

    /**
     * Parsed again on each access; null when there is no base URL or it does not parse, and the
     * calls below then stop with a login message.
     */
    private val tenant: TenantAddress?
        get() = session.baseUrl?.let { TenantAddress.parse(it) }

    // The open supplies from the last load; the phone only buffers a selection and an operation id.
    private var supplies: List<ShipoutSupply> = emptyList()
    /**
     * Filled from handoverPending on each reload and shown as its own block by render.
     */
    private var handover: List<ShipoutSupply> = emptyList()
    /**
     * Ids only, in insertion order; reload trims them to supplies that still exist and can close,
     * and confirmClose checks them again.
     */
    private val selected = linkedSetOf<Int>()
    /**
     * True while a close request or a poll loop runs; it blocks a second close or poll and keeps
     * the close button disabled in render.
     */
    private var inFlight = false
    /**
     * Raised while render sets the checkbox in code, so the listener does not take that as a user
     * tap that would fill or clear the selection and call render again.
     */
    private var syncingPickAll = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shipout)
        session = Session(this)
        pending = PrefsShipoutOperation(this)
        scan = findViewById(R.id.buffer)
        result = findViewById(R.id.result)
        pickAll = findViewById(R.id.shipout_pick_all)
        closeButton = findViewById(R.id.shipout_close)
        closeWhy = findViewById(R.id.shipout_close_why)
        resultTitle = findViewById(R.id.shipout_result_title)

        findViewById<TextView>(R.id.shipout_subtitle).text = "Одна машина забирает поставки всех клиентов"
        findViewById<TextView>(R.id.shipout_intro).text =
            "Отметьте поставки, которые уезжают сейчас, и закройте их одной кнопкой. Закрытие необратимо: поставка уходит на площадку."
        findViewById<TextView>(R.id.shipout_warning).text =
            "Поставки через пункт выдачи закрывайте со станции: наклейки грузомест печатаются только там."
        findViewById<TextView>(R.id.shipout_count_sub).text = ""
        findViewById<TextView>(R.id.shipout_handover_title).text = "Передача не отмечена"
        findViewById<TextView>(R.id.shipout_handover_why).text =
            "Эти поставки закрыты сегодня, но груз по ним ещё не отмечен переданным. Закрытие поставки — это документы; отметка «передано» подтверждает, что товар забрали."
        scan.hint = "Номер поставки (#57 или WB-GI-…)"

        result.text = "Печати на ТСД нет: QR-коды поставок и наклейки грузомест печатаются со станции отгрузки."

        // Group one scan burst into one lookup, on the main thread because it touches the views.
        detector = ScanBurstDetector(HandlerScheduler()) { text -> runOnUiThread { onScan(text) } }
        scan.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit, typed or scanned, goes to the detector; a null Editable is passed as
                // an empty string.
                detector.onInput(s?.toString().orEmpty())
            }
        })
        findViewById<Button>(R.id.accept).setOnClickListener {
            // The button takes the field's text directly and does not wait for the detector.
            val raw = scan.scannedCode()
            if (raw.isEmpty()) result.text = "Введите номер поставки" else onScan(raw)
        }
        findViewById<Button>(R.id.shipout_refresh).setOnClickListener { reload() }

        pickAll.setOnCheckedChangeListener { _, checked ->
            if (syncingPickAll) return@setOnCheckedChangeListener
            // Checking adds only selectable supplies; unchecking clears the whole selection,
            // including ids marked one by one.
            if (checked) supplies.filter { ShipoutBoard.selectable(it) }.forEach { selected.add(it.id) }
            else selected.clear()
            render()
        }
        closeButton.setOnClickListener { confirmClose() }

        // Keep the screen on.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The first render shows the empty screen while the first load is still running.
        render()
        reload()
    }

    override fun onResume() {
        super.onResume()
        // Without a login, open the login screen and finish; the return skips recovery, which
        // would need the session anyway.
        if (!session.isLoggedIn) { startActivity(Intent(this, LoginActivity::class.java)); finish(); return }
        // A close may have been accepted but not yet seen through. Resume polling it rather than
        // closing twice.
        if (pending.operationId().isNotEmpty()) recoverPending()
    }

    /**
     * Both requests run one after the other on one worker thread; runCatching turns any exception
     * into null, so a failure of either never crashes the thread.
     */
    fun reload() {
        val tenant = this.tenant ?: run { result.text = "Нужен вход в кабинет"; return }
        val token = session.accessToken ?: run { result.text = "Нужен вход в кабинет"; return }
        result.text = "Загружаем открытые поставки…"
        Thread {
            val page = runCatching { client.listAll(tenant, token) }.getOrNull()
            val held = runCatching { client.handoverPending(tenant, token) }.getOrNull()
            runOnUiThread {
                // The activity may have been destroyed while the requests ran; its views are then
                // left alone.
                if (isDestroyed) return@runOnUiThread
                if (page == null || !page.ok) {
                    ScanFeedback.show(this, result, page?.error?.takeIf { it.isNotBlank() } ?: "Не удалось загрузить список")
                    supplies = emptyList()
                } else {
                    supplies = page.supplies
                    // Drop selections that no longer exist or can no longer close.
                    val keep = supplies.filter { ShipoutBoard.selectable(it) }.map { it.id }.toSet()
                    // Example: selected {3, 5, 8}, and the new list has 3 and 5 selectable while 8
                    // is gone or blocked, so selected becomes {3, 5}.
                    selected.retainAll(keep)
                    result.text = if (supplies.isEmpty()) "Открытых поставок нет" else ""
                }
                // A truncated list says so.
                if (page != null && page.ok && page.truncated) {
                    // This replaces the empty-or-blank message set just above.
                    result.text = ShipoutBoard.truncatedNote(page.supplies.size, page.total)
                }
                // Closed but not yet handed over; a failed load just leaves this section empty.
                handover = held?.supplies ?: emptyList()
                render()
            }
        }.start()
    }

    /**
     * Called from a card's checkbox; render redraws the cards and the button count, then
     * ScanFeedback.focus is called.
     */
    private fun toggle(supply: ShipoutSupply, checked: Boolean) {
        if (checked) selected.add(supply.id) else selected.remove(supply.id)
        render()
        ScanFeedback.focus(this)
    }

    private fun confirmClose() {
        // Filtering the current list rather than using selected alone means ids that are no longer
        // loaded or selectable are never sent.
        val closable = supplies.filter { it.id in selected && ShipoutBoard.selectable(it) }
        if (closable.isEmpty()) {
            ScanFeedback.show(this, result, "Отметьте хотя бы одну поставку")
            return
        }
        // Closing is irreversible, so it is confirmed first.
        AlertDialog.Builder(this)
            .setTitle("Закрыть отмеченные поставки?")
            .setMessage(ShipoutBoard.confirmText(supplies, closable.map { it.id }.toSet()))
            .setPositiveButton("Да, закрыть") { _, _ ->
                closeBatch(closable.map { it.id })
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun closeBatch(ids: List<Int>) {
        val tenant = this.tenant ?: run { result.text = "Нужен вход в кабинет"; return }
        val token = session.accessToken ?: run { result.text = "Нужен вход в кабинет"; return }
        // A second tap while a close or poll is running is ignored with no message.
        if (inFlight) return
        // An unfinished operation is followed up rather than replaced by a new one.
        if (pending.operationId().isNotEmpty()) { recoverPending(); return }
        inFlight = true

        // One operation id per confirmed batch, persisted before the send so a lost response can
        // be resumed on the next open.
        val operationId = UUID.randomUUID().toString()
        // render right after this sees inFlight already true and disables the close button.
        pending.remember(operationId)
        render()
        result.text = "Закрытие ещё идёт на сервере — это не мешает работать: итог появится здесь сам."

        Thread {
            // Any exception, such as a dropped connection, gives null and is handled like an
            // unknown outcome.
            val outcome = runCatching { client.closeBatch(tenant, token, ids, operationId) }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // Reset before recoverPending is called below, which would otherwise return at
                // once because inFlight was still set.
                inFlight = false
                // The stored id is kept on both paths here, so polling can learn whether the batch
                // closed.
                if (outcome == null || outcome.unknownOutcome) {
                    // The outcome is unknown: hold the operation id and resume rather than resubmit.
                    val message = outcome?.message.orEmpty()
                    if (message.isNotBlank()) {
                        ScanFeedback.show(this, result, message)
                    } else {
                        ScanFeedback.show(this, result,
                            "Ответ потерян; сверяем итог на сервере, чтобы не назвать закрытое открытым.")
                    }
                    recoverPending()
                    return@runOnUiThread
                }
                if (!outcome.ok) {
                    // The close was refused: drop the operation id.
                    pending.forget()
                    ScanFeedback.show(this, result, outcome.message)
                    render()
                    return@runOnUiThread
                }
                if (outcome.accepted) {
                    // The server's id replaces the local one, and polling then uses that id.
                    pending.remember(outcome.operationId)
                    recoverPending()
                    return@runOnUiThread
                }
                // Finished at once: the per-supply rows decide the result.
                pending.forget()
                // A batch that finished at once returns one row per supply; the list is reloaded
                // because closed supplies leave it.
                showRows(outcome.rows)
                selected.clear()
                reload()
            }
        }.start()
    }

    /**
     * Polls the stored operation up to RECOVERY_ATTEMPTS times, RECOVERY_POLL_MS apart. It ends in
     * one of three ways: finished, which clears the id and shows the result; still running, which
     * keeps the id for the next resume; or no status at all, which drops the id.
     */
    private fun recoverPending() {
        val tenant = this.tenant ?: return
        val token = session.accessToken ?: return
        val operationId = pending.operationId()
        if (operationId.isEmpty() || inFlight) return
        inFlight = true

        Thread {
            var finished: ShipoutOperation? = null
            var attempts = 0
            var transient = false
            var seen = false
            while (attempts < RECOVERY_ATTEMPTS) {
                attempts++
                val status = runCatching { client.operation(tenant, token, operationId) }.getOrNull()
                when {
                    // Terminal once the operation itself says it has completed.
                    status != null && status.completed -> {
                        finished = status
                        break
                    }
                    // A first null is retried; a null on attempt two or later stops the loop.
                    // Example: attempt 1 running, attempt 2 null, so seen is true and the result
                    // is still running. Attempt 1 null and attempt 2 null gives attempts 2 with
                    // seen false, which counts as no status.
                    status == null -> if (attempts >= 2) break   // the server went away
                    else -> seen = true   // still running: that is data, not failure
                }
                Thread.sleep(RECOVERY_POLL_MS)
            }
            // A loop that reached the limit, or that saw the operation running before a poll
            // failed, counts as still running. A null status that breaks on the last attempt also
            // lands here, since attempts has then reached the limit.
            if (finished == null && (attempts >= RECOVERY_ATTEMPTS || seen)) transient = true

            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                inFlight = false
                val done = finished
                // Only a completed status counts as finished; the list is reloaded because closed
                // supplies leave it.
                if (done != null) {
                    pending.forget()
                    selected.clear()
                    showOperation(done)
                    reload()
                } else if (transient) {
                    // Still running after the bounded wait: keep the operation id for the next resume.
                    ScanFeedback.show(this, result,
                        "Закрытие ещё идёт на сервере — это не мешает работать: итог появится здесь сам.")
                } else {
                    // No status came back: drop the operation id.
                    pending.forget()
                    ScanFeedback.show(this, result, "Ни одна поставка не закрыта")
                }
                render()
            }
        }.start()
    }

    /**
     * Builds the result card from a polled operation: the title comes from the whole operation,
     * the body from its per-supply results plus fixed notes, with blank parts dropped and the rest
     * joined by newlines.
     */
    private fun showOperation(operation: ShipoutOperation) {
        val title = ShipoutBoard.operationResult(operation)
        val body = listOf(
            ShipoutBoard.resultBody(operation.results),
            "Закрытое уехало на площадку необратимо. Незакрытое осталось открытым — его можно закрыть после того, как причину поправят.",
            "Печати на ТСД нет: QR-коды поставок и наклейки грузомест печатаются со станции отгрузки.",
        ).filter { it.isNotBlank() }.joinToString("\n")
        ShipoutCards.bindResult(this, resultTitle, true, title, body, operation.failed > 0)
        result.text = body

        // Only a run with no failures passes the trailing true to ScanFeedback.show.
        if (operation.failed > 0) ScanFeedback.show(this, result, title)
        else ScanFeedback.show(this, result, title, true)
    }

    private fun showRows(rows: List<ShipoutCloseRow>) {
        val closed = rows.count { it.closed }
        // Example: 5 rows with 3 closed gives resultTitle(5, 3, 2) and a card flagged as failed,
        // since 3 < 5.
        val title = ShipoutBoard.resultTitle(rows.size, closed, rows.size - closed)
        val body = listOf(
            ShipoutBoard.resultBody(rows),
            "Печати на ТСД нет: QR-коды поставок и наклейки грузомест печатаются со станции отгрузки.",
        ).filter { it.isNotBlank() }.joinToString("\n")
        ShipoutCards.bindResult(this, resultTitle, true, title, body, closed < rows.size)
        result.text = body

        if (closed < rows.size) ScanFeedback.show(this, result, title)
        else ScanFeedback.show(this, result, title, true)
    }

    /** A scanned QR or typed number selects a supply; it never closes one. */
    private fun onScan(raw: String) {
        // Matches only against the loaded list, so a supply not yet loaded reports as not found
        // until the next reload.
        val supply = ShipoutBoard.matchSupply(supplies, raw)
        if (supply == null) {
            ScanFeedback.show(this, result, "Поставки с таким номером в списке нет")
            return
        }
        // The field and detector are cleared only on a match, so an unmatched code stays in the
        // field to be corrected.
        scan.setText("")
        detector.reset()
        // A supply that cannot close is not selected; its block reason is shown instead.
        if (ShipoutBoard.selectable(supply)) {
            selected.add(supply.id)
            render()
            ScanFeedback.show(this, result, "Отмечена ${ShipoutBoard.title(supply)}", true)
        } else {
            ScanFeedback.show(this, result, "${ShipoutBoard.title(supply)}: ${ShipoutBoard.blockReason(supply)}")
        }
        ScanFeedback.focus(this)
    }

    /**
     * Tenant and token are read when the dialog opens and used by the request after confirmation.
     */
    private fun handover(supply: ShipoutSupply) {
        val tenant = this.tenant ?: run { result.text = "Нужен вход в кабинет"; return }
        val token = session.accessToken ?: run { result.text = "Нужен вход в кабинет"; return }
        // Irreversible: once the timestamp and author are written they are not taken back, so it
        // is confirmed first.
        AlertDialog.Builder(this)
            .setTitle("Передача не отмечена")
            .setMessage(
                "${ShipoutBoard.title(supply)} · ${ShipoutBoard.subtitle(supply)}\n\n" +
                    "Отметить передачу груза? Время и автор запишутся один раз, отменить отметку нельзя.",
            )
            .setPositiveButton("Отметить передачу") { _, _ ->
                Thread {
                    val outcome = runCatching { client.handover(tenant, token, supply.id) }.getOrNull()
                    runOnUiThread {
                        if (isDestroyed) return@runOnUiThread
                        if (outcome == null || !outcome.ok) {
                            ScanFeedback.show(this, result, outcome?.message?.takeIf { it.isNotBlank() } ?: "Не удалось отметить передачу")
                        } else {
                            ScanFeedback.show(this, result, ShipoutBoard.handoverMessage(supply), true)
                            // Reload refreshes both lists, so the handover block shows what the
                            // server now returns.
                            reload()
                        }
                    }
                }.start()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Rebuilds every card from scratch on each call, so every change to supplies, selection,
     * handover or inFlight is followed by a render.
     */
    private fun render() {
        val list = findViewById<LinearLayout>(R.id.shipout_list)
        list.removeAllViews()
        supplies.forEach { supply ->
            list.addView(ShipoutCards.supplyCard(this, supply, supply.id in selected) { checked -> toggle(supply, checked) })
        }

        findViewById<View>(R.id.shipout_empty).visibility = if (supplies.isEmpty()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.shipout_count_sub).text = ShipoutBoard.readinessLine(supplies)

        syncingPickAll = true
        pickAll.isChecked = ShipoutBoard.allClosablePicked(supplies, selected)
        syncingPickAll = false

        findViewById<View>(R.id.shipout_handover_block).visibility = if (handover.isEmpty()) View.GONE else View.VISIBLE
        ShipoutCards.bindHandover(this, findViewById(R.id.shipout_handover), handover) { supply -> handover(supply) }

        // An empty gate means the current selection may close; a non-empty one is passed on as the
        // reason text, and the button is enabled only when the gate is empty and nothing is in
        // flight.
        val gate = ShipoutBoard.closeWhy(supplies, selected)
        ShipoutCards.bindCloseButton(
            this, closeButton, closeWhy, selected.size,
            gate.isEmpty() && !inFlight,
            gate,
        )
    }

    companion object {
        // Bounded: a phone that cannot learn the outcome is not left polling forever, but the
        // operation id survives the wait, so it is resumed rather than retried as a new close.
        private const val RECOVERY_ATTEMPTS = 20
        private const val RECOVERY_POLL_MS = 3_000L
    }
}
