@file:JvmName("PhotoZoomKt")

package ru.elmelix.tds

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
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

/**
 * A scanner key that a screen takes from the photo zoom: typed into its scan [field] as the field
 * takes keys, and Enter presses [accept] as the field's own Enter does. Only DOWN is taken; the
 * bridge swallows its paired UP.
 */
internal fun PhotoScanKeyBridge.Key.typeInto(field: EditText, accept: View): Boolean {
    if (action != PhotoScanKeyBridge.Action.DOWN) return false
    if (enter) accept.performClick() else field.append(unicodeChar.toChar().toString())
    return true
}
