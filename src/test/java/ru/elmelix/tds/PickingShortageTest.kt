package ru.elmelix.tds

import android.app.AlertDialog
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

class PickingShortageTest : AppTest() {
    private fun openQueue(): PickingActivity {
        val home = signIn()
        click(home, R.id.picking)
        return (next(home) as PickingActivity).also { waitForText(it, "Взять") }
    }

    private fun line(orderId: Int, lineId: String) = standIn.tenant(CABINET).getAsJsonArray("orders")
        .map { it.asJsonObject }.first { it.get("id").asInt == orderId }
        .getAsJsonArray("lines").map { it.asJsonObject }.first { it.get("lineId").asString == lineId }

    private fun field(orderId: Int, lineId: String, name: String) = synchronized(standIn) {
        line(orderId, lineId).get(name)?.asInt ?: 0
    }

    private fun textOf(v: View): String = buildString {
        if (v is TextView) appendLine(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) append(textOf(v.getChildAt(i)))
    }

    private fun openOrder(queue: PickingActivity, card: String, title: String): PickingOrderActivity {
        val list = queue.findViewById<LinearLayout>(R.id.orders)
        (0 until list.childCount).map { list.getChildAt(it) }.first { textOf(it).contains(card) }.performClick()
        click(queue, R.id.openOrder)
        return (next(queue) as PickingOrderActivity).also { waitForText(it, title) }
    }

    private fun result(order: PickingOrderActivity) = order.findViewById<TextView>(R.id.result).text.toString()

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
        val order = openOrder(openQueue(), "Футболка чёрная", "WB-1234568")
        click(order, R.id.notFound)
        choose("Меньше, чем в системе")
        enter(1)
        waitFor("not found") { result(order).contains("Не хватает 1 шт «Футболка чёрная»") }
        assertEquals(1, field(9003, "9003-1", "partialShort"))
        // Reread: one unit less to take, and the frozen source offers a dobor.
        waitFor("dobor offered") { order.findViewById<Button>(R.id.dobor).visibility == View.VISIBLE }
        waitForText(order, "Взять 1 шт  ·  1 из 2")

        click(order, R.id.dobor)
        choose("Любой свободный короб")
        waitFor("dobor") { result(order).contains("возьмите: STR-100001 × 1") }
        assertEquals(0, field(9003, "9003-1", "partialShort"))
        assertEquals(2, field(9003, "9003-1", "picked"))
    }

    @Test
    fun aCardShortageIsPlacedOverItsOrdersAndACardDoborTakesItFromTheChosenBox() {
        val order = openOrder(openQueue(), "Футболка белая", "WB-1234567")
        click(order, R.id.notFound)
        choose("Не хватает по всей карточке")
        enter(1)
        waitFor("card shortage") { result(order).contains("Недостача записана: 1 из 1 шт") }
        assertEquals(1, field(9001, "9001-1", "partialShort"))
        assertEquals(0, field(9004, "9004-1", "partialShort"))

        waitFor("card dobor offered") { order.findViewById<Button>(R.id.cardDoborScope).visibility == View.VISIBLE }
        click(order, R.id.cardDoborScope)
        choose("STR-100001")
        waitFor("card dobor") { result(order).contains("Добор по карточке выполнен: 1 шт") }
        assertEquals(0, field(9001, "9001-1", "partialShort"))
        assertEquals(1, field(9001, "9001-1", "picked"))
    }

    @Test
    fun aWholeMissingBoxIsFrozenAndTheLineSwitchesToAnotherBox() {
        val order = openOrder(openQueue(), "Кружка", "OZ-7654321")
        click(order, R.id.notFound)
        choose("Нет всего короба BOX-000002")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("whole box") { result(order).contains("Короб BOX-000002 отмечен отсутствующим целиком") }
        assertEquals(1, field(9002, "9002-1", "notFoundQty"))

        // The frozen line offers the other box of its client.
        click(order, R.id.showAll)
        waitFor("reread line") { screenText(order).contains("Товар не найден") }
        val lines = order.findViewById<LinearLayout>(R.id.lines)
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
        assertEquals(14201, field(9002, "9002-1", "stockId"))
        assertEquals("c2-p201-s14201", order.summaryCardKey)
        assertTrue(field(9002, "9002-1", "notFoundQty") == 0)
    }
}
