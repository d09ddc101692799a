/*
 * Launches DesignPreviewActivity by class name, optionally with a "screen" extra, and walks its
 * screens with sample data. The first test opens each home entry and returns with back, then opens
 * the extra-only screens and the session screen. It ends by following the sign-in button into
 * LoginActivity and a code sign-in with standIn. The second test drives the scanner test screen:
 * emulated scan, samples, clear and analysis. explained() recognises the dialog the preview shows
 * for work it cannot do.
 */
package ru.elmelix.tds

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The design preview of the ".codex" build, started as LoginActivity starts it there. */
class DesignPreviewTest : AppTest() {
    /**
     * A null screen leaves the extra out, so the preview opens on its home.
     */
    private fun preview(screen: String? = null): DesignPreviewActivity {
        val intent = Intent().setClassName(RuntimeEnvironment.getApplication(), "ru.elmelix.tds.DesignPreviewActivity")
        screen?.let { intent.putExtra("screen", it) }
        return launch(DesignPreviewActivity::class.java, intent)
    }

    /**
     * Matches a Button by exact text, depth-first from the decor view; error fails the test if
     * none matches.
     */
    private fun button(activity: Activity, label: String): Button {
        fun find(v: View): Button? = when {
            v is Button && v.text.toString() == label -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView) ?: error("no button \"$label\"")
    }

    /**
     * True only when the latest dialog is showing and carries the explanation title; no dialog
     * gives false.
     */
    private fun explained(): Boolean = ShadowAlertDialog.getLatestAlertDialog()
        ?.let { it.isShowing && shadowOf(it).title == "Пример интерфейса" } == true

    @Test
    fun opensOnHomeShowsEachScreenWithSampleDataAndSignsInToTheCabinet() {
        val preview = preview()
        waitForText(preview, "ПРЕДПРОСМОТР · учебные данные")
        waitForText(preview, "Версия Codex")
        // For each entry: click, wait for its sample, check the preview marker is still shown,
        // then back must bring home's sign-in text again before the next entry.
        mapOf(
            R.id.receiving to "Приёмка #104",
            R.id.putaway to "STR-1000002",
            R.id.receivingV2 to "STR-1000007",
            R.id.placementItems to "E2-17-1-2",
            R.id.move to "Последние перемещения".uppercase(),
            R.id.inventory to "Футболка базовая: ожидалось 5, факт 4",
            R.id.packing to "987654",
            R.id.kizDuplicate to "Xprinter · 58×40 · 203 dpi",
            R.id.testScan to "Проверка сканера Честного знака",
            R.id.logout to "Вход той же учётной записью, что в кабинете",
        ).forEach { (id, sample) ->
            click(preview, id)
            waitForText(preview, sample)
            assertTrue(screenText(preview).contains("ПРЕДПРОСМОТР"))
            preview.onBackPressed()
            waitForText(preview, "Войти в мой кабинет")
        }
        // The screens nothing on home lists open by the "screen" extra.
        mapOf("order" to "Заказ DEMO-1042", "picking" to "1 учебный заказ").forEach { (screen, sample) ->
            waitForText(preview(screen), sample)
        }
        // On the session screen, the quantity-five button sets qty to 5.
        val session = preview("session")
        waitForText(session, "Кроссовки")
        click(session, R.id.qtyFive)
        assertEquals("5", session.findViewById<TextView>(R.id.qty).text.toString())
        click(session, R.id.receiving_boxes_button)
        // The boxes dialog's first button other than close opens the explanation; that dialog is
        // dismissed first, then the boxes dialog.
        val boxes = ShadowAlertDialog.getLatestAlertDialog()
        fun buttons(v: View): List<Button> = when (v) {
            is Button -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
            else -> emptyList()
        }
        // buttons collects every Button in the dialog window depth-first.
        buttons(boxes.window!!.decorView).first { it.text.toString() != "Закрыть" }.performClick()
        assertTrue(explained())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        boxes.dismiss()
        // Finish shows the finish card, which lists a sample item.
        click(session, R.id.finish)
        assertEquals(View.VISIBLE, session.findViewById<View>(R.id.receiving_finish_card).visibility)
        waitForText(session, "Набор полотенец")

        // Buttons of work that the preview can't do explain themselves.
        click(preview, R.id.health)
        assertTrue(explained())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        click(preview, R.id.picking)
        // nextStartedActivity removes the recorded intent, so each assertion sees the start caused
        // by that tap only.
        assertEquals(PickingDemoActivity::class.java.name, shadowOf(preview).nextStartedActivity.component!!.className)
        click(preview, R.id.update)
        assertEquals(UpdateActivity::class.java.name, shadowOf(preview).nextStartedActivity.component!!.className)

        button(preview, "Войти в мой кабинет").performClick()
        // peek leaves the intent in place for next(), and it must carry signIn = true.
        val started = shadowOf(preview).peekNextStartedActivity()
        assertTrue(started.getBooleanExtra("signIn", false))
        val login = next(preview) as LoginActivity
        type(login, R.id.tenant, CABINET)
        type(login, R.id.email, STOREKEEPER_EMAIL)
        click(login, R.id.requestCode)
        // Unlike AppTest.signIn, this waits only for some code to exist, not for one that differs
        // from an earlier code.
        waitFor("e-mail code") { standIn.lastCode(STOREKEEPER_EMAIL) != null }
        type(login, R.id.code, standIn.lastCode(STOREKEEPER_EMAIL))
        click(login, R.id.verify)
        waitFor("home screen") { shadowOf(login).peekNextStartedActivity() != null }
        assertTrue(next(login) is HomeActivity)
        // A new Session over the login context must report signed in.
        assertTrue(Session(login).isLoggedIn)
    }

    @Test
    fun scannerTestEmulatesAScanOffersSamplesClearsAndChecks() {
        val preview = preview()
        click(preview, R.id.testScan)
        val result = preview.findViewById<TextView>(R.id.result)
        click(preview, R.id.emulateScan)
        // The code is typed a key each 8 ms, then the burst is taken after its pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // After 300 ms of main-looper time the result names the emulated code.
        assertEquals("Скан принят: DEMO-001", result.text.toString())

        click(preview, R.id.loadSamples)
        val samples = ShadowAlertDialog.getLatestAlertDialog()
        // Three samples are offered; picking index 1 fills the buffer with that sample.
        assertEquals(3, samples.listView.adapter.count)
        shadowOf(samples).clickOnItem(1)
        assertEquals("4625010283425", preview.findViewById<TextView>(R.id.buffer).text.toString())

        click(preview, R.id.clearBuffer)
        // Clear empties the buffer and reports it in the result line.
        assertEquals("", preview.findViewById<TextView>(R.id.buffer).text.toString())
        assertEquals("Поле очищено", result.text.toString())

        click(preview, R.id.analyze)
        // Analyze shows the result panel; the metrics must report length 8 and the key log must
        // include F8.
        assertEquals(View.VISIBLE, preview.findViewById<View>(R.id.ts_result).visibility)
        assertTrue(preview.findViewById<TextView>(R.id.ts_result_metrics).text.toString().contains("Длина: 8"))
        assertTrue(preview.findViewById<TextView>(R.id.ts_keylog).text.toString().contains("F8"))
    }
}
