/*
 * A full-screen dialog that lets scanner keys reach the hosting screen while a photo is zoomed.
 */
package ru.elmelix.tds

import android.app.Activity
import android.app.Dialog
import android.view.KeyEvent
import ru.elmelix.tds.core.PhotoScanKeyBridge
import ru.elmelix.tds.core.PhotoScanKeyHost

internal class PhotoZoomDialog(private val host: Activity) :
    Dialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    private val scanKeys = PhotoScanKeyBridge()

    /**
     * The bridge sees each key first, with a null host if the activity is not a PhotoScanKeyHost.
     * Normal dialog handling runs only when the bridge declines.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        scanKeys.dispatch(event.photoScanKey(), host as? PhotoScanKeyHost)
            || super.dispatchKeyEvent(event)
}
