/*
 * Drives the warehouse lookup screen opened from home. A client is chosen from the dialog shown on
 * opening, then products, cells and boxes are found by scanned input or by a typed code. open
 * signs in and returns the lookup screen. chooseClient waits for the client list, taps a name and
 * waits for the ready text. scan types into the buffer and presses accept. clickRowButton presses
 * a result-row button by its label.
 */
package ru.elmelix.tds

import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class WarehouseLookupTest : AppTest() {
    private fun open(): WarehouseLookupActivity {
        val home = signIn()
        click(home, R.id.warehouseLookup)
        return next(home) as WarehouseLookupActivity
    }

    private fun chooseClient(screen: WarehouseLookupActivity, name: String) {
        waitFor("client list") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // A name not in the list gives index -1, so a wrong name fails the test here or in the
        // wait that follows.
        shadowOf(dialog).clickOnItem(shadowOf(dialog).items.indexOf(name))
        waitForText(screen, screen.getString(R.string.lookup_ready))
    }

    private fun scan(screen: WarehouseLookupActivity, code: String) {
        type(screen, R.id.buffer, code)
        click(screen, R.id.accept)
    }

    private fun clickRowButton(screen: WarehouseLookupActivity, label: String) {
        val rows = screen.findViewById<LinearLayout>(R.id.lookupRows)
        val button = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it is Button && it.text.toString() == label }
        button.performClick()
    }

    @Test
    fun choosesAClientScansAProductAndPagesThroughItsPlaces() {
        val screen = open()
        chooseClient(screen, "ИП Петров")
        scan(screen, "4601234567893")
        // The product's places come in pages: the first page shows the incomplete notice with a
        // box and a second place.
        waitForText(screen, screen.getString(R.string.lookup_incomplete))
        waitForText(screen, "A-01-01\nBOX-000001")
        waitForText(screen, "A-01-02\nSTR-100001")
        clickRowButton(screen, screen.getString(R.string.lookup_more_places))
        waitForText(screen, screen.getString(R.string.lookup_observation))
        waitForText(screen, "A-02-01\nSTR-100002")
        waitForText(screen, "Доступно ФБС: 2")
        waitForText(screen, "B-01-01\nSTR-100003")
        // After paging, the first page's box is gone, so the next page replaces the rows instead
        // of adding to them.
        assertFalse(screenText(screen).contains("BOX-000001"))
    }

    @Test
    fun showsACellAndABoxWithoutAClient() {
        val screen = open()
        waitFor("client list") { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Dismissing the client choice leaves no client chosen, and cell and box codes are still
        // looked up.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        scan(screen, "CELL-A-01-02")
        waitForText(screen, "Ячейка A-01-02 · мест: 1")
        waitForText(screen, "Футболка чёрная\nTS-BLK-L · 4601234567909\nКоличество: 4")
        scan(screen, "STR-100004")
        waitForText(screen, "Короб STR-100004 · товаров: 1")
        waitForText(screen, "Клиент: ООО «Ромашка»\nМесто: A-01-01")
    }

    @Test
    fun findsByAManuallyTypedCode() {
        val screen = open()
        chooseClient(screen, "ООО «Ромашка»")
        click(screen, R.id.lookupManual)
        val field = screen.findViewById<EditText>(R.id.buffer)
        field.setText("MUG-350")
        // Enter on the field submits the typed code in place of the accept button that scan uses.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        waitForText(screen, "Кружка керамическая 350 мл")
        waitForText(screen, "A-01-01\nSTR-100004")
    }
}
