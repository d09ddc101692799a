/*
 * Tests reporting missing goods from the order screen and taking them again from other boxes. Each
 * scenario opens an order from the queue, presses notFound and picks an option from a list dialog.
 * It then answers the number or confirmation dialogs through choose, enter and dialog, and checks
 * the result text along with line fields read from standIn. The three scenarios are a single-line
 * shortage followed by a dobor from any free box, a whole-card shortage spread over the card's
 * orders and filled from a chosen box, and a whole missing box that freezes the line until it is
 * switched to another box.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

class PickingShortageTest : AppTest() {
    private fun openQueue(): PickingActivity {
        val home = signIn()
        click(home, R.id.picking)
        return (next(home) as PickingActivity).also { waitForText(it, "Взять") }
    }

    /**
     * Throws if the order or the line id is absent; it takes no lock, so its callers take it.
     */
    private fun line(orderId: Int, lineId: String) = standIn.tenant(CABINET).getAsJsonArray("orders")
        .map { it.asJsonObject }.first { it.get("id").asInt == orderId }
        .getAsJsonArray("lines").map { it.asJsonObject }.first { it.get("lineId").asString == lineId }

    /**
     * Reads an int field of the line under the lock; a field the line lacks reads as 0, so an
     * absent partialShort or notFoundQty counts as zero.
     */
    private fun field(orderId: Int, lineId: String, name: String) = synchronized(standIn) {
        line(orderId, lineId).get(name)?.asInt ?: 0
    }

    private fun status(orderId: Int) = synchronized(standIn) {
        standIn.tenant(CABINET).getAsJsonArray("orders").map { it.asJsonObject }.first { it.get("id").asInt == orderId }.get("status").asString
    }

    /**
     * Returns the children of the orders list whose text contains every given string, or an empty
     * list when none do, so a wait can poll it with isNotEmpty.
     */
    private fun cards(queue: PickingActivity, vararg texts: String) = queue.findViewById<LinearLayout>(R.id.orders)
        .let { list -> (0 until list.childCount).map { list.getChildAt(it) } }.filter { v -> texts.all { textOf(v).contains(it) } }

    /**
     * first throws if no card shows all of the texts.
     */
    private fun tapCard(queue: PickingActivity, vararg texts: String) = cards(queue, *texts).first().performClick()

    private fun textOf(v: View): String = buildString {
        if (v is TextView) appendLine(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) append(textOf(v.getChildAt(i)))
    }

    private fun openOrder(queue: PickingActivity, card: String, title: String): PickingOrderActivity {
        tapCard(queue, card)
        click(queue, R.id.openOrder)
        return (next(queue) as PickingOrderActivity).also { waitForText(it, title) }
    }

    private fun result(order: PickingOrderActivity) = order.findViewById<TextView>(R.id.result).text.toString()

    /**
     * Returns the newest AlertDialog once it is showing; the list, number and confirmation dialogs
     * are all reached this way.
     */
    private fun dialog(): AlertDialog {
        waitFor("dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Picks the item of the latest list dialog that contains [text]. */
    private fun choose(text: String) {
        val list = shadowOf(dialog())
        list.clickOnItem(list.items.indexOfFirst { it.contains(text) })
    }

    /** Answers the latest number dialog with [qty]. */
    private fun enter(qty: Int) {
        val ask = dialog()
        (shadowOf(ask).view as EditText).setText(qty.toString())
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aLineShortageLowersWhatIsLeftAndALineDoborTakesItFromAnotherBox() {
        val queue = openQueue()
        val order = openOrder(queue, "Футболка чёрная", "WB-1234568")
        click(order, R.id.notFound)
        choose("Меньше, чем в системе")
        // A shortage of 1 is stored as partialShort 1, and after the reread the line asks for 1
        // unit at 1 of 2.
        enter(1)
        waitFor("not found") { result(order).contains("Не хватает 1 шт «Футболка чёрная»") }
        assertEquals(1, field(9003, "9003-1", "partialShort"))
        // Reread: one unit less to take, and the frozen source offers a dobor.
        waitFor("dobor offered") { order.findViewById<Button>(R.id.dobor).visibility == View.VISIBLE }
        waitForText(order, "Взять 1 шт  ·  1 из 2")

        // The frozen box gives no more: the app's hint says to take another.
        type(order, R.id.buffer, "4601234567909")
        click(order, R.id.accept)
        waitFor("frozen source") { result(order).contains("Этот короб заморожен до проверки") }

        click(order, R.id.dobor)
        choose("Любой свободный короб")
        waitFor("dobor") { result(order).contains("возьмите: STR-100001 × 1") }
        // After the dobor, partialShort is back to 0 and picked is 2, because the short unit was
        // taken from STR-100001 and the line's target returns to 3.
        assertEquals(0, field(9003, "9003-1", "partialShort"))
        assertEquals(2, field(9003, "9003-1", "picked"))

        // The line stays on its card: the order screen goes on and takes the last unit from the dobor's box.
        waitForText(order, "Взять 1 шт  ·  2 из 3")
        // The order screen and the queue's card send the worker to the dobor's box.
        waitForText(order, "Короб: STR-100001")
        // The queue activity is still running under the order screen, so refreshing it shows the
        // card pointing at the dobor's box.
        click(queue, R.id.refresh)
        waitFor("card on the dobor's box") { cards(queue, "Футболка чёрная", "Короб: STR-100001").isNotEmpty() }
        // So do the queue's search and «Нет всего короба».
        click(queue, R.id.toggleFilters)
        type(queue, R.id.search, "STR-100001")
        // Advances the main looper by 500 ms so that the search posted with a delay runs before
        // the board is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitFor("search by the dobor's box") { screenText(queue).contains("Найдено позиций") && cards(queue, "Футболка чёрная").isNotEmpty() }
        click(order, R.id.notFound)
        choose("Нет всего короба STR-100001")
        waitFor("whole box preview") { shadowOf(dialog()).message?.contains("Короб STR-100001") == true }
        // The whole-box option only previews here; the negative button dismisses it, and the scan
        // that follows is still counted, taking picked to 3 and the order to picked.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        type(order, R.id.buffer, "4601234567909")
        click(order, R.id.accept)
        waitFor("order finished") { field(9003, "9003-1", "picked") == 3 }
        assertEquals("picked", status(9003))
    }

    @Test
    fun aCardShortageIsPlacedOverItsOrdersAndACardDoborTakesItFromTheChosenBox() {
        val queue = openQueue()
        val first = openOrder(queue, "Футболка белая", "WB-1234567")
        click(first, R.id.notFound)
        choose("Не хватает по всей карточке")
        enter(3)
        waitFor("card shortage") { result(first).contains("Недостача записана: 3 из 3 шт") }
        assertEquals(2, field(9001, "9001-1", "partialShort"))
        assertEquals(1, field(9004, "9004-1", "partialShort"))
        // All of it short, the order stays in the queue for a dobor: paused and left, it is still
        // the card's order, and its screen offers the dobor again.
        waitFor("dobor offered") { first.findViewById<Button>(R.id.dobor).visibility == View.VISIBLE }
        click(first, R.id.pause)
        waitFor("paused") { first.isFinishing }
        click(queue, R.id.refresh)
        // The board totals drop by the 3 short units, from 10 units and 9 left to 7 and 6.
        waitForText(queue, "Заказов: 4 · единиц 7 · осталось собрать 6")
        // A long click on the card opens its order screen directly, with no openOrder press.
        cards(queue, "Футболка белая").first().performLongClick()
        val order = (next(queue) as PickingOrderActivity).also { waitForText(it, "WB-1234567") }
        waitFor("dobor offered again") { order.findViewById<Button>(R.id.dobor).visibility == View.VISIBLE }

        waitFor("card dobor offered") { order.findViewById<Button>(R.id.cardDoborScope).visibility == View.VISIBLE }
        // The card-wide dobor takes the whole card's shortage from the box chosen in the list, so
        // 9001-1 clears partialShort and ends at 2 picked.
        click(order, R.id.cardDoborScope)
        choose("STR-100001")
        waitFor("card dobor") { result(order).contains("Добор по карточке выполнен: 3 шт") }
        assertEquals(0, field(9001, "9001-1", "partialShort"))
        assertEquals(2, field(9001, "9001-1", "picked"))
        assertEquals("picked", status(9001))

        // The other order stays on the card: its screen takes a unit from the chosen box, and the
        // last one reported missing closes its sheet.
        click(order, R.id.nextOrder)
        waitFor("next order") { shadowOf(order).peekNextStartedActivity() != null }
        val other = (next(order) as PickingOrderActivity).also { waitForText(it, "WB-1234569") }
        type(other, R.id.buffer, "4601234567893")
        click(other, R.id.accept)
        // One scan brings this order to 2 of 3, and reporting the last unit physically missing
        // completes sheet #705.
        waitFor("scan from the dobor's box") { result(other).contains("собрано 2 из 3") }
        click(other, R.id.notFound)
        choose("Нет физически")
        enter(1)
        waitFor("sheet closed") { result(other).contains("Лист #705 собран полностью и закрыт") }
    }

    @Test
    fun aWholeMissingBoxIsFrozenAndTheLineSwitchesToAnotherBox() {
        val order = openOrder(openQueue(), "Кружка", "OZ-7654321")
        click(order, R.id.notFound)
        choose("Нет всего короба BOX-000002")
        // Confirming the whole-box report for BOX-000002 records notFoundQty 1 on the mug line and
        // freezes that line.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("whole box") { result(order).contains("Короб BOX-000002 отмечен отсутствующим целиком") }
        assertEquals(1, field(9002, "9002-1", "notFoundQty"))

        // The frozen line offers the other box of its client.
        click(order, R.id.showAll)
        waitFor("reread line") { screenText(order).contains("Товар не найден") }
        val lines = order.findViewById<LinearLayout>(R.id.lines)
        // Collects every Button in a tree depth first, so the row's own buttons can be found by
        // label.
        fun buttons(v: View): List<Button> = when (v) {
            is Button -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
            else -> emptyList()
        }
        val mug = (0 until lines.childCount).map { lines.getChildAt(it) }.first { textOf(it).contains("Кружка") }
        buttons(mug).first { it.text.contains("Другие места") }.performClick()
        choose("STR-100004")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("switch") { result(order).contains("Новый короб подтверждён сервером") }
        // After the switch to STR-100004, the line's stockId is 14201, the screen's summaryCardKey
        // follows the new stock, and notFoundQty is cleared.
        assertEquals(14201, field(9002, "9002-1", "stockId"))
        assertEquals("c2-p201-s14201", order.summaryCardKey)
        assertTrue(field(9002, "9002-1", "notFoundQty") == 0)
    }
}
