/*
 * Opens the mark-duplicate screen from home through an ActivityController, picks a printer in the
 * shared chooser and scans marks. It then checks the screen's texts, the retry button and the
 * kizDuplicates records of standIn.tenant(CABINET). choosePrinter pauses and resumes the screen
 * after the chooser finishes, and the printer line is read only after that cycle. One test brings
 * the chosen station's print program back by setting online on the second printStations entry,
 * then checks and retries the copy. The other test scans one mark twice to see the second copy
 * refused.
 */
package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** Home → Дубль ЧЗ: printer of the workplace, scan of a mark, its physical copy checked and retried. */
class KizDuplicateTest : AppTest() {
    private val mark = "0104601234567916215QWERTY"

    private fun tenant() = standIn.tenant(CABINET)

    /** Opens the screen from home, keeping its controller so it can be paused and resumed. */
    private fun duplicate(): ActivityController<KizDuplicateActivity> {
        val home = signIn()
        click(home, R.id.kizDuplicate)
        val intent = shadowOf(home).nextStartedActivity
        val screen = Robolectric.buildActivity(KizDuplicateActivity::class.java, intent).setup()
        // The screen starts with no printer chosen, and the wait makes later steps start from that
        // known state.
        waitForText(screen.get(), "не выбран — нажмите «Выбрать принтер»")
        return screen
    }

    /** Picks the printer in the shared chooser and comes back to the screen. */
    private fun choosePrinter(screen: ActivityController<KizDuplicateActivity>, name: String) {
        click(screen.get(), R.id.kd_printer_choose)
        val chooser = next(screen.get())
        val rows = chooser.findViewById<LinearLayout>(R.id.shared_printer_rows)
        // Rows are matched by prefix because a row's text goes on past the printer's name; the
        // list fills asynchronously, hence the wait below.
        fun row() = (0 until rows.childCount).map { rows.getChildAt(it) as Button }.firstOrNull { it.text.startsWith(name) }
        waitFor("printer $name") { row() != null }
        row()!!.performClick()
        assertTrue(chooser.isFinishing)
        // Pausing and resuming takes the screen through onResume again, where it shows the printer
        // picked in the chooser.
        screen.pause().resume()
    }

    private fun scan(screen: Activity, code: String) {
        screen.findViewById<EditText>(R.id.buffer).apply {
            setText(code)
            // Scans on this screen end with the keyboard's done action instead of an accept
            // button.
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
    }

    @Test
    fun copyIsRequestedThenCheckedAndRetriedOnceThePrintProgramIsBack() {
        val controller = duplicate()
        val screen = controller.get()
        choosePrinter(controller, "Приёмка 58×40")
        // The chosen printer is shown without a connection, which sets up the failed copy below.
        waitForText(screen, "Приёмка 58×40 · 58×40 · 300 dpi · нет связи")

        scan(screen, mark)
        waitForText(screen, "Нет связи с программой печати")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.kd_retry).visibility)
        // No kizDuplicates array exists yet, so a copy that failed for lack of connection leaves
        // no operation on the server.
        assertTrue(tenant().getAsJsonArray("kizDuplicates") == null)

        // The print program of the station comes back.
        tenant().getAsJsonArray("printStations")[1].asJsonObject.addProperty("online", true)
        click(screen, R.id.kd_check)
        // A check after the station comes back reports the operation as not yet accepted, so only
        // the retry sends it.
        waitForText(screen, "Операция ещё не принята сервером")
        click(screen, R.id.kd_retry)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForText(screen, "Копия передана на принтер")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.kd_retry).visibility)
        // single fails unless exactly one operation exists; that operation carries the chosen
        // printer's id and the signed-in storekeeper as actor.
        val op = tenant().getAsJsonArray("kizDuplicates").single().asJsonObject
        assertEquals("pr-3", op.get("printerId").asString)
        assertEquals(STOREKEEPER.toLong(), op.get("actorId").asLong)
    }

    @Test
    fun markIsCopiedOnlyOnce() {
        val controller = duplicate()
        val screen = controller.get()
        choosePrinter(controller, "Этикетки 58×40")
        // The screen has the cabinet's print settings (and so the chosen printer) before the scan.
        waitForText(screen, "Этикетки 58×40 · 58×40 · 203 dpi")
        scan(screen, "0104601234567916215ONCE")
        waitForText(screen, "Копия передана на принтер")
        // The same mark a second time is answered as already printed, and no retry is offered.
        scan(screen, "0104601234567916215ONCE")
        waitForText(screen, "Дубль этой марки уже печатали")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.kd_retry).visibility)
    }
}
