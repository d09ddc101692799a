/*
 * Persists the picking mode under one key in the private tds-session preferences. read prefers
 * that key; otherwise it derives a mode from the legacy camera-scan value and saves it via write,
 * so the fallback runs once.
 */
package ru.elmelix.tds

import android.content.Context
import ru.elmelix.tds.core.CameraScanMode
import ru.elmelix.tds.core.PickingMode

object PickingModePreference {
    private const val PREFS = "tds-session"

    fun read(context: Context): PickingMode {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString("tds-picking-mode", null)
        // Once any value is stored, the legacy key is never read again.
        if (stored != null) return PickingMode.fromStorage(stored)

        // Migrate the older camera-scan checkbox setting and persist the result
        val legacyCamera = prefs.getString("tds-pick-camera-scan", null)
            ?.let { CameraScanMode.fromStorage(it) }
        // legacyCamera is null when the old key is absent.
        val migrated = PickingMode.fromLegacyCameraCheckbox(legacyCamera)
        write(context, migrated)
        return migrated
    }

    fun write(context: Context, mode: PickingMode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("tds-picking-mode", mode.storageValue)
            .apply()
    }

    fun cameraAvailable(context: Context): Boolean = CameraScanPreference.available(context)
}
