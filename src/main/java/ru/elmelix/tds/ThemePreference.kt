/*
 * Stores the theme mode in the "tds-session" preferences and turns it into an activity theme and a
 * theme button. A SYSTEM mode is resolved from the night bits of the activity configuration. The
 * theme button cycles through the modes or resets to SYSTEM, and each change saves the mode and
 * recreates the activity so onCreate applies it.
 */
package ru.elmelix.tds

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.widget.Button
import android.widget.TextView

import ru.elmelix.tds.core.ThemeMode
import ru.elmelix.tds.core.buttonLabel
import ru.elmelix.tds.core.next

object ThemePreference {
    private val DARK_STYLE = android.R.style.Theme_Material_NoActionBar

    fun read(context: Context): ThemeMode {
        return ThemeMode.fromStorage(
            context.getSharedPreferences("tds-session", Context.MODE_PRIVATE).getString(ThemeMode.storageKey(), null)
        )
    }

    fun write(context: Context, mode: ThemeMode) {
        context.getSharedPreferences("tds-session", Context.MODE_PRIVATE).edit()
            .putString(ThemeMode.storageKey(), mode.storageValue()).apply()
    }

    /**
     * A stored SYSTEM becomes DARK or LIGHT here; other modes pass through unchanged.
     */
    fun resolve(activity: Activity): ThemeMode {
        val stored = read(activity)
        return if (stored == ThemeMode.SYSTEM) resolveSystem(activity) else stored
    }

    fun resolveSystem(activity: Activity): ThemeMode {
        // Any night value other than NIGHT_YES, including undefined, counts as light.
        val night = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (night == Configuration.UI_MODE_NIGHT_YES) ThemeMode.DARK else ThemeMode.LIGHT
    }

    fun apply(activity: Activity) {
        // Light mode keeps the manifest theme; only dark switches styles.
        if (resolve(activity) == ThemeMode.DARK) activity.setTheme(DARK_STYLE)
    }

    fun isDark(activity: Activity): Boolean {
        return resolve(activity) == ThemeMode.DARK
    }

    /**
     * Returns early when the layout has no theme button, so themeState is then not updated either.
     */
    fun syncButton(activity: Activity) {
        val button = activity.findViewById<Button>(R.id.theme) ?: return
        val mode = read(activity)
        button.text = mode.buttonLabel()
        button.contentDescription = activity.getString(R.string.theme_button_description, mode.displayName)
        button.setOnClickListener { cycle(activity) }
        // A long press resets to following the system setting.
        button.setOnLongClickListener { set(activity, ThemeMode.SYSTEM); true }
        activity.findViewById<TextView?>(R.id.themeState)?.text = activity.getString(R.string.theme_state, mode.displayName)
    }

    private fun cycle(activity: Activity) {
        val currentMode = read(activity)
        set(activity, currentMode.next())
    }

    /**
     * The zero transition avoids an animation while the activity is recreated with the new theme.
     */
    fun set(activity: Activity, mode: ThemeMode) {
        write(activity, mode)
        activity.overridePendingTransition(0, 0)
        activity.recreate()
    }
}
