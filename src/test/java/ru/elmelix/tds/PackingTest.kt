/*
 * Drives PackingActivity through a packing shift and checks the screen's text together with the
 * packingSessions, packingOrders and printJobs JSON of standIn.tenant(CABINET). The screen's
 * sessionId links it to its server session, and that session's orderId links it to the order
 * taken. printMug scans the mug and picks the 58×40 label printer until the job is spooled.
 * packMug builds on it by confirming the print and scanning the order's externalId to pack it.
 * answer fills in and confirms the reason dialogs used for postponing, skipping a required mark,
 * closing without a label and reprinting.
 */
package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import ru.elmelix.tds.core.PackingBoard
import ru.elmelix.tds.core.TenantAddress

/** Home → Упаковка: shift, product and queue, marking, label printing, closing, postponing, takeover, history. */
class PackingTest : AppTest() {
    /**
     * Product barcodes: the shirt is answered with a marketplace mark offer, while the mug and the
     * spoons go straight to preparing a label.
     */
    private val mug = "4601234567916"
    private val shirt = "4601234567909"
    private val spoons = "4609876543213"

    private fun tenant() = standIn.tenant(CABINET)

    /** Opens the packing screen from home and waits for the shift to show [ready]. */
    private fun packing(home: HomeActivity = signIn(), ready: String = "Отсканируйте товар"): PackingActivity {
        click(home, R.id.packing)
        val screen = next(home) as PackingActivity
        // Waits until the server holds a session for this screen and the expected text shows; the
        // screen's text goes into the message, so a timeout shows where the shift stopped.
        waitFor("shift: ${screenText(screen)}") { serverSession(screen) != null && screenText(screen).contains(ready) }
        return screen
    }

    /**
     * Null when packingSessions does not exist yet or holds no session with this screen's id.
     */
    private fun serverSession(screen: PackingActivity): JsonObject? =
        tenant().getAsJsonArray("packingSessions")?.map { it.asJsonObject }
            ?.firstOrNull { it.get("sessionId").asString == screen.sessionId }

    /**
     * Throws when there is no session, the session has no orderId yet, or no order has that id.
     */
    private fun order(screen: PackingActivity): JsonObject =
        tenant().getAsJsonArray("packingOrders").map { it.asJsonObject }
            .first { it.get("id").asLong == serverSession(screen)!!.get("orderId").asLong }

    private fun scan(screen: Activity, code: String) {
        type(screen, R.id.buffer, code)
        click(screen, R.id.accept)
    }

    private fun visible(screen: Activity, id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE

    /** Taps the printer of the panel whose line starts with [name], opening the panel first. */
    private fun choosePrinter(screen: PackingActivity, name: String) {
        val panel = screen.findViewById<LinearLayout>(R.id.packing_printer_panel)
        fun button() = (0 until panel.childCount).map { panel.getChildAt(it) }
            .filterIsInstance<Button>().firstOrNull { it.text.toString().removePrefix("✓ ").startsWith(name) }
        // The panel is opened only when the printer's button is not already there.
        if (button() == null) click(screen, R.id.packing_details_open)
        waitFor("printer $name: ${screenText(screen)}") { button() != null }
        button()!!.performClick()
    }

    /** Answers the latest reason dialog. */
    private fun answer(reason: String?) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // With a null reason the dialog is confirmed as it is; otherwise the first EditText in its
        // view tree gets the reason.
        if (reason != null) {
            fun find(v: View): EditText? = v as? EditText
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(dialog.window!!.decorView)!!.setText(reason)
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** Scans a mug, prints its label on the 58×40 printer and waits for the job to be spooled. */
    private fun printMug(screen: PackingActivity) {
        scan(screen, mug)
        waitForText(screen, "Готовим этикетку")
        choosePrinter(screen, "Этикетки 58×40")
        // print_done becomes visible once the job is spooled, so printMug returns with the label
        // queued on the printer.
        waitFor("spooled: ${screenText(screen)}") { visible(screen, R.id.packing_print_done) }
    }

    private fun packMug(screen: PackingActivity) {
        printMug(screen)
        click(screen, R.id.packing_print_done)
        waitForText(screen, "Отсканируйте QR или штрихкод этикетки")
        // The order's externalId is accepted as the scan of its label, which closes the order.
        scan(screen, order(screen).get("externalId").asString)
        waitForText(screen, "Заказ упакован")
    }

    @Test
    fun opensShiftScansProductAndShowsItsQueue() {
        val screen = packing()
        assertEquals(STOREKEEPER.toLong(), serverSession(screen)!!.get("staffId").asLong)
        scan(screen, mug)
        waitForText(screen, "Готовим этикетку")
        waitForText(screen, "На этот товар")
        // The first argument is the failure message, so a failure prints the whole screen text.
        assertTrue(screenText(screen), screenText(screen).contains("требует решения: 1"))
        assertTrue(screenText(screen).contains("Кружка керамическая 350 мл"))
        // 201 is the mug's product id in the tenant's orders.
        assertEquals(201L, order(screen).get("productId").asLong)
    }

    @Test
    fun markIsSkippedThenAskedForAndScanned() {
        val home = signIn()
        val screen = packing(home)
        scan(screen, shirt)
        waitForText(screen, "Маркетплейс предлагает марку")
        // The offered mark is skipped without any reason asked, and the flow goes on to the label.
        click(screen, R.id.packing_mark_skip)
        waitForText(screen, "Марка пропущена — печатаем этикетку")
        click(screen, R.id.packing_mark_open)
        waitForText(screen, "Ожидается скан ЧЗ")
        scan(screen, "0104601234567909215ABCDEFG")
        waitForText(screen, "ЧЗ принят")
        // The counter shows 1 for the mark this screen captured.
        assertEquals("1", screen.findViewById<android.widget.TextView>(R.id.packing_counter_marks).text.toString())
        val marking = serverSession(screen)!!.getAsJsonObject("marking")
        assertEquals("0104601234567909215ABCDEFG", marking.get("code").asString)
        assertFalse(marking.get("gtinMismatch").asBoolean)
        // Opened again, the screen counts no mark it did not capture itself.
        screen.finish()
        // The reopened screen resumes the same order at the label stage, so it waits for that text
        // instead of the default one.
        val again = packing(home, "Готовим этикетку")
        assertEquals("0", again.findViewById<android.widget.TextView>(R.id.packing_counter_marks).text.toString())
    }

    @Test
    fun markOfAnotherProductIsTakenWithItsGtinMismatchShown() {
        val screen = packing()
        scan(screen, shirt)
        waitForText(screen, "Маркетплейс предлагает марку")
        // The mark carries the mug's barcode instead of the shirt's, so it belongs to another
        // product; it is still taken and flagged as a mismatch.
        scan(screen, "010${mug}21MUG0001")
        waitForText(screen, PackingBoard.MARK_GTIN_MISMATCH)
        assertTrue(serverSession(screen)!!.getAsJsonObject("marking").get("gtinMismatch").asBoolean)
    }

    @Test
    fun scanWhileTheOrderPhotoIsZoomedGoesToTheScanField() {
        val screen = packing()
        scan(screen, "4601234567893")
        waitForText(screen, "Ожидается скан ЧЗ")
        val photo = screen.findViewById<ViewGroup>(R.id.packing_order_photo)
        waitFor("photo") { photo.childCount == 1 }
        photo.getChildAt(0).performClick()
        val zoom = ShadowDialog.getLatestDialog()
        ("010460123456789321" + "12345").forEach {
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { a -> zoom.dispatchKeyEvent(KeyEvent(a, KeyEvent.KEYCODE_0 + (it - '0'))) }
        }
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { zoom.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_ENTER)) }
        waitForText(screen, "ЧЗ принят")
        // The two parts joined give 01046012345678932112345, which is the exact code stored, so
        // the dialog lost no key.
        assertEquals("01046012345678932112345", serverSession(screen)!!.getAsJsonObject("marking").get("code").asString)
    }

    @Test
    fun labelIsPrintedReportedNotPrintedPrintedAgainAndConfirmed() {
        val screen = packing()
        printMug(screen)
        // The first print's job is spooled before the operator reports that it did not print.
        assertEquals("spooled", tenant().getAsJsonArray("printJobs").last().asJsonObject.get("state").asString)
        click(screen, R.id.packing_print_failed)
        waitForText(screen, "Этикетка не напечаталась")
        // A reported failed print offers closing the order without a label.
        assertTrue(visible(screen, R.id.packing_close_no_label))
        choosePrinter(screen, "Этикетки 58×40")
        waitFor("second job spooled") { visible(screen, R.id.packing_print_done) }
        click(screen, R.id.packing_print_done)
        waitForText(screen, "Отсканируйте QR или штрихкод этикетки")
        scan(screen, order(screen).get("externalId").asString)
        waitForText(screen, "Заказ упакован")
        val intents = serverSession(screen)!!.getAsJsonObject("print").getAsJsonArray("intents").map { it.asJsonObject.get("status").asString }
        // Intents are kept in order: the first print was reported failed and the second confirmed.
        assertEquals(listOf("failed", "succeeded"), intents)
        assertEquals("packed", order(screen).get("status").asString)
    }

    @Test
    fun scanOfThePrintedLabelConfirmsItsJobAndClosesTheOrder() {
        val screen = packing()
        printMug(screen)
        // "FBS-" plus the order id is accepted as the printed label, without pressing print_done
        // first.
        scan(screen, "FBS-" + order(screen).get("id").asString)
        waitForText(screen, "Заказ упакован")
        val intent = serverSession(screen)!!.getAsJsonObject("print").getAsJsonArray("intents").single().asJsonObject
        assertEquals("succeeded", intent.get("status").asString)
        // The confirmed intent points at the last spooled job.
        assertEquals(tenant().getAsJsonArray("printJobs").last().asJsonObject.get("jobId"), intent.get("printerJobId"))
        assertEquals("packed", order(screen).get("status").asString)
    }

    @Test
    fun printWhoseAnswerWasLostIsRetriedWithTheSameOperation() {
        val screen = packing()
        scan(screen, spoons)
        waitForText(screen, "Готовим этикетку")
        // The answerLost outage makes the print request's answer go missing, and the outage is
        // removed before the retry so the retry gets through.
        tenant().addProperty("packingOutage", "answerLost")
        choosePrinter(screen, "Этикетки 58×40")
        waitForText(screen, "Ответ сервера упаковки потерян")
        tenant().remove("packingOutage")
        // The retry repeats the saved operation, which the server answers as applied.
        choosePrinter(screen, "Этикетки 58×40")
        waitFor("spooled: ${screenText(screen)}") { visible(screen, R.id.packing_print_done) }
        assertFalse(screenText(screen), screenText(screen).contains("Смена изменилась"))
        assertFalse(visible(screen, R.id.packing_refusal))
        // attempt stays 1, so the retry repeated the saved operation instead of starting a second
        // print, and no version refusal appeared.
        assertEquals(1, serverSession(screen)!!.getAsJsonObject("print").get("attempt").asInt)
    }

    @Test
    fun lastLabelIsPrintedAgainWithReason() {
        val screen = packing()
        packMug(screen)
        val panel = screen.findViewById<LinearLayout>(R.id.packing_printer_panel)
        // A local fun that shadows Kotlin's repeat in this test; it finds the reprint button under
        // either of its two labels.
        fun repeat() = (0 until panel.childCount).map { panel.getChildAt(it) }.filterIsInstance<Button>()
            .first { it.text.contains("Напечатать ещё раз") || it.text.contains("Проверить повторную печать") }
        repeat().performClick()
        // A reprint asks for a reason, which is stored as reprintReason on the new job.
        answer("Этикетка смазалась")
        waitForText(screen, "Задание в очереди")
        val job = tenant().getAsJsonArray("printJobs").last().asJsonObject
        assertEquals("Этикетка смазалась", job.get("reprintReason").asString)
        // job is the JsonObject read once. Each pass clicks the check button, waits until that
        // object's state changes and the button is enabled again, and stops when the state reads
        // spooled.
        while (job.get("state").asString != "spooled") {
            val before = job.get("state").asString
            repeat().performClick()
            waitFor("job read") { job.get("state").asString != before && repeat().isEnabled }
        }
        waitForText(screen, "Передано в систему печати")
    }

    @Test
    fun orderIsClosedWithoutLabelAfterFailedPrint() {
        val screen = packing()
        printMug(screen)
        click(screen, R.id.packing_print_failed)
        waitFor("close without label") { visible(screen, R.id.packing_close_no_label) }
        click(screen, R.id.packing_close_no_label)
        // Closing without a label is confirmed with no reason typed.
        answer(null)
        waitForText(screen, "Заказ закрыт без этикетки")
        assertTrue(serverSession(screen)!!.get("closedWithoutLabel").asBoolean)
        assertEquals("packed", order(screen).get("status").asString)
    }

    @Test
    fun orderIsPostponedWithReason() {
        val screen = packing()
        scan(screen, mug)
        waitForText(screen, "Готовим этикетку")
        // Fetched before postponing, so the same order can be checked afterwards.
        val order = order(screen)
        click(screen, R.id.packing_abort)
        answer("Коробка помята")
        waitForText(screen, "Заказ отложен")
        val session = serverSession(screen)!!
        assertEquals("aborted", session.get("state").asString)
        assertEquals("Коробка помята", session.get("abortReason").asString)
        // The postponed order stays assembled instead of packed.
        assertEquals("assembled", order.get("status").asString)
        assertTrue(visible(screen, R.id.packing_packed_again))
        // Taken again in a new shift, the order says it was postponed before.
        click(screen, R.id.packing_packed_again)
        waitForText(screen, "Отсканируйте товар")
        scan(screen, mug)
        waitForText(screen, "Этот заказ уже откладывали: Коробка помята")
    }

    @Test
    fun orderLeftOnThisStationIsTakenOver() {
        val home = signIn()
        val first = packing(home)
        scan(first, mug)
        waitForText(first, "Готовим этикетку")
        val left = serverSession(first)!!
        // The first screen is closed while its session still holds the mug's order.
        first.finish()

        // Home's «Выйти», then the next packer signs in on the login screen it opens
        click(home, R.id.logout)
        // Another account signs in on the LoginActivity that logout opened, and its packing screen
        // offers the order someone else started.
        val screen = packing(signIn("oleg@acme.example", next(home) as LoginActivity))
        waitForText(screen, "Его начал(а) Иван Кладов.")
        click(screen, R.id.packing_handover_take)
        waitForText(screen, "Заказ теперь ваш")
        // After the takeover, the screen works on the left session, with the same sessionId.
        assertEquals(left.get("sessionId").asString, screen.sessionId)
        assertEquals(9L, left.get("staffId").asLong)
        assertTrue(screenText(screen).contains("Кружка керамическая 350 мл"))
    }

    @Test
    fun orderThatItsComputerIsClosingIsNotTakenOver() {
        val home = signIn()
        val first = packing(home)
        scan(first, mug)
        waitForText(first, "Готовим этикетку")
        // In the closing state, the left session is reported busy to the next packer, and no take
        // button is offered.
        serverSession(first)!!.addProperty("state", "closing")
        first.finish()

        // Home's «Выйти», then the next packer signs in on the login screen it opens
        click(home, R.id.logout)
        val screen = packing(signIn("oleg@acme.example", next(home) as LoginActivity))
        waitForText(screen, PackingBoard.HANDOVER_BUSY)
        assertFalse(visible(screen, R.id.packing_handover_take))
    }

    @Test
    fun historyOfClosedOrdersSurvivesReopening() {
        val home = signIn()
        val screen = packing(home)
        packMug(screen)
        val number = order(screen).get("externalId").asString
        // A closed order is listed as "✓ number · product".
        waitForText(screen, "✓ $number · Кружка керамическая 350 мл")
        // The next product opens the next session (its label goes to the chosen printer); the
        // screen is then left and opened again.
        scan(screen, mug)
        // The label goes to the printer chosen earlier, with no printer picked again.
        waitFor("next label spooled") { visible(screen, R.id.packing_print_done) }
        screen.finish()

        // The reopened screen comes back at the label-printing stage of the second session, with
        // the closed order's line still listed.
        val again = packing(home, "Печатаем этикетку")
        waitForText(again, "✓ $number · Кружка керамическая 350 мл")
    }

    @Test
    fun printerPanelListsCabinetPrintersAndKeepsTheChoice() {
        val home = signIn()
        val screen = packing(home)
        // Panel lines show the printer, its station and model; the offline printer is marked "нет
        // связи".
        waitForText(screen, "Этикетки 58×40 · Упаковка 1 · Zebra-58x40")
        val text = screenText(screen)
        assertTrue(text, text.contains("Этикетки 100×150 · Упаковка 1 · Zebra-100x150"))
        assertTrue(text.contains("Приёмка 58×40 · Приёмка · TSC-58x40 · нет связи"))
        // "Старый принтер" must not be listed among the cabinet's printers.
        assertFalse(text.contains("Старый принтер"))
        choosePrinter(screen, "Этикетки 100×150")
        waitForText(screen, "Принтер: Этикетки 100×150")
        screen.finish()
        val again = packing(home)
        // The 100×150 choice holds after the screen is reopened.
        waitForText(again, "Принтер: Этикетки 100×150")
    }

    @Test
    fun scanInterruptedByExpiredSignInResumesOnReturn() {
        val screen = packing()
        val session = Session(screen)
        // Keeps the cabinet from the saved base URL and replaces only the token with an expired
        // one.
        session.save(TenantAddress.parse(session.baseUrl!!), standIn.accessToken(STOREKEEPER, -60))
        scan(screen, mug)
        // The scan is kept; the expired sign-in sends the operator to the login screen.
        waitFor("login") { shadowOf(screen).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        shadowOf(screen).nextStartedActivity
        // The session has no orderId, so the scan was not applied on the server.
        assertEquals(null, serverSession(screen)!!.get("orderId"))

        // After a fresh sign-in, the packing screen shows the mug, so the kept scan was sent.
        val back = packing(signIn(), "Кружка керамическая 350 мл")
        // The sessionId is the same, so the shift resumes instead of opening a new one.
        assertEquals(screen.sessionId, back.sessionId)
        assertEquals(201L, order(back).get("productId").asLong)
    }

    @Test
    fun staleVersionIsRefusedAndTheScreenCatchesUp() {
        val screen = packing()
        scan(screen, spoons)
        waitForText(screen, "Готовим этикетку")
        // Another device moves the session on (it asks for a mark) while this screen still shows the old version.
        val session = serverSession(screen)!!
        // The version bump acts as another device's change, and this screen's next action still
        // carries the old version.
        session.addProperty("version", session.get("version").asInt + 1)
        click(screen, R.id.packing_mark_open)
        waitForText(screen, "Смена изменилась на другом устройстве")
        // The refusal reloads the session, after which the same action goes through.
        waitFor("mark asked after the reload") {
            if (!screenText(screen).contains("Ожидается скан ЧЗ")) screen.findViewById<View>(R.id.packing_mark_open).performClick()
            screenText(screen).contains("Ожидается скан ЧЗ")
        }
    }

    @Test
    fun requiredMarkIsNotSkippedWithoutReason() {
        val screen = packing()
        // For this product the screen asks for a mark scan at once.
        scan(screen, "4601234567893")
        waitForText(screen, "Ожидается скан ЧЗ")
        // For this mark the inline skip is hidden, and skipping goes through a reason dialog.
        assertFalse(visible(screen, R.id.packing_mark_skip_inline))
        click(screen, R.id.packing_mark_skip)
        answer("Марка сорвана")
        waitForText(screen, "Продолжаем без ЧЗ")
        assertEquals("Марка сорвана", serverSession(screen)!!.getAsJsonObject("marking").get("skipReason").asString)
    }

    @Test
    fun offlinePrinterIsNotSentTheLabel() {
        val screen = packing()
        scan(screen, spoons)
        waitForText(screen, "Готовим этикетку")
        // This printer is the offline one in the panel.
        choosePrinter(screen, "Приёмка 58×40")
        waitForText(screen, "Выберите подключённый принтер")
        // No job exists for this session, and ?: true also passes when printJobs was never
        // created.
        assertTrue(tenant().getAsJsonArray("printJobs")?.none { it.asJsonObject.get("sessionId")?.asString == screen.sessionId } ?: true)
    }
}
