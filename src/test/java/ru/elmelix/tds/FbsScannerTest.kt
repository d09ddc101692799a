package ru.elmelix.tds

import android.os.Looper
import android.view.KeyEvent
import android.widget.EditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FbsScannerTest : AppTest() {
    /** Picked count of the order's first line (each test of this shared stand-in picks its own order). */
    private fun picked(orderId: Long) = standIn.tenant(CABINET).getAsJsonArray("orders")
        .map { it.asJsonObject }.first { it.get("id").asLong == orderId }
        .getAsJsonArray("lines")[0].asJsonObject.get("picked").asInt

    private fun station(): FbsScannerActivity {
        val home = signIn()
        return launch(FbsScannerActivity::class.java, FbsScannerActivity.intentFor(home, 701, 9001))
    }

    /** A hardware scanner: the code arrives in one burst and is sent when the burst settles. */
    private fun scan(screen: FbsScannerActivity, code: String) {
        type(screen, R.id.buffer, code)
        // Advancing the main looper clock by 300 ms runs any send scheduled within that time after
        // the last keystroke.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun loadsStateSendsScanAndShowsItsPrompt() {
        val screen = station()
        waitForText(screen, "Заказ WB-1234567: Футболка белая — осталось 2")
        scan(screen, "4601234567893")
        waitForText(screen, "Заказ WB-1234567: Футболка белая — осталось 1")
        waitForText(screen, "Скан принят")
        // One accepted scan takes the remaining count from 2 to 1 and the picked count to 1.
        assertEquals(1, picked(9001))
    }

    @Test
    fun networkErrorKeepsScanIdForRetryTypedWithEnter() {
        val screen = station()
        waitForText(screen, "Станция готова")
        val session = screen.getSharedPreferences("tds-session", 0)
        val cabinet = session.getString("baseUrl", null)
        // No network: the cabinet's name does not resolve.
        session.edit().putString("baseUrl", "https://acme.offline.example").commit()
        scan(screen, "4601234567916")
        // Reads the private field retryScanId by reflection, so renaming it breaks this test.
        val retryId = screen.javaClass.getDeclaredField("retryScanId").apply { isAccessible = true }
        waitFor("network error") { retryId.get(screen) != null }
        val kept = retryId.get(screen) as String
        // The cabinet address is restored before the resend so that only the first attempt fails.
        session.edit().putString("baseUrl", cabinet).commit()

        // The operator types the same code by hand and presses Enter.
        val buffer = screen.findViewById<EditText>(R.id.buffer)
        buffer.setText("4601234567916")
        // A full Enter press, down then up, on the buffer is how the hand-typed code gets sent.
        buffer.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        buffer.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        waitForText(screen, "Скан принят")
        val scans = standIn.tenant(CABINET).getAsJsonArray("fbsScannerSessions")
            .flatMap { it.asJsonObject.getAsJsonArray("scans") }
        // Across all sessions there must be exactly one scan of this code, carrying the kept id,
        // so the resend reused the id and did not add a second record.
        assertEquals(listOf(kept), scans.filter { it.asJsonObject.get("value").asString == "4601234567916" }
            .map { it.asJsonObject.get("scanId").asString })
        assertEquals(1, picked(9002))
    }
}
