/*
 * Makes a device tag from the lowercased model name plus eight random UUID characters, so each
 * call differs.
 */
package ru.elmelix.tds

import android.os.Build
import java.util.UUID

internal object PackingDeviceTagSupplier {
    operator fun invoke(): String =
        "tds-${Build.MODEL.lowercase()}-${UUID.randomUUID().toString().take(8)}"
}
