/*
 * Checks the home screen's quick panel: a preset profile chosen in the setup dialog fills the
 * panel and is shown again by a new HomeActivity, and a custom choice keeps at most two actions in
 * menu order. The panel is located by position, as the view right after resumeWork, so moving it
 * in the layout breaks every helper here.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class HomeShortcutsTest : AppTest() {
    @Test
    fun presetShortcutsAreSetUpAndOpenTheirScreens() {
        val home = signIn()
        button(home, home.getString(R.string.home_shortcuts_setup)).performClick()
        choose(1) // «Упаковщик»: packing and the duplicate labels
        assertEquals(
            listOf(home.getString(R.string.home_shortcuts_quick_heading), home.getString(R.string.action_packing), home.getString(R.string.action_kiz_duplicate)),
            shortcutTexts(home).map { it.substringBefore("\n") },
        )

        // Index 0 is the first shortcut button, because the heading is not a Button and shortcuts
        // drops it.
        shortcuts(home)[0].performClick()
        assertEquals(PackingActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // The profile is kept for this sign-in: a new home screen shows it again.
        assertEquals(3, shortcutTexts(launch(HomeActivity::class.java)).size)
    }

    @Test
    fun customShortcutsKeepAtMostTwo() {
        val home = signIn()
        button(home, home.getString(R.string.home_shortcuts_setup)).performClick()
        choose(4) // «Свой выбор»
        val custom = ShadowAlertDialog.getLatestAlertDialog()
        val actions = HomeShortcutPolicy.actions
        // Indices come from HomeShortcutPolicy.actions, so the ticks follow that list whatever its
        // order.
        listOf("move", "health", "arrival").forEach { shadowOf(custom).clickOnItem(actions.indexOf(it)) }
        custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the posted work that rebuilds the panel before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        // The third choice is refused; the two kept follow the menu's order.
        val quick = shortcuts(home)
        assertEquals(
            listOf(home.getString(R.string.action_health), home.getString(R.string.action_move)),
            quick.map { it.text.toString() },
        )
        quick[0].performClick()
        assertEquals(HealthActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    /**
     * Ticks an item in the newest dialog, confirms it, then idles so the screen has updated.
     */
    private fun choose(item: Int) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).clickOnItem(item)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** The quick panel: the view right after the «continue» button. */
    private fun panel(home: HomeActivity): ViewGroup {
        val resume = home.findViewById<View>(R.id.resumeWork)
        val parent = resume.parent as ViewGroup
        return parent.getChildAt(parent.indexOfChild(resume) + 1) as ViewGroup
    }

    private fun shortcutTexts(home: HomeActivity): List<String> {
        val panel = panel(home)
        // A hidden panel counts as having no shortcuts at all.
        if (panel.visibility != View.VISIBLE) return emptyList()
        // Every child is read as text, heading included, so two shortcuts give three entries.
        return (0 until panel.childCount).map { (panel.getChildAt(it) as android.widget.TextView).text.toString() }
    }

    private fun shortcuts(home: HomeActivity): List<Button> =
        panel(home).let { p -> (0 until p.childCount).mapNotNull { p.getChildAt(it) as? Button } }

    private fun button(home: HomeActivity, label: String): Button {
        // Searches the whole view tree for an exact label and returns the first match in tree
        // order.
        fun find(v: View): Button? = when {
            v is Button && v.text.toString() == label -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(home.window.decorView) ?: error("no button \"$label\"")
    }
}
