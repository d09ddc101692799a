/*
 * Signs in, opens the printer chooser from the home screen's button for the packing and marking
 * printer, and checks the printers listed and their order. It then picks the second row and
 * reopens the chooser to see that choice marked. rows reads the chooser's rows as buttons, and
 * printerButton finds the home button by its label instead of an id.
 */
package ru.elmelix.tds

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SharedPrinterChooserTest : AppTest() {
    @Test
    fun listsTheCabinetsPrintersAndKeepsTheChoice() {
        val home = signIn()
        printerButton(home).performClick()
        val chooser = next(home)
        waitFor("printer rows") { rows(chooser).isNotEmpty() }
        // The disabled printer is not offered.
        assertEquals(
            listOf(
                "Этикетки 58×40 · Упаковка 1 · Zebra-58x40",
                "Этикетки 100×150 · Упаковка 1 · Zebra-100x150",
                "Приёмка 58×40 · Приёмка · TSC-58x40",
            ),
            rows(chooser).map { it.text.toString().substringBefore("\n") },
        )
        // Index 1 is the 100×150 label printer, the choice the reopened chooser must show below.
        rows(chooser)[1].performClick()
        assertTrue(chooser.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).resultCode)

        printerButton(home).performClick()
        val again = next(home)
        waitFor("printer rows") { rows(again).isNotEmpty() }
        // Only index 1 is expected to start with the chosen marker, so this checks both that the
        // choice was kept and that the row order did not change.
        assertEquals(
            listOf(false, true, false),
            rows(again).map { it.text.toString().startsWith("Выбран: Этикетки 100×150") },
        )
    }

    private fun rows(chooser: Activity): List<Button> {
        val rows = chooser.findViewById<LinearLayout>(R.id.shared_printer_rows)
        // Every child is cast to Button, so any other kind of view in the container fails the
        // test.
        return (0 until rows.childCount).map { rows.getChildAt(it) as Button }
    }

    private fun printerButton(home: Activity): Button {
        fun find(v: View): Button? = when {
            v is Button && v.text.toString() == "Принтер для упаковки и ЧЗ" -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // Depth-first search from the decor view uses the first match; a missing button fails on
        // the null assertion.
        return find(home.window.decorView)!!
    }
}
