/*
 * Tests receiving end to end: the list of sessions and clients, a session screen that takes a box
 * or pallet with a cell and counts scanned products, the hand-off of buffer boxes to putaway, and
 * the finish with its discrepancies. Each test reads the tenant data standIn keeps for CABINET to
 * check what the server recorded, and sets the tenant's receivingRepliesLost, receivingUnreachable
 * and receivingRepliesHeld flags to lose a reply, cut the connection or hold a reply. The After
 * hook turns those flags off and returns delivery 501 to receiving. Helpers walk view trees for
 * text and buttons, and confirm accepts the latest dialog and idles the main looper.
 */
package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.elmelix.tds.core.PutawayBoard

class ReceivingTest : AppTest() {

    /**
     * JUnit runs this after every test, passing or failing, so a test that stops halfway still
     * turns the three flags off.
     */
    @After
    fun reconnect() {
        standIn.tenant(CABINET)!!.addProperty("receivingRepliesLost", false)
        standIn.tenant(CABINET)!!.addProperty("receivingUnreachable", false)
        standIn.tenant(CABINET)!!.addProperty("receivingRepliesHeld", false)
        // a finished receiving leaves delivery 501 to putaway; the next test receives it again
        standIn.tenant(CABINET)!!.getAsJsonArray("deals").map { it.asJsonObject }.single { it.get("id").asInt == 501 }
            .apply { addProperty("status", "receiving"); remove("receivingFinishedAt"); remove("placementFinishedAt") }
    }

    /**
     * single requires exactly one deal with the id.
     */
    private fun deal(id: Int) = standIn.tenant(CABINET)!!.getAsJsonArray("deals").map { it.asJsonObject }.single { it.get("id").asInt == id }

    /** Home → Приёмка: the receiving list, loaded. */
    private fun openList(home: HomeActivity = signIn()): ReceivingActivity {
        click(home, R.id.receiving)
        val list = next(home) as ReceivingActivity
        // Waits for at least one client row, so rows are searched only once the list's data has
        // loaded.
        waitFor("clients of the list") { list.findViewById<LinearLayout>(R.id.clients).childCount > 0 }
        return list
    }

    /** The row of [list] whose text holds [text]. */
    private fun row(list: LinearLayout, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).contains(text) }
            ?: error("no row with \"$text\" in ${(0 until list.childCount).map { texts(list.getChildAt(it)) }}")

    /**
     * Joins the text of every TextView in the subtree, depth-first, with single spaces; other
     * views give empty strings. A row with STR-0003, "1 шт · Закрыт" and a Досканировать button
     * yields "STR-0003 1 шт · Закрыт Досканировать".
     */
    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) }
        else -> ""
    }

    /** A new receiving for [client] from the list, with its first restore done. */
    private fun startSession(client: String, home: HomeActivity = signIn()): ReceivingSessionActivity {
        val list = openList(home)
        row(list.findViewById(R.id.clients), client).performClick()
        // The session screen starts only after the click's work has run, so the test waits until
        // Robolectric records the started intent before next takes it.
        waitFor("session screen") { shadowOf(list).peekNextStartedActivity() != null }
        val screen = next(list) as ReceivingSessionActivity
        // the labels leave "по последней сверке" once the session is read from the server
        waitForText(screen, "ШТ ПРИНЯТО")
        return screen
    }

    /** Scanner input: the code typed into the scan field and accepted. */
    private fun scan(screen: Activity, code: String) {
        type(screen, R.id.buffer, code)
        click(screen, R.id.accept)
    }

    /**
     * The text of the view with this id; the cast fails for a view that is not a TextView.
     */
    private fun text(screen: Activity, id: Int): String = screen.findViewById<TextView>(id).text.toString()

    /** Takes pallet [pallet] into [cell] and waits until product scans may follow. */
    private fun palletIn(screen: ReceivingSessionActivity, cell: String, pallet: String) {
        // The cell field must hold the cell before the pallet is scanned, since the pallet scan
        // takes both.
        type(screen, R.id.cell, cell)
        scan(screen, pallet)
        // "Сканер готов" in scanState marks that product scans are accepted; until then the result
        // line is put in the wait's label.
        waitFor("pallet $pallet: ${text(screen, R.id.result)}") { text(screen, R.id.scanState).startsWith("Сканер готов") }
    }

    /**
     * single requires exactly one session with the id in the tenant data.
     */
    private fun session(id: String) = standIn.tenant(CABINET)!!.getAsJsonArray("receivingSessions")
        .map { it.asJsonObject }.single { it.get("id").asString == id }

    /**
     * The session id the screen was opened with; !! fails the test if the intent has none.
     */
    private fun sessionId(screen: Activity) = screen.intent.getStringExtra(ReceivingSessionActivity.EXTRA_SESSION_ID)!!

    @Test
    fun listShowsActiveSessionsAndClientsStartsAndOpens() {
        val list = openList()
        val sessions = list.findViewById<LinearLayout>(R.id.sessions)
        // The active row for delivery 503 shows its state and the 4 units already accepted.
        assertTrue(texts(row(sessions, "ООО «Север Трейд» · Поставка №503")).contains("Приёмка · 4 принято"))

        // Tapping a client starts a new session, saved on the server for that client.
        row(list.findViewById(R.id.clients), "ИП Петров").performClick()
        waitFor("session screen") { shadowOf(list).peekNextStartedActivity() != null }
        val screen = next(list) as ReceivingSessionActivity
        val started = screen.intent.getStringExtra(ReceivingSessionActivity.EXTRA_SESSION_ID)!!
        assertEquals("ИП Петров", screen.findViewById<TextView>(R.id.title).text.toString())
        val saved = standIn.tenant(CABINET)!!.getAsJsonArray("receivingSessions").map { it.asJsonObject }
            .single { it.get("id").asString == started }
        // The new session is stored for client id 1, the client tapped above.
        assertEquals(1, saved.get("clientId").asInt)

        // Tapping an active row resumes that session instead of creating one.
        row(sessions, "Поставка №503").performClick()
        val resumed = next(list) as ReceivingSessionActivity
        assertEquals("RS-0001", resumed.intent.getStringExtra(ReceivingSessionActivity.EXTRA_SESSION_ID))
        // The resumed session shows the pallet it already holds.
        waitForText(resumed, "STR-0900")
        // finished, it leaves its stored delivery as it was
        click(resumed, R.id.finish)
        confirm()
        waitForText(resumed, "Приёмка завершена!")
        assertEquals("stored", deal(503).get("status").asString)
        assertFalse(deal(503).has("receivingFinishedAt"))
    }

    @Test
    fun sessionTakesPalletAndCellThenCountsScannedProducts() {
        val screen = startSession("ИП Петров")
        palletIn(screen, "CELL-A-01-01", "STR-0001")
        assertEquals("STR-0001", text(screen, R.id.receiving_pallet_bc))
        // The steps card hides once a pallet and cell are taken.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.receiving_steps_card).visibility)

        // With no quantity chosen, a scan counts 1.
        scan(screen, "4601234567893")
        waitForText(screen, "Принято 1 шт")
        // qtyFive sets the quantity of the next scan to 5.
        click(screen, R.id.qtyFive)
        scan(screen, "4601234567893")
        waitForText(screen, "Принято 5 шт")
        click(screen, R.id.qtyTen)
        scan(screen, "4601234567909")
        waitForText(screen, "Принято 10 шт")
        // A typed quantity of 3, and the article TS-BLK-L is accepted like a barcode.
        type(screen, R.id.qty, "3")
        scan(screen, "TS-BLK-L")
        waitForText(screen, "Принято 3 шт")
        // 1 + 5 + 10 + 3 = 19 over 2 products: 4601234567893 twice, and 4601234567909 and
        // TS-BLK-L, which count as one product.
        waitFor("session total") { text(screen, R.id.receiving_counter_total) == "19" }
        assertEquals("2", text(screen, R.id.receiving_counter_unique))
        // the last-scan card: the product by article, 13 of the 8 expected
        assertEquals("Футболка чёрная", text(screen, R.id.receiving_last_name))
        assertEquals("8", text(screen, R.id.receiving_last_expected))
        // 10 + 3 = 13 accepted of the black T-shirt, against 8 expected.
        assertEquals("13", text(screen, R.id.receiving_last_accepted))
        // One feed entry per accepted scan: 4.
        assertEquals(4, screen.findViewById<LinearLayout>(R.id.receiving_feed).childCount)
        val pallet = session(sessionId(screen)).getAsJsonArray("pallets").single().asJsonObject
        // The server's only pallet sums to the same 19.
        assertEquals(19, pallet.getAsJsonArray("items").sumOf { it.asJsonObject.get("quantity").asInt })

        scan(screen, "4600000000000")
        waitForText(screen, "Товар не найден у клиента: 4600000000000")
        // A refused code adds nothing to the total.
        assertEquals("19", text(screen, R.id.receiving_counter_total))
        // the refusal stays for review until acknowledged
        waitForText(screen, "к сверке: 1")
        // The flush button brings up the unacknowledged refusal, naming its code.
        click(screen, R.id.flush)
        val notice = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(notice).message.toString().contains("Код 4600000000000"))
        confirm()
        waitForText(screen, "к сверке: 0")
    }

    @Test
    fun bufferDeliveryTakesABoxWithoutACell() {
        // delivery 501 is received into the buffer: a box needs no cell
        val screen = startSession("ИП Петров")
        scan(screen, "STR-100008")
        waitFor("box: ${text(screen, R.id.result)}") { text(screen, R.id.scanState).startsWith("Сканер готов") }
        // A dash stands for no location.
        assertEquals("—", text(screen, R.id.receiving_pallet_loc))
        scan(screen, "4601234567893")
        waitForText(screen, "Принято 1 шт")
        val box = pallets(screen).single()
        // On the server the box has a null locationId and one item, product 101 with quantity 1.
        assertTrue(box.get("locationId").isJsonNull)
        assertEquals(listOf(101 to 1), items(box))
        // closed, the box waits in the buffer: «Размещение» lists it and places it
        click(screen, R.id.closePallet)
        confirm()
        waitForText(screen, "Паллет закрыт")
        // a box taken into the buffer and then into a cell no longer waits in the buffer
        scan(screen, "STR-100009")
        waitFor("box: ${text(screen, R.id.result)}") { text(screen, R.id.scanState).startsWith("Сканер готов") }
        // The same box is taken again, now with cell C-01-02.
        palletIn(screen, "CELL-C-01-02", "STR-100009")
        // another client's box received straight into C-01-01, with no delivery, holds that cell
        palletIn(startSession("ООО «Ромашка»", launch(HomeActivity::class.java)), "CELL-C-01-01", "STR-0010")
        click(screen, R.id.finish)
        confirm()
        waitForText(screen, "Приёмка завершена!")
        val home = launch(HomeActivity::class.java)
        click(home, R.id.putaway)
        val putaway = next(home)
        waitForText(putaway, "STR-100008")
        assertFalse(screenText(putaway).contains("STR-100009"))
        // PutawayBoard.PILL_BUFFER's text is absent from the putaway screen.
        assertFalse(screenText(putaway).contains(PutawayBoard.PILL_BUFFER))
        scan(putaway, "STR-100008")
        waitForText(putaway, "Короб отсканирован")
        scan(putaway, "CELL-C-01-01")
        // C-01-01 now holds STR-0010 of another client, so the mix check refuses the box.
        waitFor("mix refusal: ${text(putaway, R.id.result)}") { text(putaway, R.id.result).startsWith("В ячейке уже стоит товар другого клиента") }
        scan(putaway, "CELL-C-01-02")
        waitForText(putaway, "✓ STR-100008 → C-01-02")
        // the delivery's closed v2 box, with no place, went to the buffer at the finish and is waited for
        assertEquals("placing", deal(501).get("status").asString)
        // the cell stays pinned: the next box goes there too
        scan(putaway, "STR-200001")
        // No cell is scanned for this box: it goes to the pinned C-01-02.
        waitForText(putaway, "✓ STR-200001 → C-01-02")
        // the finished delivery's last box placed, the delivery is stored; its box in a cell stays its own
        assertEquals("stored", deal(501).get("status").asString)
        assertEquals("stored", deal(501).getAsJsonArray("receivingPallets").map { it.asJsonObject }
            .single { it.get("barcode").asString == "STR-100009" }.get("status").asString)
    }

    @Test
    fun offlineScansAreKeptAndSentInOrderOncePerOperation() {
        val screen = startSession("ИП Петров")
        palletIn(screen, "CELL-A-01-02", "STR-0002")
        val tenant = standIn.tenant(CABINET)!!
        // the first scan reaches the server, but its reply is lost on the way back
        tenant.addProperty("receivingRepliesLost", true)
        // qtyFive makes this scan 5 units of product 101.
        click(screen, R.id.qtyFive)
        scan(screen, "4601234567893")
        // The lost reply leaves the scan saved under its first operation ID, to be sent again with
        // the same one.
        waitForText(screen, "Нет подтверждения · скан сохранён с прежним ID")
        tenant.addProperty("receivingRepliesLost", false)
        // then the server can't be reached at all
        tenant.addProperty("receivingUnreachable", true)
        click(screen, R.id.qtyOne)
        scan(screen, "4601234567909")
        // Two scans are saved: the one with the lost reply and the one that could not be sent.
        waitForText(screen, "сохранено: 2 · этой сессии: 2")
        assertTrue(text(screen, R.id.flush).contains("· 2 ·"))
        assertEquals("Сканы сохранены · повторная отправка после паузы", text(screen, R.id.scanState))
        // Finish is disabled while saved scans wait to be sent.
        assertFalse(screen.findViewById<Button>(R.id.finish).isEnabled)
        val pallet = session(sessionId(screen)).getAsJsonArray("pallets").single().asJsonObject
        // The server already applied the first scan, 101 × 5, though the device got no reply; the
        // second never arrived.
        assertEquals(listOf(101 to 5), items(pallet))

        tenant.addProperty("receivingUnreachable", false)
        click(screen, R.id.flush)
        // Flushing empties the saved queue once both scans are confirmed.
        waitForText(screen, "сохранено: 0 · этой сессии: 0")
        // 5 + 1 = 6: the lost-reply scan is not counted twice.
        waitFor("session total") { text(screen, R.id.receiving_counter_total) == "6" }
        // the lost reply was answered again for the same operation: applied once, then the next in order
        assertEquals(listOf(101 to 5, 102 to 1), items(pallet))
        // The confirmed total on this page matches the 6.
        assertTrue(text(screen, R.id.queue).startsWith("Подтверждено на этой странице: 6 шт"))
    }

    @Test
    fun sendCutOffByProcessDeathIsSettledByStatusReadNotSentAgain() {
        val list = openList()
        row(list.findViewById(R.id.clients), "ИП Петров").performClick()
        waitFor("session screen") { shadowOf(list).peekNextStartedActivity() != null }
        // The intent is kept to reopen the same session in a fresh activity later.
        val intent = shadowOf(list).nextStartedActivity
        // buildActivity gives the test control over the lifecycle, so the screen can be destroyed
        // mid-request.
        val first = Robolectric.buildActivity(ReceivingSessionActivity::class.java, intent).setup()
        waitForText(first.get(), "ШТ ПРИНЯТО")
        palletIn(first.get(), "CELL-C-01-01", "STR-0007")
        // the server applies the scan, but its reply is held: the process dies mid-request
        val tenant = standIn.tenant(CABINET)!!
        tenant.addProperty("receivingRepliesHeld", true)
        click(first.get(), R.id.qtyFive)
        scan(first.get(), "4601234567893")
        val pallet = { session(sessionId(first.get())).getAsJsonArray("pallets").single().asJsonObject }
        // The server applies the 5 while its reply is held.
        waitFor("scan applied") { items(pallet()) == listOf(101 to 5) }
        // The first screen is paused, stopped and destroyed with its request still unanswered.
        first.pause().stop().destroy()
        // a new process keeps no gate in memory (the queue lived with the screen): only what was written
        (ReceivingRetryGates::class.java.getDeclaredField("GATES").apply { isAccessible = true }
            .get(null) as HashMap<*, *>).clear()

        // The saved intent reopens the same session id in a new screen.
        val screen = launch(ReceivingSessionActivity::class.java, intent)
        // The new screen finds the written, unconfirmed scan and announces a reconciliation
        // without a second write.
        waitForText(screen, "нужна сверка исходного результата без повторной записи")
        // the status read comes after the send's backoff, by the device's clock and the looper's
        waitFor("status read") {
            // Each poll idles 500 ms of main-looper time, so the backoff's delay can pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            screenText(screen).contains("Исходный скан подтверждён")
        }
        // 5, not 10: the status read confirmed the first send instead of repeating it.
        waitFor("session total") { text(screen, R.id.receiving_counter_total) == "5" }
        assertTrue(text(screen, R.id.queue).contains("сохранено: 0 · этой сессии: 0"))
        assertEquals(listOf(101 to 5), items(pallet()))
        val command = tenant.getAsJsonObject("receivingScanCommands").entrySet().map { it.value.asJsonObject }
            .single { it.getAsJsonObject("reply").get("sessionId").asString == sessionId(screen) }
        // received is 1: the server got the command once.
        assertEquals(1, command.get("received").asInt)
    }

    /**
     * (productId, quantity) pairs in the server's order, so lists can be compared whole.
     */
    private fun items(pallet: com.google.gson.JsonObject) =
        pallet.getAsJsonArray("items").map { it.asJsonObject.get("productId").asInt to it.asJsonObject.get("quantity").asInt }

    /** Confirms the screen's latest question. */
    private fun confirm() {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets work posted by the positive button run before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The server's pallets of this screen's session, in stored order.
     */
    private fun pallets(screen: Activity) = session(sessionId(screen)).getAsJsonArray("pallets").map { it.asJsonObject }

    @Test
    fun boxesDialogReopensAClosedBoxAfterChangeAndClose() {
        val screen = startSession("ООО «Ромашка»")
        palletIn(screen, "CELL-A-02-01", "STR-0003")
        scan(screen, "4601234567916")
        waitForText(screen, "Принято 1 шт")

        click(screen, R.id.closePallet)
        confirm()
        waitForText(screen, "Паллет закрыт")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.receiving_pallet_plate).visibility)
        // Closing sets the server's receivingState to closed.
        assertEquals("closed", pallets(screen).single().get("receivingState").asString)

        palletIn(screen, "CELL-A-02-01", "STR-0004")
        // Changing the pallet drops the current box, so the next product scan has no context and
        // is refused.
        click(screen, R.id.receiving_pallet_change)
        assertEquals("Сканируйте новый короб / паллету.", text(screen, R.id.result))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.receiving_pallet_plate).visibility)
        scan(screen, "4601234567916")
        assertTrue(text(screen, R.id.result).startsWith("Контекст скана не подтверждён"))

        click(screen, R.id.receiving_boxes_button)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The rows load after the dialog opens, so the wait holds until the new box appears.
        waitFor("boxes of the session") { texts(dialog.window!!.decorView).contains("STR-0004") }
        val rows = texts(dialog.window!!.decorView)
        assertTrue(rows, rows.contains("STR-0003 1 шт · Закрыт Досканировать"))
        assertTrue(rows, rows.contains("STR-0004 0 шт · Открыт"))
        buttons(dialog.window!!.decorView).single { it.text == "Досканировать" }.performClick()
        // Only the closed box offers Досканировать; pressing it reopens STR-0003 and closes the
        // dialog.
        waitForText(screen, "Короб STR-0003 снова открыт. Сканируйте товары.")
        assertTrue(!dialog.isShowing)
        waitFor("ready to scan") { text(screen, R.id.scanState).startsWith("Сканер готов") }
        scan(screen, "4609876543213")
        // Two scans sent in the session: one into STR-0003 before it closed and this one.
        waitForText(screen, "Принято 1 шт · отправлено сканов: 2")
        val reopened = pallets(screen).single { it.get("barcode").asString == "STR-0003" }
        assertEquals("open", reopened.get("receivingState").asString)
        // The reopened box keeps its first item and adds the new one: 201 × 1 and 202 × 1.
        assertEquals(listOf(201 to 1, 202 to 1), items(reopened))
    }

    /**
     * Every Button in the subtree, depth-first.
     */
    private fun buttons(v: View): List<Button> = when (v) {
        is Button -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun finishShowsDiscrepanciesAndClearsRecentWork() {
        // delivery 501 without its closed v2 box: no box of it is left without a place
        val boxes = deal(501).getAsJsonArray("receivingPallets")
        val v2Box = boxes.single { it.asJsonObject.get("barcode").asString == "STR-200001" }
        // JsonArray.remove and the add at the end of the test change the live tenant array, so the
        // box comes back appended at the end.
        boxes.remove(v2Box)
        val screen = startSession("ИП Петров")
        // While the receiving is open, RecentWork has an intent for the cabinet.
        assertTrue(RecentWork.intent(screen, "https://acme.cabinet.example") != null)
        palletIn(screen, "CELL-B-01-01", "STR-0005")
        click(screen, R.id.qtyTen)
        scan(screen, "4601234567893")
        waitForText(screen, "Принято 10 шт")

        click(screen, R.id.finish)
        confirm()
        waitForText(screen, "Приёмка завершена!")
        // Declared 20 = 12 white + 8 black; accepted 10.
        assertEquals("Заявлено 20 шт, принято 10 шт. Расхождения ниже.", text(screen, R.id.receiving_finish_note))
        val lines = texts(screen.findViewById(R.id.receiving_finish_discrepancies))
        // Shortage 2 = 12 declared − 10 accepted.
        assertTrue(lines, lines.contains("Футболка белая Недостача 2 4601234567893 · заявлено 12, принято 10"))
        assertTrue(lines, lines.contains("Футболка чёрная Не привезли 4601234567909 · заявлено 8, принято 0"))
        // The work area hides once the receiving is finished.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.receiving_work).visibility)
        // Finishing stores finishedAt on the server session.
        assertTrue(!session(sessionId(screen)).get("finishedAt").isJsonNull)
        // its only box stands in a cell: the delivery is placed as well
        assertEquals("stored", deal(501).get("status").asString)
        boxes.add(v2Box)
        // After the finish, RecentWork offers nothing for the cabinet.
        assertEquals(null, RecentWork.intent(screen, "https://acme.cabinet.example"))
        click(screen, R.id.receiving_finish_back)
        // The back button closes the screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun scansWithoutPalletCellOrValidQuantityAreRefused() {
        val screen = startSession("ООО «Север Трейд»")
        // A product scanned before any box is refused at once.
        scan(screen, "4609876543220")
        assertTrue(text(screen, R.id.result).startsWith("Контекст скана не подтверждён"))
        scan(screen, "STR-0006")
        // A box without a cell is refused on the device, with no wait for a reply.
        assertEquals("Сначала укажите ячейку", text(screen, R.id.result))

        type(screen, R.id.cell, "CELL-Z-99")
        scan(screen, "STR-0006")
        // An unknown cell is refused by the server, hence the wait.
        waitForText(screen, "Ячейка не найдена: CELL-Z-99")
        type(screen, R.id.cell, "CELL-A-01-01")
        scan(screen, "STR-0900")
        // STR-0900 already belongs to the resumed session RS-0001, so the label is refused and no
        // pallet is created.
        waitForText(screen, "Этикетка STR-0900 уже в другой приёмке")
        assertEquals(0, pallets(screen).size)

        palletIn(screen, "CELL-A-01-01", "STR-0006")
        // 0 is outside 1..9999, so the scan is refused on the device.
        type(screen, R.id.qty, "0")
        scan(screen, "4609876543220")
        assertEquals("Количество должно быть целым от 1 до 9999 · код сохранён в поле", text(screen, R.id.result))
        // The refused code stays in the scan field for another try.
        assertEquals("4609876543220", text(screen, R.id.buffer))
        assertTrue(text(screen, R.id.queue).contains("сохранено: 0"))
        // Nothing was queued or sent: the pallet's item list is still empty.
        assertEquals(0, pallets(screen).single().getAsJsonArray("items").size())
    }
}
