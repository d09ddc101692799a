/*
 * Moves stock through MoveActivity and then reads the boxes and cellItems JSON of
 * standIn.tenant(CABINET). A scanned box goes whole into a cell, part of its items go into another
 * box, or items are laid out into a cell. scan types a code and presses accept, and pick chooses a
 * list row by product name and confirms a quantity. qty reads a product's quantity in a box and
 * gives 0 when the box has no line for it.
 */
package ru.elmelix.tds

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test

class MoveTest : AppTest() {
    private fun open(): MoveActivity {
        val home = signIn()
        click(home, R.id.move)
        return next(home) as MoveActivity
    }

    private fun scan(screen: MoveActivity, code: String) {
        type(screen, R.id.buffer, code)
        click(screen, R.id.accept)
    }

    /**
     * Flattens the texts of all TextViews under v, Buttons included, in view-tree order.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    /** Picks the item with this name and types the quantity. */
    private fun pick(screen: MoveActivity, name: String, qty: String) {
        val list = screen.findViewById<LinearLayout>(R.id.move_item_list)
        (0 until list.childCount).map { list.getChildAt(it) }.first { name in texts(it) }.performClick()
        type(screen, R.id.move_qty_input, qty)
        click(screen, R.id.move_item_confirm)
    }

    private fun box(code: String) =
        standIn.tenant(CABINET).getAsJsonArray("boxes").map { it.asJsonObject }.first { it.get("barcode").asString == code }

    private fun qty(code: String, productId: Int) =
        box(code).getAsJsonArray("items").map { it.asJsonObject }.firstOrNull { it.get("productId").asInt == productId }
            ?.get("qty")?.asInt ?: 0

    @Test
    fun movesAWholeBoxIntoACell() {
        val screen = open()
        scan(screen, "STR-100004")
        waitForText(screen, "Сейчас лежит: A-01-01")
        // After the whole-box button, the next scan is read as the destination, here a cell.
        click(screen, R.id.move_button_whole)
        scan(screen, "CELL-B-01-01")
        waitForText(screen, "A-01-01 → B-01-01")
        waitForText(screen, "✓ STR-100004 → B-01-01")
        assertEquals("B-01-01", box("STR-100004").get("location").asString)
    }

    @Test
    fun movesPartOfTheItemsIntoAnotherBox() {
        val screen = open()
        scan(screen, "STR-100003")
        waitForText(screen, "Короб найден")
        click(screen, R.id.move_button_whole)
        // The whole-box choice followed by a box scan leads to picking items for that box.
        scan(screen, "STR-100002")
        waitForText(screen, "Из STR-100003 → STR-100002")
        pick(screen, "Футболка белая", "2")
        waitForText(screen, "✓ 2 шт. «Футболка белая» → STR-100002")
        // 3 are left in STR-100003 and 5 are in STR-100002, so the 2 taken from one box show up in
        // the other.
        assertEquals(3, qty("STR-100003", 101))
        assertEquals(5, qty("STR-100002", 101))
    }

    @Test
    fun laysItemsOutIntoACell() {
        val screen = open()
        scan(screen, "STR-100001")
        waitForText(screen, "Короб найден")
        click(screen, R.id.move_button_items)
        pick(screen, "Футболка чёрная", "4")
        scan(screen, "CELL-A-02-01")
        waitForText(screen, "✓ 4 шт. «Футболка чёрная» → ячейка A-02-01")
        click(screen, R.id.move_item_finish)
        waitForText(screen, "Готово: разложено позиций из STR-100001 — 1")
        // Product 102 is gone from STR-100001, or at 0, once all 4 pieces are laid out.
        assertEquals(0, qty("STR-100001", 102))
        val laid = standIn.tenant(CABINET).getAsJsonArray("cellItems").map { it.asJsonObject }
            .single { it.get("address").asString == "A-02-01" && it.get("productId").asInt == 102 }
        assertEquals(4, laid.get("qty").asInt)
    }

    @Test
    fun anUnknownBoxShowsNotFound() {
        val screen = open()
        scan(screen, "STR-999999")
        waitForText(screen, "Короб STR-999999 не найден")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.move_not_found).visibility)
    }
}
