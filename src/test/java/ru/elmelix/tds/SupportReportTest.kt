/*
 * Checks the support report opened from the home screen. A picking scan saved in the offline queue
 * under the signed-in owner must appear in the report text. The copy button must put that text on
 * the clipboard and close the dialog. The share button must start a chooser that wraps an
 * ACTION_SEND intent carrying the same text. views flattens a view tree, and texts and button
 * search it inside a dialog's window.
 */
package ru.elmelix.tds

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.elmelix.tds.core.QueuedPickScan

class SupportReportTest : AppTest() {
    @Test
    fun reportShowsThePendingQueueAndIsCopiedAndShared() {
        val home = signIn()
        // A picking scan still waiting in the offline queue of this sign-in.
        val owner = PrefsSourceSwitchPending.owner(home)!!
        PrefsPickQueueStore(home).save(listOf(QueuedPickScan(9001, "4601234567893", 1, "scan", "op-77", lineId = "9001-1", ownerKey = owner)))
        // The report is opened only after diagnostics name the same owner the saved scan carries.
        waitFor("diagnostics bound to the session") { TsdDiagnostics.supportOwner() == owner }

        click(home, R.id.supportReport)
        var dialog = ShadowDialog.getLatestDialog()
        val report = texts(dialog).joinToString("\n")
        // The dialog's texts are joined with line breaks, so the header and the entry may be
        // separate views that follow each other or one view with a line break.
        assertTrue(report, report.contains("Сохранённые сканы к сверке (1):\nоперация op-77 · заказ 9001 · строка 9001-1 · 1 шт"))

        button(dialog, "Скопировать").performClick()
        val clip = (home.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("операция op-77"))
        assertTrue(!dialog.isShowing)

        // Copying closed the first dialog, so the report is opened again to test sharing.
        click(home, R.id.supportReport)
        dialog = ShadowDialog.getLatestDialog()
        button(dialog, "Выбрать приложение…").performClick()
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The single-argument getParcelableExtra is deprecated on newer Android, hence the
        // suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("операция op-77"))
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(dialog: Dialog) = views(dialog.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    private fun button(dialog: Dialog, label: String) =
        views(dialog.window!!.decorView).filterIsInstance<Button>().first { it.text.toString() == label }
}
