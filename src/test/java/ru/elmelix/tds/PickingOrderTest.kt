/*
 * Drives the picking order screen through Robolectric and checks both what the screen shows and
 * the order data held in standIn's CABINET tenant. Each test signs in, opens the picking queue
 * from home, taps a card and opens its order screen. The helpers follow one pattern: screen state
 * is found by walking view trees for text, and order state is read from standIn under its lock.
 * The first test chains three order screens, so each later step depends on the earlier order
 * already being finished. The second test checks the client filter and the intent sent to the
 * sheet scanner station.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class PickingOrderTest : AppTest() {
    /**
     * Waits for the text «Взять» before returning, so the cards are on the board before any test
     * taps one.
     */
    private fun openQueue(): PickingActivity {
        val home = signIn()
        click(home, R.id.picking)
        return (next(home) as PickingActivity).also { waitForText(it, "Взять") }
    }

    /**
     * Finds the order by id in the tenant's order list; first throws NoSuchElementException if no
     * id matches, and this call takes no lock itself.
     */
    private fun order(id: Int) = standIn.tenant(CABINET).getAsJsonArray("orders")
        .map { it.asJsonObject }.first { it.get("id").asInt == id }

    /**
     * Reads picked of the order's first line only, under the standIn lock, so the read is
     * serialized with any other code that synchronizes on the same object.
     */
    private fun picked(orderId: Int) = synchronized(standIn) {
        order(orderId).getAsJsonArray("lines")[0].asJsonObject.get("picked").asInt
    }

    /**
     * Clicks the first child of the orders list whose combined text contains text, and throws if
     * none does.
     */
    private fun tapCard(queue: PickingActivity, text: String) {
        val list = queue.findViewById<LinearLayout>(R.id.orders)
        (0 until list.childCount).map { list.getChildAt(it) }.first { textOf(it).contains(text) }.performClick()
    }

    /**
     * Joins the text of every TextView in the tree depth first, one per line, so a card matches on
     * any of its labels.
     */
    private fun textOf(v: View): String = buildString {
        if (v is TextView) appendLine(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) append(textOf(v.getChildAt(i)))
    }

    /** Opens the order of the card showing [text] and waits for its lines. */
    private fun openOrder(queue: PickingActivity, text: String, title: String): PickingOrderActivity {
        tapCard(queue, text)
        click(queue, R.id.openOrder)
        return (next(queue) as PickingOrderActivity).also { waitForText(it, title) }
    }

    private fun result(order: PickingOrderActivity) = order.findViewById<TextView>(R.id.result).text.toString()

    /**
     * Waits until the newest AlertDialog is showing before pressing its positive button, because
     * getLatestAlertDialog may still return null or an older dialog.
     */
    private fun confirmLatest() {
        waitFor("dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun scansTakesAQuantityMarksTheCardDoneMovesOnAndPauses() {
        val queue = openQueue()
        val first = openOrder(queue, "Футболка белая", "WB-1234567")
        type(first, R.id.buffer, "4601234567893")
        click(first, R.id.accept)
        // One scan of the item code must show 1 of 2 collected and set picked on order 9001 to 1.
        waitFor("scan") { result(first).contains("собрано 1 из 2") }
        assertEquals(1, picked(9001))

        // The manual quantity, once confirmed, takes the remaining unit, so picked reaches 2 and
        // the order is reported done.
        click(first, R.id.manualQty)
        confirmLatest()
        waitFor("manual quantity") { picked(9001) == 2 }
        waitFor("order done") { result(first).contains("Заказ собран") }

        // The next started activity is polled for before next() is called, because the switch to
        // the following order happens asynchronously.
        click(first, R.id.nextOrder)
        waitFor("next order") { shadowOf(first).peekNextStartedActivity() != null }
        val second = next(first) as PickingOrderActivity
        waitForText(second, "WB-1234569")
        assertTrue(first.isFinishing)

        // cardScope only becomes visible after the screen loads, hence the wait; confirming it
        // takes the whole card, 3 of 3, and order 9004 turns picked.
        waitFor("card scope") { second.findViewById<Button>(R.id.cardScope).visibility == View.VISIBLE }
        click(second, R.id.cardScope)
        confirmLatest()
        waitFor("card done") { result(second).contains("Карточка собрана: подтверждено 3 из 3 шт") }
        assertEquals(3, picked(9004))
        assertEquals("picked", synchronized(standIn) { order(9004).get("status").asString })

        // The queue activity is still alive under the order screens, so the third order opens from
        // it; pause finishes the screen and stores status paused.
        val third = openOrder(queue, "Футболка чёрная", "WB-1234568")
        click(third, R.id.pause)
        waitFor("paused") { third.isFinishing }
        assertEquals("paused", synchronized(standIn) { order(9003).get("status").asString })
    }

    @Test
    fun theOrderScreenGetsTheListsClientAndOpensTheSheetsScannerStation() {
        val queue = openQueue()
        click(queue, R.id.filterClient)
        waitFor("client list") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val clients = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        clients.clickOnItem(clients.items.indexOfFirst { it.contains("Ромашка") })
        waitFor("client filter") { !screenText(queue).contains("Футболка") }
        val order = openOrder(queue, "Кружка", "OZ-7654321")
        // The opened screen carries the card's client id, expected here as 2.
        assertEquals(2, order.cardClientId)
        waitFor("scanner button") { order.findViewById<Button>(R.id.scanner).visibility == View.VISIBLE }
        click(order, R.id.scanner)
        // The sheet and order ids travel as int extras, and 0 is the fallback that getIntExtra
        // would return if an extra were absent.
        val station = shadowOf(order).nextStartedActivity
        assertEquals(FbsScannerActivity::class.java.name, station.component!!.className)
        assertEquals(701, station.getIntExtra(FbsScannerActivity.EXTRA_SHEET_ID, 0))
        assertEquals(9002, station.getIntExtra(FbsScannerActivity.EXTRA_ORDER_ID, 0))
    }
}
