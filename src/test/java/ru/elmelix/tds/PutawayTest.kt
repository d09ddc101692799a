/*
 * Tests the putaway screen: boxes of deal 505 waiting in the buffer are placed into cells after a
 * mixed-client check, or sent to packing, and each result is checked on screen and in the deal's
 * receivingPallets in the tenant data. Codes arrive either as type-and-accept or as a burst
 * appended to the field, which ScanBurstDetector submits once its debounce passes. open waits for
 * the buffer list to fill, because the later taps and scans need its cards.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.elmelix.tds.core.ScanBurstDetector

/** «Размещение»: the boxes of deal 505 wait in the buffer (STR-300001 and STR-300002). */
class PutawayTest : AppTest() {
    private fun open(): PutawayActivity {
        val home = signIn()
        click(home, R.id.putaway)
        val screen = next(home) as PutawayActivity
        // Waits for at least one card, so the tests start with the buffer loaded.
        waitFor("buffer list") { screen.findViewById<ViewGroup>(R.id.putaway_list).childCount > 0 }
        return screen
    }

    private fun scan(screen: PutawayActivity, code: String) {
        type(screen, R.id.buffer, code)
        click(screen, R.id.accept)
    }

    /** A scanner burst: the code is typed onto the field's text and the detector submits it. */
    private fun burst(screen: PutawayActivity, code: String) {
        // append adds the code to the field's current text, as a scanner's keystrokes do, so no
        // accept click is involved.
        screen.findViewById<EditText>(R.id.buffer).append(code)
        // Idling DEBOUNCE_MS + 10 ms of main-looper time lets the detector's quiet period end and
        // submit the code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScanBurstDetector.DEBOUNCE_MS + 10))
    }

    private fun result(screen: PutawayActivity) = screen.findViewById<TextView>(R.id.result).text.toString()

    /**
     * Flattens every deal's receivingPallets, a deal without them adding nothing, and takes the
     * first with the barcode; first throws when none has it.
     */
    private fun pallet(code: String): JsonObject =
        standIn.tenant(CABINET).getAsJsonArray("deals").map { it.asJsonObject }
            .flatMap { d -> d.getAsJsonArray("receivingPallets")?.map { it.asJsonObject } ?: emptyList() }
            .first { it.get("barcode").asString == code }

    /** Clicks the card of the buffer list that shows this barcode. */
    private fun tapCard(screen: PutawayActivity, code: String) {
        // An exact text match at any depth of the card's subtree.
        fun has(v: View): Boolean = (v is TextView && v.text.toString() == code) ||
            (v is ViewGroup && (0 until v.childCount).any { has(v.getChildAt(it)) })
        val list = screen.findViewById<ViewGroup>(R.id.putaway_list)
        ((0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { has(it) } ?: fail("no card $code") as Nothing)
            .performClick()
    }

    @Test
    fun placesABoxFromTheBufferIntoAFreeCellAfterTheMixCheck() {
        val screen = open()
        waitForText(screen, "ИП Петров · Сделка #505")
        // Tapping a card counts as scanning that box.
        tapCard(screen, "STR-300001")
        waitForText(screen, "Короб отсканирован")
        waitForText(screen, "Футболка чёрная")
        // A-01-01 holds goods of two clients: the mix check refuses, nothing is placed.
        scan(screen, "CELL-A-01-01")
        waitFor("mix refusal, shown: ${result(screen)}") { result(screen).startsWith("В ячейке уже") }
        // C-01-02 holds only loose units of another client (7 spoons of client 2): refused as well.
        standIn.tenant(CABINET).add("cellItems", JsonParser.parseString("""[{"address": "C-01-02", "productId": 202, "qty": 7}]"""))
        // Clearing the result makes the next startsWith wait for a fresh refusal, not the one
        // already shown.
        type(screen, R.id.result, "")
        scan(screen, "CELL-C-01-02")
        waitFor("mix refusal, shown: ${result(screen)}") { result(screen).startsWith("В ячейке уже") }
        // Both refusals leave the box in the buffer.
        assertEquals("buffer", pallet("STR-300001").get("status").asString)
        // Resetting the pending box hides its card, so the bursts below start from nothing.
        click(screen, R.id.putaway_pending_reset)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.putaway_pending_card).visibility)
        // Cell first, then the box, as the scanner types them into the field.
        burst(screen, "CELL-C-01-01")
        waitForText(screen, "Ячейка отсканирована")
        burst(screen, "STR-300001")
        waitFor("placed, shown: ${result(screen)}") { result(screen).startsWith("✓ STR-300001 → C-01-01") }
        waitForText(screen, "Ячейка закреплена")
        // The cell's summary now holds the placed box's goods.
        waitForText(screen, "Футболка чёрная — 4 шт")
        // Placement moves the box from buffer to stored, with the cell as its location.
        assertEquals("stored", pallet("STR-300001").get("status").asString)
        assertEquals("C-01-01", pallet("STR-300001").get("locationAddress").asString)
        // One history entry: the two refused attempts added none.
        assertEquals(1, screen.findViewById<ViewGroup>(R.id.putaway_history).childCount)
    }

    @Test
    fun packingModeSendsTheScannedBoxToPacking() {
        val screen = open()
        click(screen, R.id.putaway_mode_packing)
        // Switching to packing asks for confirmation; the positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("packing mode") { true }
        scan(screen, "STR-300002")
        waitFor("packed, shown: ${result(screen)}") { result(screen).startsWith("✓ STR-300002 → упаковка") }
        // Sent to packing, the box is marked packing with PACK-01 as its location.
        assertEquals("packing", pallet("STR-300002").get("status").asString)
        assertEquals("PACK-01", pallet("STR-300002").get("locationAddress").asString)
        assertEquals(1, screen.findViewById<ViewGroup>(R.id.putaway_history).childCount)
    }
}
