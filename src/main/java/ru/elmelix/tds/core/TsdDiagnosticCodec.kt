/*
 * Converts diagnostic records to and from JSON through JsonCodec and JsonRender. Stored records
 * are read back from text and batched into one request body per owner and device. The server reply
 * is then reduced to the accepted event ids, the owner and the dropped count.
 */
package ru.elmelix.tds.core

class TsdDiagnosticCodec(private val json: JsonCodec) {
    fun encodeRecord(record: TsdDiagnosticRecord) = JsonRender.obj(record.fields())

    /**
     * A missing required field, or a failed constructor check, yields null instead of throwing, so
     * records skips that entry.
     */
    fun decodeRecord(text: String) = runCatching {
        val ownerKey = requireNotNull(json.string(text, "ownerKey"))
        val device = TsdDiagnosticDevice(
            requireNotNull(json.string(text, "deviceId")),
            requireNotNull(json.string(text, "deviceName")),
            requireNotNull(json.int(text, "versionCode")),
            requireNotNull(json.string(text, "versionName")),
        )
        val event = TsdDiagnosticEvent(
            requireNotNull(json.string(text, "eventId")),
            requireNotNull(json.string(text, "sessionId")),
            requireNotNull(json.string(text, "happenedAt")),
            requireNotNull(json.string(text, "kind")),
            requireNotNull(json.string(text, "name")),
            json.string(text, "screen"),
            json.int(text, "durationMs")?.toLong(),
            json.int(text, "statusCode"),
            json.string(text, "errorClass"),
            json.pathStrings(text, listOf("stackFrames")),
            json.int(text, "count")?.toLong(),
        )
        TsdDiagnosticRecord(ownerKey, device, event)
    }.getOrDefault(null)

    fun body(records: List<TsdDiagnosticRecord>): String {
        // A batch holds 1 to 50 records with one owner and device. The device fields are written
        // once at the top level, next to the events array, and ownerKey is not sent.
        require(records.isNotEmpty() && records.size <= 50)
        require(records.all { it.ownerKey == records.first().ownerKey && it.device == records.first().device })
        return JsonRender.obj(records.first().device.fields() + ("events" to records.map { it.event.fields() }))
    }

    fun accepted(text: String, sent: List<TsdDiagnosticRecord>): Set<String> {
        // A reply without ok set to true accepts nothing. Ids the server lists that were not in
        // this batch are ignored.
        if (json.bool(text, "ok") != true) return emptySet()
        val submitted = sent.map { it.event.eventId }.toSet()
        return json.pathStrings(text, listOf("acceptedEventIds"))
            .filter(submitted::contains)
            .toSet()
    }

    fun records(text: String) = json.arrays(text, "records").mapNotNull(::decodeRecord)

    fun owner(text: String) = json.string(text, "ownerKey")

    /**
     * A missing dropped gives 0, and any value is clamped to the range 0 to 1,000,000,000.
     */
    fun dropped(text: String) = json.int(text, "dropped")?.toLong()?.coerceIn(0L, 1_000_000_000L) ?: 0L
}
