/*
 * Sends one owner's diagnostic records to the server with a bearer token and maps the response
 * status to an upload result.
 */
package ru.elmelix.tds.core

class TsdDiagnosticUpload(
    private val http: HttpClient,
    private val codec: TsdDiagnosticCodec,
) {
    fun send(base: String, token: String, owner: String, records: List<TsdDiagnosticRecord>): Set<String> =
        attempt(base, token, owner, records).accepted

    fun attempt(base: String, token: String, owner: String, records: List<TsdDiagnosticRecord>): TsdDiagnosticUploadResult {
        // Empty batches, mixed owners and any thrown exception all yield the default
        // TsdDiagnosticUploadResult.
        if (records.isEmpty() || records.any { it.ownerKey != owner }) return TsdDiagnosticUploadResult()
        return runCatching {
            val result = http.postJson(
                url = "${base.trimEnd('/')}/api/v1/tsd/diagnostics",
                jsonBody = codec.body(records),
                headers = mapOf("Authorization" to "Bearer $token"),
            )
            // Only status 200 is parsed for accepted entries, and 429 sets a 60-second delay.
            TsdDiagnosticUploadResult(
                accepted = if (result.status == 200) codec.accepted(result.body, records) else emptySet(),
                rejected = result.status in setOf(409, 413, 422),
                retryDelayMs = if (result.status == 429) 60_000L else 0L,
            )
        }.getOrDefault(TsdDiagnosticUploadResult())
    }
}
