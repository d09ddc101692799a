/*
 * Signs in, opens the deal layout screen from home and picks a deal from the list dialog. It then
 * submits barcodes through the scan field and checks the per-item counts on screen against the
 * layout quantities stored in standIn's tenant.
 */
package ru.elmelix.tds

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class DealLayoutTest : AppTest() {
    private fun open(): DealLayoutActivity {
        val home = signIn()
        click(home, R.id.dealLayout)
        return next(home) as DealLayoutActivity
    }

    /**
     * Setting the text and firing IME_ACTION_DONE submits a code through the field's editor
     * action, with no button.
     */
    private fun scan(screen: DealLayoutActivity, code: String) {
        val field = screen.findViewById<EditText>(R.id.dl_scan)
        field.setText(code)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /** Chooses the deal with this label start in the deal list the screen shows. */
    private fun choose(screen: DealLayoutActivity, title: String) {
        // The deal list is an AlertDialog shown once deals load; the first item whose label begins
        // with title is clicked.
        waitFor("deal list") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val items = shadowOf(dialog).items
        shadowOf(dialog).clickOnItem(items.indexOfFirst { it.startsWith(title) })
        waitForText(screen, title)
    }

    /**
     * Walks the tenant's deals, layout boxes and items by id and barcodes; first() throws if any
     * step is missing.
     */
    private fun layoutItem(dealId: Int, box: String, barcode: String) =
        standIn.tenant(CABINET).getAsJsonArray("deals").map { it.asJsonObject }.first { it.get("id").asInt == dealId }
            .getAsJsonObject("layout").getAsJsonArray("boxes").map { it.asJsonObject }.first { it.get("barcode").asString == box }
            .getAsJsonArray("items").map { it.asJsonObject }.first { it.get("barcode").asString == barcode }

    @Test
    fun choosesADealAndLaysItemsIntoABox() {
        val screen = open()
        choose(screen, "ИП Петров")
        waitForText(screen, "WB-501-1 · 0 шт.")
        scan(screen, "WB-501-1")
        waitForText(screen, "Короб выбран")
        scan(screen, "4601234567893")
        scan(screen, "4601234567893")
        // Two scans of one barcode count 2 of 12, and once confirmed the stored qty is 2.
        waitForText(screen, "4601234567893 · 2 шт. из 12")
        waitForText(screen, "Подтверждено сервером")
        assertEquals(2, layoutItem(501, "WB-501-1", "4601234567893").get("qty").asInt)
    }

    @Test
    fun aRejectedScanLeavesTheQueueAndTheNextScanGoesThrough() {
        val screen = open()
        choose(screen, "ООО «Ромашка»")
        waitForText(screen, "Ozon FBO")
        scan(screen, "OZ-502-1")
        waitForText(screen, "Короб выбран")
        scan(screen, "4601234567893")
        // That scan is rejected, yet the queue moves on: the next product counts, and the checked
        // layout item stays at qty 0.
        waitForText(screen, "Подтверждено 0, отклонено 1")
        scan(screen, "4601234567916")
        waitForText(screen, "4601234567916 · 1 шт. из 24")
        assertEquals(0, layoutItem(502, "OZ-502-1", "4609876543213").get("qty").asInt)
    }
}
