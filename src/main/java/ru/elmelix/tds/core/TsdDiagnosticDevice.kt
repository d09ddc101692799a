/*
 * Holds the device identity attached to diagnostic events. Construction throws
 * IllegalArgumentException unless every check below passes, and fields gives the values in a fixed
 * key order for JSON.
 */
package ru.elmelix.tds.core

data class TsdDiagnosticDevice(
    val deviceId: String,
    val deviceName: String,
    val versionCode: Int,
    val versionName: String,
) {
    init {
        require(TsdDiagnosticPrivacy.uuid(deviceId))
        // The name must already equal what TsdDiagnosticPrivacy.deviceName returns for it, so any
        // name that function would change is rejected.
        require(deviceName == TsdDiagnosticPrivacy.deviceName(deviceName))
        require(versionCode > 0)
        require(versionName.length <= 48)
        // Accepts forms such as 1.2.3, 1.2.3-beta.1 or 1.2.3+build.
        require(Regex("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9.-]+)?").matches(versionName))
    }

    fun fields(): Map<String, Any> = linkedMapOf(
        "deviceId" to deviceId,
        "deviceName" to deviceName,
        "versionCode" to versionCode,
        "versionName" to versionName,
    )
}
