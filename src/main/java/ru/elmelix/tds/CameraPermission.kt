/*
 * Checks and requests the CAMERA runtime permission for an Activity; the grant result comes back
 * to that activity tagged with the REQUEST code.
 */
package ru.elmelix.tds

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

/** Runtime camera permission helper. */
object CameraPermission {
    const val REQUEST = 7801

    fun granted(activity: Activity): Boolean =
        activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun request(activity: Activity) {
        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST)
    }
}
