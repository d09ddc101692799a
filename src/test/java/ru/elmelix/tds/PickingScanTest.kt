/*
 * Tests scanning on the queue screen itself: tapping a card selects it, a code is typed into the
 * buffer and accepted, and then the answer text and the line counters in standIn are checked.
 * line() finds one line by order id and lineId, and picked() reads that line under the standIn
 * lock. The tests cover a single scan, quantity mode spread over two orders, a refused code from
 * another card, and a confirmation asked before counting a recent scan from another session. An
 * offline queue is also covered: its entries are sent on flush, or settled by receipt when the
 * server's reply was lost.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class PickingScanTest : AppTest() {
    private fun openQueue(): PickingActivity {
        val home = signIn()
        click(home, R.id.picking)
        return (next(home) as PickingActivity).also { waitForText(it, "Взять") }
    }

    /**
     * This is a two-level lookup in which first throws if either the order or the line id is
     * missing; it takes no lock, so its callers take it.
     */
    private fun line(orderId: Int, lineId: String) = standIn.tenant(CABINET).getAsJsonArray("orders")
        .map { it.asJsonObject }.first { it.get("id").asInt == orderId }
        .getAsJsonArray("lines").map { it.asJsonObject }.first { it.get("lineId").asString == lineId }

    private fun picked(orderId: Int, lineId: String) = synchronized(standIn) { line(orderId, lineId).get("picked").asInt }

    /** Taps the card of the board that shows [text]. */
    private fun tapCard(queue: PickingActivity, text: String) {
        val list = queue.findViewById<LinearLayout>(R.id.orders)
        (0 until list.childCount).map { list.getChildAt(it) }.first { textOf(it).contains(text) }.performClick()
    }

    private fun textOf(v: View): String = buildString {
        if (v is TextView) appendLine(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) append(textOf(v.getChildAt(i)))
    }

    private fun scan(queue: PickingActivity, code: String) {
        type(queue, R.id.buffer, code)
        click(queue, R.id.accept)
    }

    private fun answer(queue: PickingActivity) = queue.findViewById<TextView>(R.id.answer).text.toString()

    @Test
    fun scansTheSelectedCardOnceAndTakesTheRestAsAQuantityBatch() {
        val queue = openQueue()
        tapCard(queue, "Кружка керамическая")
        scan(queue, "4601234567916")
        waitFor("scan accepted") { answer(queue).contains("— собрано") }
        assertEquals(1, picked(9002, "9002-1"))
        // The finished card goes to the completed list.
        assertEquals("Собрано: 1", queue.findViewById<Button>(R.id.showCompleted).text.toString())

        // Quantity mode: one scan, then the total taken; the rest goes over two orders in one batch.
        click(queue, R.id.scanModeQty)
        tapCard(queue, "Футболка белая")
        scan(queue, "4601234567893")
        waitFor("quantity question") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(ask).view as EditText).setText("4")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("batch applied") { answer(queue).contains("собрано 2 из 3") }
        assertEquals(2, picked(9001, "9001-1"))
        assertEquals(2, picked(9004, "9004-1"))
    }

    @Test
    fun aCodeOfAnotherCardIsRefusedAndLeavesTheScanFieldEmpty() {
        val queue = openQueue()
        tapCard(queue, "Футболка белая")
        // The mug's code does not belong to the selected card, so the scan is refused and the
        // buffer is emptied for the next code.
        scan(queue, "4601234567916")
        waitFor("refused") { answer(queue).contains("Код не совпадает с выбранной карточкой") }
        assertEquals("", queue.findViewById<EditText>(R.id.buffer).text.toString())
    }

    @Test
    fun aRecentScanFromAnotherSessionIsCountedOnlyAfterConfirmation() {
        val queue = openQueue()
        synchronized(standIn) {
            // Stores a lastScan from a different session with an actor id and the current Unix
            // time in seconds, so the next scan of this line counts as a recent repeat.
            line(9002, "9002-2").add("lastScan", com.google.gson.JsonObject().apply {
                addProperty("session", "another-terminal")
                addProperty("actorId", 8)
                addProperty("at", System.currentTimeMillis() / 1000)
            })
        }
        tapCard(queue, "Набор ложек")
        scan(queue, "4609876543213")
        waitFor("repeat question") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Nothing is counted while the question is open; the unit is added only after the positive
        // button is pressed.
        assertEquals(0, picked(9002, "9002-2"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("confirmed repeat") { answer(queue).contains("— собрано") }
        assertEquals(1, picked(9002, "9002-2"))
    }

    @Test
    fun offlineScansWaitInTheQueueAndLostAnswersAreSettledByReceipt() {
        val queue = openQueue()
        tapCard(queue, "Футболка чёрная")
        // With pickScanOutage set to down, the scan is not accepted, and the queue screen keeps it
        // locally, so the flush button shows one pending.
        synchronized(standIn) { standIn.tenant(CABINET).addProperty("pickScanOutage", "down") }
        scan(queue, "4601234567909")
        waitFor("queued offline") { answer(queue).contains("скан сохранён и уйдёт сам") }
        assertEquals("Отправить очередь · 1", queue.findViewById<Button>(R.id.flush).text.toString())
        synchronized(standIn) { standIn.tenant(CABINET).remove("pickScanOutage") }
        // After the outage flag is removed, flush sends the stored scan, so picked goes from 1 to
        // 2 and pendingCount drops to 0.
        click(queue, R.id.flush)
        waitFor("flushed") { picked(9003, "9003-1") == 2 }
        waitFor("queue emptied") { queue.queue.pendingCount() == 0 }

        // The order screen's scan reaches the server but its answer is lost: it can't be sent
        // again, so the queue screen settles it by its receipt.
        click(queue, R.id.openOrder)
        val order = next(queue) as PickingOrderActivity
        waitForText(order, "Футболка чёрная")
        synchronized(standIn) { standIn.tenant(CABINET).addProperty("pickScanOutage", "answerLost") }
        type(order, R.id.buffer, "4601234567909")
        click(order, R.id.accept)
        waitFor("scan sent") { picked(9003, "9003-1") == 3 }
        // Waiting for sending to clear ensures the order screen has handled the lost reply before
        // the queue count is read.
        waitFor("order screen done") { !order.sending }
        synchronized(standIn) { standIn.tenant(CABINET).remove("pickScanOutage") }
        assertEquals(1, queue.queue.pendingCount())
        click(queue, R.id.flush)
        // Flush checks the stored scan's receipt instead of sending it again, so picked stays at 3
        // and the queue empties.
        waitFor("receipt check") { answer(queue).contains("Подтверждено сохранённых сканов: 1") }
        assertEquals(0, queue.queue.pendingCount())
        assertEquals(3, picked(9003, "9003-1"))
    }
}
