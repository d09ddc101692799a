/*
 * Pairs a device and an event with a checked 64-hex owner key and merges all three into one field
 * map.
 */
package ru.elmelix.tds.core

data class TsdDiagnosticRecord(
    val ownerKey: String,
    val device: TsdDiagnosticDevice,
    val event: TsdDiagnosticEvent,
) {
    init { require(Regex("^[0-9a-f]{64}$").matches(ownerKey)) }

    fun fields(): Map<String, Any?> = device.fields() + event.fields() + ("ownerKey" to ownerKey)
}
