/*
 * Keeps the camera-scan on/off choice in the "tds-session" shared preferences under one key,
 * converting through CameraScanMode. It also reports whether the device has any camera.
 */
package ru.elmelix.tds

import android.content.Context
import android.content.pm.PackageManager

import ru.elmelix.tds.core.CameraScanMode

object CameraScanPreference {
    /**
     * Passes null when the key was never written, leaving CameraScanMode.fromStorage to choose the
     * result.
     */
    fun read(context: Context): Boolean =
        CameraScanMode.fromStorage(
            context.getSharedPreferences("tds-session", Context.MODE_PRIVATE)
                .getString("tds-pick-camera-scan", null),
        )

    fun write(context: Context, enabled: Boolean) {
        context.getSharedPreferences("tds-session", Context.MODE_PRIVATE)
            .edit()
            .putString("tds-pick-camera-scan", CameraScanMode.storageValue(enabled))
            .apply()
    }

    fun available(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
}
