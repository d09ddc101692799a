package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import java.io.File
import java.util.UUID
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import ru.elmelix.tds.core.ReceivingScanIntent

/** Drives «Приёмка v2» from Home; each class gets a fresh stand-in, so each may use deal 501. */
abstract class ReceivingV2Screen : AppTest() {
    fun open(email: String = STOREKEEPER_EMAIL, home: HomeActivity = signIn(email)): ReceivingV2Activity {
        click(home, R.id.receivingV2)
        val screen = next(home) as ReceivingV2Activity
        waitForText(screen, "ИП Петров · #501")
        tap(screen.findViewById(R.id.rv2_deals), "ИП Петров · #501")
        waitFor("deal 501") { shown(screen, R.id.rv2_pane_pallet) }
        return screen
    }

    fun shown(screen: Activity, id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE

    fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** The first shown view under [root] whose text is [text]. */
    fun find(root: View, text: String): TextView? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Clicks the view showing [text], or the card holding it. */
    fun tap(root: View, text: String) {
        var target: View = find(root, text) ?: error("no \"$text\" shown")
        while (!target.isClickable && target.parent is View) target = target.parent as View
        target.performClick()
        waitFor { true }
    }

    fun scan(screen: Activity, code: String) {
        type(screen, R.id.buffer, code)
        click(screen, R.id.accept)
    }

    fun waitForResult(screen: Activity, message: String) =
        waitFor("\"$message\"") { text(screen, R.id.result) == message }

    fun edit(root: View): EditText? {
        if (root is EditText) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) edit(root.getChildAt(i))?.let { return it }
        return null
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** The item [item] of the screen's menu. */
    fun menu(screen: Activity, item: String) {
        click(screen, R.id.rv2_menu)
        shadowOf(dialog()).clickOnItem(shadowOf(dialog()).items.map { it.toString() }.indexOf(item))
    }

    /** A receiving v1 of ИП Петров, from Home, takes box [box] into [cell] (none: "") with one white T-shirt. */
    fun receiveV1(cell: String, box: String): Activity {
        val home = launch(HomeActivity::class.java)
        click(home, R.id.receiving)
        val list = next(home)
        waitForText(list, "ИП Петров")
        tap(list.findViewById(R.id.clients), "ИП Петров")
        waitFor("session screen") { shadowOf(list).peekNextStartedActivity() != null }
        val v1 = next(list)
        waitForText(v1, "ШТ ПРИНЯТО")
        type(v1, R.id.cell, cell)
        scan(v1, box)
        waitFor("box taken") { text(v1, R.id.scanState).startsWith("Сканер готов") }
        scan(v1, "4601234567893")
        waitForText(v1, "Принято 1 шт")
        return v1
    }

    /** Reconciliation from the menu, then «Подтвердить». */
    fun finishReceiving(screen: Activity) {
        menu(screen, "Перейти к сверке")
        waitFor("recon pane") { shown(screen, R.id.rv2_pane_recon) }
        click(screen, R.id.rv2_recon_confirm)
    }

    fun deal(): JsonObject =
        standIn.tenant(CABINET)!!.getAsJsonArray("deals").map { it.asJsonObject }.first { it.get("id").asLong == 501L }

    fun pallet(barcode: String): JsonObject =
        deal().getAsJsonArray("receivingPallets").map { it.asJsonObject }.first { it.get("barcode").asString == barcode }

    fun qty(barcode: String, productId: Int): Int =
        pallet(barcode).getAsJsonArray("items").map { it.asJsonObject }
            .firstOrNull { it.get("productId").asInt == productId }?.get("quantity")?.asInt ?: 0
}

class ReceivingV2Test : ReceivingV2Screen() {
    @Test
    fun receivesReconcilesFinishesAndPlaces() {
        standIn.tenant(CABINET)!!.getAsJsonObject("settings").addProperty("receivingArbitraryScanStepEnabled", true)
        val screen = open()
        // Placement mode: from the buffer zone to cells, with a confirmation.
        assertTrue(text(screen, R.id.rv2_placement_mode).contains("«В буферную зону»"))
        click(screen, R.id.rv2_placement_switch)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForResult(screen, "Режим приёмки: «Сразу по ячейкам»")
        assertEquals("cell", deal().get("placementMode").asString)

        // A box: STR label, then products by one, by five, by a custom step and by an asked quantity.
        click(screen, R.id.rv2_volume_box)
        scan(screen, "STR-200002")
        waitFor("items pane") { shown(screen, R.id.rv2_pane_items) }
        assertEquals("box", pallet("STR-200002").get("volume").asString)
        scan(screen, "4601234567893")
        waitForResult(screen, "+1 · Футболка белая")
        click(screen, R.id.rv2_step_5)
        scan(screen, "4601234567909")
        waitForResult(screen, "+5 · Футболка чёрная")
        type(screen, R.id.rv2_step_custom, "3")
        click(screen, R.id.rv2_step_custom_apply)
        scan(screen, "4601234567893")
        waitForResult(screen, "+3 · Футболка белая")
        click(screen, R.id.rv2_qty_ask)
        scan(screen, "4601234567909")
        val ask = dialog()
        edit(ask.window!!.decorView)!!.setText("4")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForResult(screen, "+4 · Футболка чёрная")
        // Undo takes one back.
        val row = find(screen.findViewById(R.id.rv2_items), "Футболка чёрная")!!.parent.parent as View
        tap(row, "−1")
        waitForResult(screen, "Откат: −1 шт")
        assertEquals(4, qty("STR-200002", 101))
        assertEquals(8, qty("STR-200002", 102))
        assertEquals("12", text(screen, R.id.rv2_current_qty))
        click(screen, R.id.rv2_finish_pallet)
        waitFor("pallet pane") { shown(screen, R.id.rv2_pane_pallet) }
        assertEquals("closed", pallet("STR-200002").get("status").asString)

        // Reconciliation with the seeded pallet (3 white): white 12 / 7 short, black 8 / 8.
        menu(screen, "Перейти к сверке")
        waitFor("recon pane") { shown(screen, R.id.rv2_pane_recon) }
        val recon = screen.findViewById<View>(R.id.rv2_recon_rows)
        assertTrue(find(recon, "12 / 7") != null && find(recon, "8 / 8") != null)
        tap(screen.findViewById(R.id.rv2_filters), "Расхождения (1)")
        assertTrue(find(recon, "Футболка белая") != null && find(recon, "Футболка чёрная") == null)
        tap(screen.findViewById(R.id.rv2_filters), "Сверх заявки (0)")
        assertTrue(find(recon, "Сверх заявки ничего не привезли.") != null)
        tap(recon, "Показать расхождения (1)")
        assertTrue(find(recon, "12 / 7") != null)
        // FBS chosen, then back to the items: the reconciliation opens again on the main stock.
        click(screen, R.id.rv2_stock_fbs)
        click(screen, R.id.rv2_recon_back)
        menu(screen, "Перейти к сверке")
        waitFor("recon pane") { shown(screen, R.id.rv2_pane_recon) }
        assertTrue(text(screen, R.id.rv2_stock_hint).startsWith("Товар просто ляжет на склад."))

        // Meanwhile a receiving v1 of the same delivery closes a box with goods in A-01-01 and stays open.
        val v1 = receiveV1("CELL-A-01-01", "STR-0011")
        click(v1, R.id.closePallet)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForText(v1, "Паллет закрыт")

        // Finish straight to the FBS stock, then place both pallets from the buffer.
        click(screen, R.id.rv2_stock_fbs)
        click(screen, R.id.rv2_recon_confirm)
        waitFor("place pane") { shown(screen, R.id.rv2_pane_place) && find(screen.findViewById(R.id.rv2_buffer), "STR-200002 — 12 шт · 2 позиций") != null }
        assertEquals("На склад ФБС: 16 шт. Приёмка завершена. Переходим к размещению.", text(screen, R.id.result))
        assertEquals("fbs", deal().get("stockTarget").asString)
        // The v1 box keeps its cell and status.
        assertEquals("A-01-01", pallet("STR-0011").get("locationAddress").asString)
        assertEquals("stored", pallet("STR-0011").get("status").asString)

        tap(screen.findViewById(R.id.rv2_buffer), "STR-200001 — 3 шт · 1 позиций")
        waitFor("suggestions") { shown(screen, R.id.rv2_place_cell) && screen.findViewById<ViewGroup>(R.id.rv2_suggest_others).childCount > 0 }
        // Only free cells are offered.
        assertEquals("C-01-01", text(screen, R.id.rv2_suggest_addr))
        val other = ((screen.findViewById<ViewGroup>(R.id.rv2_suggest_others).getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString()
        assertEquals("C-01-02", other)
        tap(screen.findViewById(R.id.rv2_suggest_others), other)
        waitForResult(screen, "Короб / паллета в ячейке $other")
        assertEquals(other, pallet("STR-200001").get("locationAddress").asString)

        waitFor("next pallet") { shown(screen, R.id.rv2_place_select) && find(screen.findViewById(R.id.rv2_buffer), "STR-200001 — 3 шт · 1 позиций") == null }
        scan(screen, "STR-200002")
        waitFor("cell step") { shown(screen, R.id.rv2_place_cell) }
        click(screen, R.id.rv2_place_leave)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForResult(screen, "Короб / паллета оставлен в буфере без ячейки")
        assertTrue(shown(screen, R.id.rv2_place_select))
        assertEquals("buffer", pallet("STR-200002").get("status").asString)

        tap(screen.findViewById(R.id.rv2_buffer), "STR-200002 — 12 шт · 2 позиций")
        waitFor("cell step") { shown(screen, R.id.rv2_place_cell) }
        // Another client's goods are in B-01-01; C-01-02 holds this client's box.
        scan(screen, "CELL-B-01-01")
        waitForResult(screen, "В ячейке B-01-01 товар другого клиента — смешивать клиентов в одной ячейке нельзя")
        scan(screen, "CELL-C-01-02")
        waitFor("done pane") { shown(screen, R.id.rv2_pane_done) }
        assertEquals("C-01-02", pallet("STR-200002").get("locationAddress").asString)
        assertTrue(deal().has("placementFinishedAt"))
        assertEquals("Готово!", text(screen, R.id.rv2_done_title))
    }
}

// Delivery 501 without its seeded v2 box, worked through both receivings.
class ReceivingV2InCellsTest : ReceivingV2Screen() {
    @Test
    fun aDeliveryWhoseBoxesAllStandInCellsIsStoredAtTheFinish() {
        deal().getAsJsonArray("receivingPallets").remove(0)
        // A receiving v1 leaves its only box open in C-01-02: nothing waits in the buffer.
        val home = signIn()
        receiveV1("CELL-C-01-02", "STR-0012")
        val screen = open(home = home)
        finishReceiving(screen)
        waitFor("done pane") { shown(screen, R.id.rv2_pane_done) }
        assertEquals("stored", deal().get("status").asString)
    }
}

class ReceivingV2ThenV1FinishTest : ReceivingV2Screen() {
    @Test
    fun aV1BoxPlacedAfterTheV2FinishKeepsItsCellAtTheV1Finish() {
        deal().getAsJsonArray("receivingPallets").remove(0)
        // A receiving v1 leaves its box open with no cell; the v2 finish sends it to the buffer, then it is placed.
        val home = signIn()
        val v1 = receiveV1("", "STR-100013")
        val screen = open(home = home)
        finishReceiving(screen)
        waitFor("done pane") { shown(screen, R.id.rv2_pane_done) }
        click(home, R.id.putaway)
        val putaway = next(home)
        waitForText(putaway, "STR-100013")
        scan(putaway, "STR-100013")
        waitForText(putaway, "Короб отсканирован")
        scan(putaway, "CELL-C-01-02")
        waitForText(putaway, "✓ STR-100013 → C-01-02")
        // The v1 finish closes the box and leaves it where it stands.
        click(v1, R.id.finish)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForText(v1, "Приёмка завершена!")
        assertEquals("stored", pallet("STR-100013").get("status").asString)
        assertEquals("C-01-02", pallet("STR-100013").get("locationAddress").asString)
    }
}

class ReceivingV2CancelTest : ReceivingV2Screen() {
    @Test
    fun cancelsReceivingWithAReason() {
        val screen = open()
        click(screen, R.id.rv2_menu)
        shadowOf(dialog()).clickOnItem(1)
        val cancel = dialog()
        waitFor("cancel preview") { find(cancel.window!!.decorView, "Причина отмены") != null }
        val preview = cancel.window!!.decorView
        assertTrue(find(preview, "Остаток по этой приёмке ещё не записан — товар пока живёт только внутри коробов, из остатков ничего не уйдёт и клиент ничего не потеряет. Коробов вернётся в «не использованы»: 1.") != null)
        edit(preview)!!.setText("клиент привёз не тот товар")
        assertTrue(cancel.getButton(AlertDialog.BUTTON_POSITIVE).visibility == View.VISIBLE)
        cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForText(screen, "Активных приёмок нет.")
        assertEquals("Приёмка отменена", text(screen, R.id.result))
        assertEquals("cancelled", deal().get("status").asString)
        assertEquals("клиент привёз не тот товар", deal().get("cancelReason").asString)
        assertEquals(0, deal().getAsJsonArray("receivingPallets").size())
    }
}

class ReceivingV2SavedScanTest : ReceivingV2Screen() {
    @Test
    fun aScanSavedWithoutAnAnswerIsCheckedOnTheNextStartAndCountedOnce() {
        val screen = open()
        scan(screen, "STR-200002")
        waitFor("items pane") { shown(screen, R.id.rv2_pane_items) }
        // The scan was saved, and the screen went away before the answer came.
        val saved = ReceivingScanIntent("https://acme.cabinet.example", STOREKEEPER, 1, 501, "STR-200002", 101, "4601234567893", 2, UUID.randomUUID().toString())
        assertTrue(PrefsReceivingScanIntentStore(screen).save(saved))
        screen.finish()

        val home = launch(HomeActivity::class.java)
        click(home, R.id.receivingV2)
        val again = next(home) as ReceivingV2Activity
        val pending = dialog()
        assertTrue(pending.isShowing)
        pending.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirmed: the saved scan is cleared and its deal opened again.
        waitFor("deal reopened") { !pending.isShowing && shown(again, R.id.rv2_pane_pallet) }
        assertFalse(PrefsReceivingScanIntentStore.hasPending(again))
        assertEquals(2, qty("STR-200002", 101))
    }
}

class ReceivingMarkingTest : ReceivingV2Screen() {
    private val gtin = "0104601234567893"
    private val first = "${gtin}21ABC0000000001"
    private val second = "${gtin}21ABC0000000002"
    private val withdrawn = "${gtin}21WDR0000000001"

    private fun marking() = deal().getAsJsonObject("marking")

    private fun message(screen: Activity) = text(screen, R.id.rv2_marking_message)

    private fun pickCode(screen: Activity, key: String) {
        click(screen, R.id.rv2_marking_pick_code)
        val chooser = dialog()
        val items = shadowOf(chooser).items.map { it.toString() }
        shadowOf(chooser).clickOnItem(items.indexOfFirst { it.startsWith(key) })
    }

    @Test
    fun marksCodesUploadsTheClientsFileAndExports() {
        val screen = open("maria@acme.example")
        waitFor("marking panel") { shown(screen, R.id.rv2_marking) }
        val summary = ReceivingV2Activity::class.java.getDeclaredField("marking").apply { isAccessible = true }
        val before = summary.get(screen)
        click(screen, R.id.rv2_marking_toggle)
        // Opening reloads the summary; its answer resets the choices below, so it is let in first.
        waitFor("marking reload") { summary.get(screen) !== before }
        assertTrue(shown(screen, R.id.rv2_marking_settings))
        click(screen, R.id.rv2_marking_mode_scan)
        click(screen, R.id.rv2_marking_online)
        click(screen, R.id.rv2_marking_save)
        waitFor("work area") { shown(screen, R.id.rv2_marking_work) }
        assertEquals("scan", marking().get("mode").asString)
        assertTrue(marking().get("online").asBoolean)

        // The product, then the client's file for it: the document picker is answered with a file.
        click(screen, R.id.rv2_marking_product)
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Футболка белая")
        click(screen, R.id.rv2_marking_upload)
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val file = File.createTempFile("codes", ".txt").apply { writeText("$first\n$second\n$first\n$withdrawn\n"); deleteOnExit() }
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("upload") { message(screen) == "Загружено 3 кодов. Повторов в файле: 1" }
        assertEquals(3, marking().getAsJsonObject("expected").getAsJsonArray("101").size())

        // Codes for the chosen product, checked online through the backup services.
        scan(screen, first)
        waitFor("first code") { message(screen) == "Код записан: Футболка белая, 1 из 3" }
        // A withdrawn code is refused as it is scanned.
        scan(screen, withdrawn)
        waitForResult(screen, "Код не прошёл онлайн-проверку: $withdrawn")
        scan(screen, second)
        waitFor("second code") { message(screen) == "Код записан: Футболка белая, 2 из 3" }
        // Withdrawn after its scan: the recheck finds it.
        standIn.tenant(CABINET)!!.getAsJsonObject("markingRegistry").addProperty(second, "withdrawn")
        click(screen, R.id.rv2_marking_recheck)
        waitFor("recheck") { message(screen) == "Проверено кодов: 2" }
        waitForText(screen, "проверка пройдена: 1 · требует разбора: 1")

        // A wrong scan removed, the rejected one accepted by the manager, each with a reason.
        pickCode(screen, first)
        type(screen, R.id.rv2_marking_reason, "отложили повреждённый товар")
        click(screen, R.id.rv2_marking_remove)
        waitFor("remove") { message(screen).startsWith("Скан удалён") }
        pickCode(screen, second)
        click(screen, R.id.rv2_marking_waive)
        waitFor("waive") { message(screen).startsWith("Код принят по решению менеджера") }
        val codes = marking().getAsJsonArray("codes").map { it.asJsonObject }
        assertEquals(listOf(second), codes.map { it.get("codeKey").asString })
        assertEquals("waived", codes[0].getAsJsonObject("onlineCheck").get("state").asString)

        // Export: the sheet goes to the file the user picks.
        click(screen, R.id.rv2_marking_export)
        waitFor("save picker") { shadowOf(screen).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_CREATE_DOCUMENT }
        val save = shadowOf(screen).nextStartedActivityForResult
        assertEquals("chz_receiving_501.xlsx", save.intent.getStringExtra(Intent.EXTRA_TITLE))
        // The picked document is served by a provider; here it writes into a file of the test.
        val out = File.createTempFile("export", ".xlsx").apply { deleteOnExit() }
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Achz_receiving_501.xlsx")
        shadowOf(screen.contentResolver).registerOutputStream(document, out.outputStream())
        shadowOf(screen).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(document))
        assertEquals("Файл выгружен: коды этой приёмки, по одному в строке.", message(screen))
        ZipFile(out).use { zip ->
            val sheet = zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readBytes().toString(Charsets.UTF_8)
            assertTrue(sheet.contains(second))
            assertFalse(sheet.contains(first))
        }

        // Finishing counts the codes: one good code for three accepted is not enough.
        finishReceiving(screen)
        waitForResult(screen, "Не удалось завершить: Не хватает кодов ЧЗ: Футболка белая — 1 из 3")
        assertFalse(deal().has("receivingFinishedAt"))
    }
}
