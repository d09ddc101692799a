package ru.elmelix.tds.core

import java.util.Locale

object CameraScanMode {
    const val STORAGE_KEY = "tds-pick-camera-scan"
    const val METHOD = "camera"

    /**
     * Включено только при явном значении ("on", "true", "1", "yes"); всё прочее считается выключенным.
     */
    fun fromStorage(value: String?): Boolean =
        when (value?.trim()?.lowercase(Locale.ROOT)) {
            "on", "true", "1", "yes" -> true
            else -> false
        }

    /**
     * Stored as "1" or "0", both of which fromStorage reads back to the same flag.
     */
    fun storageValue(enabled: Boolean): String = if (enabled) "1" else "0"
}
