/*
 * Checks the theme control: taps move the label from following the cabinet to light and then to
 * dark. The next screen opened shows that state and runs in night mode. A long press made on that
 * other screen resets the theme for the screens opened afterwards.
 */
package ru.elmelix.tds

import android.app.Activity
import android.content.res.Configuration
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class ThemeTest : AppTest() {
    @Test
    fun themeButtonCyclesAndResetsAndTheNextScreenFollows() {
        signIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertEquals("Тема: как в кабинете", themeState(home.get()))

        click(home.get(), R.id.theme) // → light
        click(home.get(), R.id.theme) // → dark, on the recreated screen
        assertEquals("Тема: тёмная", themeState(home.get()))

        click(home.get(), R.id.testScan)
        val dark = next(home.get())
        assertEquals("Тема: тёмная", themeState(dark))
        // Only the night bits of uiMode are compared, so other uiMode flags do not matter.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, dark.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)

        // A long press resets to the device's theme.
        dark.findViewById<TextView>(R.id.theme).performLongClick()
        // The reset is made on the dark screen but checked on a new screen opened from home, so
        // the choice must be stored rather than held by one screen.
        click(home.get(), R.id.testScan)
        val reset = next(home.get())
        assertEquals("Тема: как в кабинете", themeState(reset))
        assertEquals(Configuration.UI_MODE_NIGHT_NO, reset.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    private fun themeState(activity: Activity) = activity.findViewById<TextView>(R.id.themeState).text.toString()
}
