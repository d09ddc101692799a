/*
 * Checks the picking queue board on one screen, with steps that run in order and each start from
 * the board the previous step left. The steps cover cards loaded over two pages with a summary
 * line, text search, a client filter, narrowing by a scanned box code, and the note shown after an
 * order is cancelled on the server side.
 */
package ru.elmelix.tds

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class PickingQueueTest : AppTest() {
    private fun openQueue(): PickingActivity {
        val home = signIn()
        click(home, R.id.picking)
        return next(home) as PickingActivity
    }

    /**
     * This is an unlocked lookup by id; the caller wraps its write in synchronized(standIn).
     */
    private fun order(id: Int) = standIn.tenant(CABINET).getAsJsonArray("orders")
        .map { it.asJsonObject }.first { it.get("id").asInt == id }

    @Test
    fun loadsPagedCardsSearchesFiltersByClientAndPlaceAndExplainsGoneOrders() {
        val queue = openQueue()
        // Four cards come in two pages of three.
        waitForText(queue, "Набор ложек")
        waitForText(queue, "Заказов: 4 · единиц 10 · осталось собрать 9 · карточек 4 из 4")

        click(queue, R.id.toggleFilters)
        type(queue, R.id.search, "кружка")
        // Advances the main looper's clock by 500 ms so that search work posted with a delay runs;
        // clearing the field below needs the same step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitFor("searched board") { !screenText(queue).contains("Футболка белая") }
        waitForText(queue, "Кружка керамическая")
        type(queue, R.id.search, "")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitForText(queue, "Футболка белая")

        click(queue, R.id.filterClient)
        waitFor("client list") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val clients = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        clients.clickOnItem(clients.items.indexOfFirst { it.contains("Ромашка") })
        waitFor("client filter") { !screenText(queue).contains("Футболка белая") }
        assertEquals("ООО «Ромашка»", queue.findViewById<Button>(R.id.filterClient).text.toString())
        waitForText(queue, "Набор ложек")

        // A box code of a loaded card narrows the board to that place.
        type(queue, R.id.buffer, "BOX-000003")
        click(queue, R.id.accept)
        // The answer names the box, its order and one position, and the other card of the same
        // client drops off the board.
        waitForText(queue, "Короб BOX-000003: заказ Заказ #9002, позиций 1")
        assertFalse(screenText(queue).contains("Кружка керамическая"))
        assertEquals(View.VISIBLE, queue.findViewById<Button>(R.id.placeOnly).visibility)

        // An order cancelled meanwhile leaves the board with the server's reason.
        synchronized(standIn) { order(9002).addProperty("status", "cancelled") }
        // Refresh rereads the orders; the cancelled one leaves the board, and its number with the
        // reason text appears in the note.
        click(queue, R.id.refresh)
        waitFor("gone note") { queue.findViewById<TextView>(R.id.note).text.contains("OZ-7654321 — отменил наш менеджер") }
        waitFor("empty board") { !screenText(queue).contains("Набор ложек") }
    }
}
