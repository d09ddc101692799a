/*
 * Drives the inventory screen from home through a box scan, per-line counts and either a submit or
 * a stock write. It then checks the screen's messages and the boxes and inventoryDiscrepancies
 * JSON of standIn.tenant(CABINET). open signs in and follows home's inventory button, and scanBox
 * enters a code and waits for the second of two steps. After that, counts walks the line list for
 * its count fields. Several tests change a box's stock after the scan to provoke a recount, and
 * the two that switch inventoryCountProtection on switch it off again in finally.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class InventoryTest : AppTest() {
    private fun open(email: String = STOREKEEPER_EMAIL): InventoryActivity {
        val home = signIn(email)
        click(home, R.id.inventory)
        return next(home) as InventoryActivity
    }

    /**
     * Waits for the "step 2 of 2" text, so callers read count fields only once the scanned box's
     * lines are on screen.
     */
    private fun scanBox(screen: InventoryActivity, code: String) {
        type(screen, R.id.buffer, code)
        click(screen, R.id.accept)
        waitForText(screen, "Шаг 2 из 2")
    }

    /** The count fields of the lines, in line order. */
    private fun counts(screen: InventoryActivity): List<EditText> {
        val out = mutableListOf<EditText>()
        // Depth-first, with parents before children, so fields come out in view-tree order and an
        // EditText nested in another group is still collected.
        fun walk(v: View) {
            if (v is EditText) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(screen.findViewById(R.id.inv_lines))
        return out
    }

    /**
     * first throws NoSuchElementException when no box has this barcode, so a wrong code fails the
     * test at once.
     */
    private fun box(code: String) =
        standIn.tenant(CABINET).getAsJsonArray("boxes").map { it.asJsonObject }.first { it.get("barcode").asString == code }

    private fun discrepancies() = standIn.tenant(CABINET).getAsJsonArray("inventoryDiscrepancies")

    @Test
    fun scansCountsAndSubmitsABox() {
        val screen = open()
        scanBox(screen, "STR-100001")
        waitForText(screen, "Футболка чёрная")
        // Read before the submit, so the assertion below checks that the submit added exactly one
        // discrepancy.
        val before = discrepancies().size()
        // Each field takes focus before its text is set, as if tapped by an operator; zip pairs
        // the first two fields with 6 and 3 and ignores any further fields.
        counts(screen).zip(listOf("6", "3")).forEach { (field, value) -> field.requestFocus(); field.setText(value) }
        click(screen, R.id.inv_submit)
        waitForText(screen, "Футболка чёрная: ожидалось 4, факт 3")
        assertEquals(before + 1, discrepancies().size())
        // Item 1 still holds its expected 4 after a count of 3, so a plain submit records a
        // discrepancy without writing the count into stock.
        assertEquals(4, box("STR-100001").getAsJsonArray("items")[1].asJsonObject.get("qty").asInt)
        // The scanner types into the focused field: the scan field has it back.
        assertTrue(screen.findViewById<View>(R.id.buffer).isFocused)
    }

    @Test
    fun aCountOfChangedStockAsksForARecount() {
        val screen = open()
        scanBox(screen, "STR-100002")
        // Stock changed between scan and submit (here to 2) makes the count of 3 stale, which the
        // screen reports as a change after the scan.
        box("STR-100002").getAsJsonArray("items")[0].asJsonObject.addProperty("qty", 2)
        counts(screen).single().setText("3")
        click(screen, R.id.inv_submit)
        waitForText(screen, "Остаток короба изменился после скана")
    }

    @Test
    fun aProtectedCountOfChangedStockIsDroppedForARecount() {
        standIn.tenant(CABINET).addProperty("inventoryCountProtection", true)
        try {
            val screen = open()
            scanBox(screen, "STR-100002")
            // With protection on, the stale count is not kept: the screen drops back to step 1,
            // and a fresh scan offers to save the reconciliation while holding back the shortage.
            box("STR-100002").getAsJsonArray("items")[0].asJsonObject.addProperty("qty", 4)
            counts(screen).single().setText("3")
            click(screen, R.id.inv_submit)
            waitForText(screen, "Остаток короба изменился после скана")
            waitForText(screen, "Шаг 1 из 2")
            scanBox(screen, "STR-100002")
            assertEquals("Сохранить сверку и удержать недостачу", screen.findViewById<Button>(R.id.inv_submit).text.toString())
        } finally {
            // Runs even when an assertion above fails, so the flag does not stay on.
            standIn.tenant(CABINET).addProperty("inventoryCountProtection", false)
        }
    }

    @Test
    fun aManagerWritesTheCountIntoStock() {
        // Another account than the storekeeper default; the test calls it a manager, and its
        // screen offers inv_write.
        val screen = open("maria@acme.example")
        scanBox(screen, "STR-100004")
        counts(screen).single().setText("9")
        click(screen, R.id.inv_write)
        // The write asks for confirmation, and the positive button of the latest dialog accepts
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForText(screen, "Обновлено строк: 1.")
        assertEquals(9, box("STR-100004").getAsJsonArray("items")[0].asJsonObject.get("qty").asInt)
    }

    @Test
    fun showsTheDiscrepanciesAwaitingReview() {
        val screen = open()
        click(screen, R.id.inv_discrepancies)
        // STR-100003 is listed among the discrepancies awaiting review, with 6 expected and 5
        // counted.
        waitForText(screen, "Ожидалось: 6 шт, факт: 5 шт")
        waitForText(screen, "STR-100003")
    }

    @Test
    fun aProtectedCountLeftUnansweredIsRestoredAndResent() {
        standIn.tenant(CABINET).addProperty("inventoryCountProtection", true)
        try {
            val home = signIn()
            click(home, R.id.inventory)
            val intent = shadowOf(home).nextStartedActivity
            // Built through its own controller, so this activity can be paused, stopped and
            // destroyed while its submit is still unanswered.
            val first = Robolectric.buildActivity(InventoryActivity::class.java, intent).setup()
            val screen = first.get()
            scanBox(screen, "STR-100003")
            counts(screen).single().setText("4")
            val before = discrepancies().size()
            // The server holds the request while the screen is left.
            synchronized(standIn) {
                // Back and destroy both happen while the lock is held, so the submit's answer can
                // only arrive after the screen is gone.
                click(screen, R.id.inv_submit)
                screen.onBackPressed()
                first.pause().stop().destroy()
            }
            // The discrepancy still lands once the lock is released, so the held submit reached
            // the server even though no screen saw its answer.
            waitFor("the held submit") { discrepancies().size() == before + 1 }

            click(home, R.id.inventory)
            val again = next(home) as InventoryActivity
            waitForText(again, "Восстановлена неподтверждённая сверка")
            // The reopened screen restores the count typed before leaving and relabels submit as a
            // repeat of the saved reconciliation.
            assertEquals("4", counts(again).single().text.toString())
            assertEquals("Повторить сохранённую сверку", again.findViewById<Button>(R.id.inv_submit).text.toString())
            click(again, R.id.inv_submit)
            waitForText(again, "Футболка белая: ожидалось 5, факт 4")
            // The count is still before + 1 after the resend, so repeating the saved
            // reconciliation adds no second discrepancy.
            assertEquals(before + 1, discrepancies().size())
        } finally {
            standIn.tenant(CABINET).addProperty("inventoryCountProtection", false)
        }
    }
}
