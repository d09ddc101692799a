/*
 * Drives the cell-placement screen end to end: each test signs in, opens PlacementItemsActivity
 * from home, feeds codes through the scan buffer or a hardware Enter, and checks both the screen's
 * texts and the tenant data that standIn keeps for CABINET. The chip helper walks a list's view
 * tree for an exact address label. stock and inCell read product 201's rows back, so each
 * placement can be checked against the counts it should change. The tests cover suggested and
 * existing cells, the showcase with its reserve, a cell scanned before the product, escalation,
 * one action per Enter and an unknown barcode.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** «Раскладка по ячейкам»: the mug (4601234567916) has 12 units without a cell and 3 on the showcase (1 reserved). */
class PlacementItemsTest : AppTest() {
    /**
     * The screen the placement tile started; the cast fails the test if home started any other
     * activity.
     */
    private fun open(): PlacementItemsActivity {
        val home = signIn()
        click(home, R.id.placementItems)
        return next(home) as PlacementItemsActivity
    }

    /**
     * Typing and then pressing accept hands the screen the whole code in one submit, as a scanner
     * would.
     */
    private fun scan(screen: PlacementItemsActivity, code: String) {
        type(screen, R.id.buffer, code)
        click(screen, R.id.accept)
    }

    /** A hardware Enter (down and up) through the field. */
    private fun enter(screen: PlacementItemsActivity, field: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
        .forEach { screen.findViewById<View>(field).dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_ENTER)) }

    /**
     * The status line as a plain String, so it can be compared with equality or startsWith.
     */
    private fun result(screen: PlacementItemsActivity) = screen.findViewById<TextView>(R.id.result).text.toString()

    /**
     * Waits for an exact match; the label carries what is shown at the time, so a timeout reports
     * the text that appeared instead.
     */
    private fun waitForResult(screen: PlacementItemsActivity, text: String) =
        waitFor("\"$text\", shown: ${result(screen)}") { result(screen) == text }

    /** Clicks the chip of [list] that shows this address. */
    private fun tapChip(screen: PlacementItemsActivity, list: Int, address: String) {
        // True for a view whose own text is the address, or for any view below it that has one, so
        // a chip matches however many layouts wrap its label.
        fun has(v: View): Boolean = (v is TextView && v.text.toString() == address) ||
            (v is ViewGroup && (0 until v.childCount).any { has(v.getChildAt(it)) })
        // Only the list's direct children are candidates, and the first whose subtree matches is
        // clicked; fail throws when none does, and the cast to Nothing lets it sit on the right of
        // the elvis.
        val chips = screen.findViewById<ViewGroup>(list)
        ((0 until chips.childCount).map { chips.getChildAt(it) }.firstOrNull { has(it) } ?: fail("no chip $address") as Nothing)
            .performClick()
    }

    /** Presses a ±1/±10 button and checks the quantity it leaves. */
    private fun step(screen: PlacementItemsActivity, button: Int, expected: String) {
        // The quantity is read right after the click with no wait, so each button must change the
        // field at once.
        click(screen, button)
        assertEquals(expected, screen.findViewById<EditText>(R.id.pi_qty_input).text.toString())
    }

    /**
     * Product 201's row in placementStock; first throws if the tenant has no such row.
     */
    private fun stock(): JsonObject =
        standIn.tenant(CABINET).getAsJsonArray("placementStock").map { it.asJsonObject }.first { it.get("productId").asInt == 201 }

    /**
     * single fails the test when the address has no row for product 201 or more than one, so a
     * second placement into the same cell must add to the existing row.
     */
    private fun inCell(address: String): JsonObject =
        standIn.tenant(CABINET).getAsJsonArray("cellItems").map { it.asJsonObject }
            .single { it.get("address").asString == address && it.get("productId").asInt == 201 }

    @Test
    fun placesUnitsIntoASuggestedCellThenTheRestIntoAnExistingOne() {
        val screen = open()
        scan(screen, "4601234567916")
        waitForResult(screen, "Кружка керамическая 350 мл · 12 шт без ячейки")
        waitForText(screen, "24 шт")
        // Tapping a suggested chip fills both the chosen cell and the quantity, here all 12 units
        // without a cell.
        tapChip(screen, R.id.pi_suggested_list, "C-01-02")
        assertEquals("C-01-02", screen.findViewById<TextView>(R.id.pi_qty_cell).text.toString())
        assertEquals("12", screen.findViewById<EditText>(R.id.pi_qty_input).text.toString())
        // 13 is one more than the 12 without a cell, so the placement below is refused and the
        // result names the limit.
        step(screen, R.id.pi_qty_plus1, "13")
        click(screen, R.id.pi_place_btn)
        waitForResult(screen, "Без ячейки только 12 шт")
        // From 13: −10 gives 3, +10 gives 13, −1 gives 12, −10 gives 2, +1 gives 3, so each of the
        // four buttons is checked against the current value.
        step(screen, R.id.pi_qty_minus10, "3")
        step(screen, R.id.pi_qty_plus10, "13")
        step(screen, R.id.pi_qty_minus1, "12")
        step(screen, R.id.pi_qty_minus10, "2")
        step(screen, R.id.pi_qty_plus1, "3")
        click(screen, R.id.pi_place_btn)
        waitForResult(screen, "Размещено 3 шт в C-01-02")
        // 12 − 3 = 9 units stay without a cell, and the cell's row holds the 3.
        assertEquals(9, stock().get("unplaced").asInt)
        assertEquals(3, inCell("C-01-02").get("qty").asInt)

        scan(screen, "4601234567916")
        waitForResult(screen, "Кружка керамическая 350 мл · 9 шт без ячейки")
        // This time the cell comes from the list of cells that already hold the product.
        tapChip(screen, R.id.pi_existing_list, "C-01-02")
        assertEquals("Все 9 шт", screen.findViewById<TextView>(R.id.pi_all_btn).text.toString())
        // The new card's count, not the 3 placed before.
        assertEquals("9", screen.findViewById<EditText>(R.id.pi_qty_input).text.toString())
        // The all button places the 9 into the same row: 3 + 9 = 12, and nothing is left without a
        // cell.
        click(screen, R.id.pi_all_btn)
        waitForResult(screen, "Размещено 9 шт в C-01-02")
        assertEquals(0, stock().get("unplaced").asInt)
        assertEquals(12, inCell("C-01-02").get("qty").asInt)
        // One log entry per successful placement; the refused 13 added none.
        assertEquals(2, screen.findViewById<ViewGroup>(R.id.pi_log_list).childCount)
    }

    @Test
    fun placesTheWholeShowcaseWithItsReserveIntoASearchedCell() {
        val screen = open()
        scan(screen, "4601234567916")
        // 3 units on the showcase with 1 reserved leaves 2 free.
        waitForText(screen, "На витрине ФБС 3 шт. Свободно 2 шт")
        click(screen, R.id.pi_showcase_btn)
        waitForResult(screen, "Витрина ФБС: выберите ячейку, куда положить")
        // A lowercase query still finds the address C-01-01.
        type(screen, R.id.pi_cell_search_input, "c-01-01")
        waitForText(screen, "Найдено: 1")
        tapChip(screen, R.id.pi_cell_search_list, "C-01-01")
        // The showcase moves whole, reserve included: the button offers 3, not the 2 free.
        assertEquals("Все 3 шт", screen.findViewById<TextView>(R.id.pi_all_btn).text.toString())
        click(screen, R.id.pi_all_btn)
        waitForResult(screen, "Размещено 3 шт в C-01-01")
        // The reserve travels with the units: the cell gets 3, of which 1 is reserved.
        assertEquals(0, stock().get("showcase").asInt)
        assertEquals(3, inCell("C-01-01").get("qty").asInt)
        assertEquals(1, inCell("C-01-01").get("reserved").asInt)
    }

    @Test
    fun aCellScannedBeforeTheProductStaysChosen() {
        val screen = open()
        scan(screen, "4601234567916")
        waitFor("product card") { result(screen).startsWith("Кружка керамическая 350 мл") }
        // Clearing the product card makes the next scan start without a product.
        click(screen, R.id.pi_product_clear)
        scan(screen, "CELL-C-01-01")
        // Checked without waiting, so a cell scan is answered on the screen itself.
        assertEquals("Ячейка: C-01-01. Теперь отсканируйте товар.", result(screen))
        scan(screen, "4601234567916")
        waitFor("product card") { screen.findViewById<View>(R.id.pi_qty_section).visibility == View.VISIBLE }
        // The product scanned after the cell keeps that cell as the placement target.
        assertEquals("C-01-01", screen.findViewById<TextView>(R.id.pi_qty_cell).text.toString())
    }

    @Test
    fun escalatesAProblemToTheManager() {
        val screen = open()
        click(screen, R.id.pi_escalate_btn)
        // The dialog's own view is the reason field; the positive button sends it.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("Нет места в ячейке")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForResult(screen, "Менеджеру отправлено. Подойдёт. (менеджеру склада)")
        // single requires exactly one escalation to have been recorded.
        val sent = standIn.tenant(CABINET).getAsJsonArray("escalations").single().asJsonObject
        assertEquals("Нет места в ячейке", sent.get("reason").asString)
        assertEquals("items", sent.get("mode").asString)
    }

    @Test
    fun oneHardwareEnterActsOnce() {
        val screen = open()
        scan(screen, "4601234567916")
        waitFor("product card") { result(screen).startsWith("Кружка керамическая 350 мл") }
        // With a product card open, a typed code without the CELL- prefix is looked up as a cell.
        type(screen, R.id.buffer, "Z-99")
        enter(screen, R.id.buffer)
        // Checked right after one down-up pair, with no wait: the pair produced exactly one
        // lookup.
        assertEquals("Ячейка \"Z-99\" не найдена", result(screen))
        // More than there is: refused by the cabinet, nothing placed.
        scan(screen, "CELL-C-01-02")
        // The text shown after the cell scan, to compare with what is shown right after Enter.
        val shown = result(screen)
        type(screen, R.id.pi_qty_input, "99")
        enter(screen, R.id.pi_qty_input)
        // Unchanged right after Enter: the placement of 99 is answered later, and only the refusal
        // follows.
        assertEquals(shown, result(screen))
        waitFor("refusal") { result(screen).startsWith("Без ячейки только") }
    }

    @Test
    fun anUnknownBarcodeIsRefused() {
        val screen = open()
        scan(screen, "4600000000000")
        waitForResult(screen, "Товар с ШК 4600000000000 не найден")
        // An unknown barcode shows the empty state and hides the product card.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.pi_empty).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.pi_product_card).visibility)
    }
}
