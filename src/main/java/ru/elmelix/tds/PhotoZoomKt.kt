@file:JvmName("PhotoZoomKt")

package ru.elmelix.tds

import android.view.KeyEvent
import ru.elmelix.tds.core.PhotoScanKeyBridge

/**
 * Every action other than down and up becomes OTHER; Enter and Back are flagged separately.
 */
internal fun KeyEvent.photoScanKey(): PhotoScanKeyBridge.Key =
    PhotoScanKeyBridge.Key(
        keyCode,
        when (action) {
            KeyEvent.ACTION_DOWN -> PhotoScanKeyBridge.Action.DOWN
            KeyEvent.ACTION_UP -> PhotoScanKeyBridge.Action.UP
            else -> PhotoScanKeyBridge.Action.OTHER
        },
        unicodeChar,
        keyCode == KeyEvent.KEYCODE_ENTER,
        keyCode == KeyEvent.KEYCODE_BACK
    )
