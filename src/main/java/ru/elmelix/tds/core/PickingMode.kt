package ru.elmelix.tds.core

/**
 * Picking mode, persisted by its storage value under [STORAGE_KEY].
 * Only PHONE_CAMERA uses the camera; only PHONE_NO_CAMERA uses manual Done.
 */
enum class PickingMode(val storageValue: String) {
    /**
     * Storage values are persisted, so changing one makes saved choices fall back to DEFAULT.
     */
    TSD("tsd"),
    PHONE_CAMERA("phone_camera"),
    PHONE_NO_CAMERA("phone_no_camera");

    val usesCamera: Boolean get() = this == PHONE_CAMERA
    val usesManualDone: Boolean get() = this == PHONE_NO_CAMERA

    companion object {
        const val STORAGE_KEY = "tds-picking-mode"
        val DEFAULT: PickingMode = TSD

        fun fromStorage(raw: String?): PickingMode {
            // Null, blank or unknown values fall back to TSD; " Phone_Camera " maps to
            // PHONE_CAMERA.
            val key = raw?.trim()?.lowercase()
            return entries.firstOrNull { it.storageValue == key } ?: DEFAULT
        }

        /** Maps the legacy camera checkbox: true becomes PHONE_CAMERA, anything else DEFAULT. */
        fun fromLegacyCameraCheckbox(enabled: Boolean?): PickingMode =
            if (enabled == true) PHONE_CAMERA else DEFAULT
    }
}
