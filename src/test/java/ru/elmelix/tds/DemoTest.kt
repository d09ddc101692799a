/*
 * Opens DesignPreviewActivity by class name and, from it, the receiving and picking demo screens.
 * A scan is simulated by typing into the buffer field and tapping accept. The receiving test
 * switches the demo network off through the banner, queues a scan, then flushes it. The picking
 * test goes from the queue screen to the order screen, through a next-order restart and a
 * repeat-scan confirm dialog.
 */
package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The demo screens the design preview opens: the real screens against DemoWarehouse, nobody signed in. */
class DemoTest : AppTest() {
    /**
     * The intent carries an explicit component name on the test application.
     */
    private fun preview(): DesignPreviewActivity = launch(
        DesignPreviewActivity::class.java,
        Intent().setClassName(RuntimeEnvironment.getApplication(), "ru.elmelix.tds.DesignPreviewActivity"),
    )

    /**
     * click idles the main looper, so the accept handler has run by the time this returns.
     */
    private fun scan(screen: Activity, code: String) {
        type(screen, R.id.buffer, code)
        click(screen, R.id.accept)
    }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** The demo banner; a tap takes the demo warehouse off line or back. */
    private fun banner(screen: Activity): TextView {
        // Depth-first search for the first TextView whose text starts with the banner prefix;
        // error fails the test if none is shown.
        fun find(v: View): TextView? = when {
            v is TextView && v.text.startsWith("УЧЕБНЫЙ РЕЖИМ") -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(screen.window.decorView) ?: error("no demo banner")
    }

    @Test
    fun receivingDemoTakesPalletAndProductsAndQueuesScansWhileOffline() {
        val preview = preview()
        click(preview, R.id.receiving)
        // The first session row starts the receiving demo; next() launches it from the intent the
        // preview recorded.
        preview.findViewById<LinearLayout>(R.id.sessions).getChildAt(0).performClick()
        val screen = next(preview) as ReceivingDemoActivity
        assertEquals("Приёмка DEMO-104", text(screen, R.id.title))
        type(screen, R.id.cell, "A-01-02-03")
        // The labels leave "по последней сверке" once the demo session is read.
        waitForText(screen, "ШТ ПРИНЯТО")
        // The pallet scan binds the cell typed above, then one product scan accepts a unit.
        scan(screen, "STR-000104")
        waitForText(screen, "Паллет STR-000104 · ячейка A-01-02-03")
        scan(screen, "DEMO-001")
        waitForText(screen, "Принято 1 шт")

        // With the network off, a quantity-five scan is only saved: one pending in this session,
        // and the total stays 1.
        banner(screen).performClick()
        assertEquals("УЧЕБНЫЙ РЕЖИМ · сеть: выкл", banner(screen).text.toString())
        click(screen, R.id.qtyFive)
        scan(screen, "DEMO-002")
        waitForText(screen, "сохранено: 1 · этой сессии: 1")
        assertEquals("1", text(screen, R.id.receiving_counter_total))

        // Back online, flush sends the saved scan: pending drops to 0 and the total becomes 1 + 5
        // = 6.
        banner(screen).performClick()
        click(screen, R.id.flush)
        waitForText(screen, "сохранено: 0 · этой сессии: 0")
        waitFor("session total") { text(screen, R.id.receiving_counter_total) == "6" }
        assertTrue(text(screen, R.id.queue).startsWith("Подтверждено на этой странице: 6 шт"))
    }

    @Test
    fun pickingDemoScansTheSelectedCardThenTheOrderScreenItsLinesAndNextOrder() {
        val preview = preview()
        click(preview, R.id.picking)
        val queue = next(preview) as PickingDemoActivity
        waitForText(queue, "Взять 2 шт  ·  1 из 3")
        queue.findViewById<LinearLayout>(R.id.orders).getChildAt(0).performClick()
        waitForText(queue, "Скан засчитается по: Футболка базовая")
        // One scan counts toward the selected card's product, taking it from 1 to 2 of 3 and
        // emptying the queue.
        scan(queue, "DEMO-001")
        waitForText(queue, "Футболка базовая — собрано 2 из 3")
        waitForText(queue, "Принято 2 из 3")
        waitForText(queue, "Очередь пуста")

        // The order screen counts 2 of 4 units; a DEMO-002 scan completes that line.
        click(queue, R.id.openOrder)
        val order = next(queue) as WorkflowDemoActivity
        waitForText(order, "Собрано 2 из 4")
        scan(order, "DEMO-002")
        waitForText(order, "Кроссовки — собрано 1 из 1")
        click(order, R.id.nextOrder)
        waitFor("next order") { shadowOf(order).peekNextStartedActivity() != null }

        // The demo has one order: it comes next while a unit is left.
        val again = next(order) as WorkflowDemoActivity
        waitForText(again, "Собрано 3 из 4")
        // The last unit was just scanned in another session: the demo asks whether it is another one.
        scan(again, "DEMO-001")
        // waitFor polls until the latest dialog is showing; its positive button accepts the unit,
        // giving 4 of 4.
        waitFor("repeat question") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForText(again, "Собрано 4 из 4")
        click(again, R.id.nextOrder)
        // With every unit collected, next order shows the no-more-orders string.
        waitForText(again, again.getString(R.string.picking_no_more_orders))
    }
}
