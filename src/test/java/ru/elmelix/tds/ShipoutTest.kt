/*
 * Drives the shipout screen: one supply is tapped, another is entered by its number, and both are
 * closed. The screen is destroyed before the close finishes. On reopening, the test expects the
 * close to be reported as done and checks the supplies' statuses in standIn's tenant data. It then
 * marks a handover for one supply and expects that supply to leave the handover list. supply reads
 * a record straight from that data, rowWith finds a row by any text inside it, and confirm presses
 * the positive button of the newest alert dialog.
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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class ShipoutTest : AppTest() {
    /**
     * first throws NoSuchElementException when the cabinet has no supply with that id.
     */
    private fun supply(id: Long) = standIn.tenant(CABINET).getAsJsonArray("fbsSupplies")
        .map { it.asJsonObject }.first { it.get("id").asLong == id }

    /** The row of [list] that shows [text]. */
    private fun rowWith(list: LinearLayout, text: String): ViewGroup =
        (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }.first { row ->
            buildString {
                // Collects the text of every TextView in the row, however deep, one per line, so a
                // row matches when any of its views holds the text.
                fun walk(v: View) {
                    if (v is TextView) appendLine(v.text)
                    if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
                }
                walk(row)
            }.contains(text)
        }

    private fun confirm() {
        // Only the most recent alert dialog is pressed, so this must follow directly after the
        // click that opens the confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun closesTappedAndScannedSuppliesAcrossLeavingAndMarksHandover() {
        val home = signIn()
        waitFor("shipout button") { home.findViewById<Button>(R.id.shipout).visibility == View.VISIBLE }
        click(home, R.id.shipout)
        // The screen is built from the started intent by hand so that its lifecycle can be ended
        // below while the close is still pending.
        val first = Robolectric.buildActivity(ShipoutActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val screen = first.get()
        waitForText(screen, "Коледино · поставка #57")
        rowWith(screen.findViewById(R.id.shipout_list), "поставка #57").performClick()
        // Entering #58 as if scanned adds a second supply to the one tapped above.
        type(screen, R.id.buffer, "#58")
        click(screen, R.id.accept)
        waitForText(screen, "Отмечена ООО «Ромашка»")
        click(screen, R.id.shipout_close)
        confirm()
        // The screen is left while the close is on its way; the operation is followed on return.
        first.pause().stop().destroy()
        waitFor("close operation") { standIn.tenant(CABINET).has("fbsCloseOperations") }
        click(home, R.id.shipout)
        val again = next(home)
        waitForText(again, "Закрыто 2 из 2")
        assertEquals("closed", supply(57).get("status").asString)
        assertEquals("closed", supply(58).get("status").asString)
        // #59 was never selected, so it stays assembled while only the two chosen supplies are
        // closed.
        assertEquals("assembled", supply(59).get("status").asString)

        waitForText(again, "Передача не отмечена")
        val row = rowWith(again.findViewById(R.id.shipout_handover), "поставка #57")
        // The last child of the handover row is the control that marks the handover.
        row.getChildAt(row.childCount - 1).performClick()
        confirm()
        // The marked supply leaves the handover queue when the list is read again.
        waitFor("#57 out of the handover queue") { !screenText(again).contains("поставка #57") }
        assertTrue(supply(57).has("handedOverAt"))
        assertTrue(screenText(again).contains("Подольск · поставка #56"))
    }
}
