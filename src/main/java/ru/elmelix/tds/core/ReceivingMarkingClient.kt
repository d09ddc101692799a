/*
 * Calls the receiving-marking endpoints on a tenant's server for one deal. It reads a marking
 * summary, posts scans, settings, rechecks, waivers, removals and expected-code uploads, and
 * downloads an export. Every change goes through mutate or uploadExpected, which attach an
 * operation id, and then through result, which turns the reply into a MarkingResult. The pending
 * map is shared between operationId and done: the same deal, suffix and body get the same id until
 * a success removes it. Network exceptions never propagate; they come back as results flagged
 * networkError.
 */
package ru.elmelix.tds.core

import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Keep one instance across retries, because the operation ids that make a retry repeat its id live
 * only in this object.
 */
class ReceivingMarkingClient(
    private val http: HttpClient,
    private val json: JsonCodec,
) {
    // Operation ids kept per request until the server accepts it, so retries are idempotent.
    private val pending = mutableMapOf<String, String>()

    fun summary(tenant: TenantAddress, token: String, dealId: Int): MarkingSummary? {
        val res = try {
            http.getJson(marking(tenant, dealId), auth(token))
        } catch (e: Exception) {
            return null
        }
        // Returns null for a non-2xx status and for a 2xx body whose ok is explicitly false; a
        // missing ok counts as success.
        if (res.status !in 200..299 || json.bool(res.body, "ok") == false) return null
        val online = json.objectFields(res.body, "online")
        // A missing or blank mode becomes "off", and missing flags and counts become false or 0.
        // The online flags are true only when the trimmed text is exactly "true". Count entries
        // whose values don't parse as Int are dropped, so {"a":"3","b":"x"} gives {a=3}.
        return MarkingSummary(
            mode = json.string(res.body, "mode").orEmpty().ifBlank { "off" },
            closed = json.bool(res.body, "closed") ?: false,
            canConfigure = json.bool(res.body, "canConfigure") ?: false,
            governmentCheck = json.string(res.body, "governmentCheck").orEmpty(),
            rows = json.objects(res.body, "rows").mapNotNull(::row),
            codes = json.arrays(res.body, "codes").mapNotNull { code(it) },
            scannedCount = json.int(res.body, "scannedCount") ?: 0,
            expectedCount = json.int(res.body, "expectedCount") ?: 0,
            online = MarkingOnline(
                enabled = online["enabled"]?.trim() == "true",
                configured = online["configured"]?.trim() == "true",
                strategy = online["strategy"].orEmpty(),
                counts = json.pathFields(res.body, listOf("online", "counts")).mapNotNull { (k, v) ->
                    v.toIntOrNull()?.let { k to it }
                }.toMap(),
            ),
        )
    }

    /**
     * Takes the first of error, message and detail that the body has, and otherwise falls back to
     * a status-based text.
     */
    fun refusal(res: HttpResult): String =
        json.string(res.body, "error")
            ?: json.string(res.body, "message")
            ?: json.string(res.body, "detail")
            ?: ReceivingMarkingBoard.actionFailed(res.status)

    fun scan(tenant: TenantAddress, token: String, dealId: Int, productId: Int, code: String): MarkingResult =
        mutate(tenant, token, dealId, "/scan", ReceivingMarkingBoard.scanBody(productId, code))

    fun settings(
        tenant: TenantAddress,
        token: String,
        dealId: Int,
        mode: ReceivingMarkingBoard.Mode,
        online: Boolean,
        excludedProductIds: List<Int>,
    ): MarkingResult =
        mutate(tenant, token, dealId, "/settings", ReceivingMarkingBoard.settingsBody(mode, online, excludedProductIds))

    fun recheck(tenant: TenantAddress, token: String, dealId: Int): MarkingResult =
        mutate(tenant, token, dealId, "/recheck", emptyMap())

    fun waive(tenant: TenantAddress, token: String, dealId: Int, codeKey: String, rawCode: String, reason: String): MarkingResult =
        mutate(tenant, token, dealId, "/waive", ReceivingMarkingBoard.waiveBody(codeKey, rawCode, reason))

    fun remove(tenant: TenantAddress, token: String, dealId: Int, codeKey: String, rawCode: String, reason: String): MarkingResult =
        mutate(tenant, token, dealId, "/remove", ReceivingMarkingBoard.removeBody(codeKey, rawCode, reason))

    fun uploadExpected(
        tenant: TenantAddress,
        token: String,
        dealId: Int,
        productId: Int,
        fileName: String,
        bytes: ByteArray,
    ): MarkingResult {
        // The operation id is keyed on the product id and the file contents, so a retry of the
        // same file reuses one id until a success clears it, and a different file gets a new one.
        val idBody = mapOf("productId" to productId, "fileHash" to bytes.contentHashCode(), "fileSize" to bytes.size)
        val body = multipart(
            listOf("productId" to productId.toString(), "operationId" to operationId(dealId, "/expected", idBody)),
            fileName,
            bytes,
        )
        val res = try {
            http.postBinary(marking(tenant, dealId, "/expected"), body.bytes, body.contentType, auth(token))
        } catch (e: Exception) {
            return MarkingResult(false, networkFailure(e), networkError = true)
        }
        // Passes the same map that built the id, so done removes the matching pending entry.
        return result(res, "/expected", dealId, idBody)
    }

    fun export(tenant: TenantAddress, token: String, dealId: Int): MarkingExportResult {
        val res = try {
            http.getBinary(marking(tenant, dealId, "/export"), auth(token))
        } catch (e: Exception) {
            return MarkingExportResult(ByteArray(0), "", networkFailure(e))
        }
        // An empty body is treated as a failure even with a 2xx status.
        if (res.status !in 200..299 || res.bytes.isEmpty()) {
            val text = res.bytes.toString(Charsets.UTF_8).trim()
            // Text starting with "{" is read as JSON to find a refusal message; any other body
            // gets a status-based message.
            val err = if (text.startsWith("{")) refusal(HttpResult(res.status, text)) else ReceivingMarkingBoard.exportFailed(res.status)
            return MarkingExportResult(ByteArray(0), "", err)
        }
        return MarkingExportResult(res.bytes, ReceivingMarkingBoard.exportFileName(dealId), "")
    }

    private fun mutate(
        tenant: TenantAddress,
        token: String,
        dealId: Int,
        suffix: String,
        rawBody: Map<String, Any?>,
    ): MarkingResult {
        // The id is derived from rawBody rather than body, so the key never contains the id
        // itself, and done can rebuild the same key from rawBody.
        val body = rawBody + mapOf("operationId" to operationId(dealId, suffix, rawBody))
        val res = try {
            http.postJson(marking(tenant, dealId, suffix), json.obj(body), auth(token))
        } catch (e: Exception) {
            // The pending id stays in place, so repeating this call sends the same operationId.
            return MarkingResult(false, networkFailure(e), networkError = true)
        }
        return result(res, suffix, dealId, rawBody)
    }

    private fun result(
        res: HttpResult,
        suffix: String,
        dealId: Int,
        rawBody: Map<String, Any?>,
    ): MarkingResult {
        // A refusal also keeps the pending id; only the success path below clears it.
        if (res.status !in 200..299 || json.bool(res.body, "ok") == false) {
            return MarkingResult(false, refusal(res))
        }
        done(dealId, suffix, rawBody)
        return MarkingResult(
            ok = true,
            message = json.string(res.body, "message").orEmpty(),
            imported = json.int(res.body, "imported") ?: 0,
            duplicates = json.int(res.body, "duplicates") ?: 0,
            idempotentReplay = json.bool(res.body, "idempotentReplay") ?: false,
        )
    }

    /**
     * For deal 5 and "/scan" this gives baseUrl + "/api/v1/receiving-v2/5/marking/scan"; an empty
     * suffix addresses the summary.
     */
    private fun marking(tenant: TenantAddress, dealId: Int, suffix: String = ""): String =
        "${tenant.baseUrl}/api/v1/receiving-v2/$dealId/marking$suffix"

    private fun auth(token: String): Map<String, String> = mapOf("Authorization" to "Bearer $token")
    private fun networkFailure(e: Exception): String = "Сеть недоступна: ${e.javaClass.simpleName}"

    private fun operationId(dealId: Int, suffix: String, body: Map<String, Any?>): String =
        pending.getOrPut(key(dealId, suffix, body)) { UUID.randomUUID().toString() }

    private fun done(dealId: Int, suffix: String, body: Map<String, Any?>) {
        pending.remove(key(dealId, suffix, body))
    }

    /**
     * The key joins the deal id, the suffix and the serialized body; deal 5 with "/recheck" and an
     * empty map gives "5/recheck" followed by the codec's empty object. Keys match only when
     * json.obj writes equal maps identically.
     */
    private fun key(dealId: Int, suffix: String, body: Map<String, Any?>): String =
        "$dealId$suffix${json.obj(body)}"

    /**
     * Numbers are parsed as Double and then truncated, so "3.0" and "3.7" both become 3. A row
     * without a parseable productId is dropped.
     */
    private fun row(fields: Map<String, String>): MarkingRow? {
        return MarkingRow(
            productId = fields["productId"]?.toDoubleOrNull()?.toInt() ?: return null,
            name = fields["name"].orEmpty(),
            quantity = fields["quantity"]?.toDoubleOrNull()?.toInt() ?: 0,
            scanned = fields["scanned"]?.toDoubleOrNull()?.toInt() ?: 0,
            expected = fields["expected"]?.toDoubleOrNull()?.toInt() ?: 0,
            excluded = fields["excluded"]?.trim() == "true",
            remaining = fields["remaining"]?.toDoubleOrNull()?.toInt() ?: 0,
        )
    }

    private fun code(entry: String): MarkingCode? {
        // Entries without a codeKey are dropped; a missing productId becomes 0.
        val key = json.string(entry, "codeKey") ?: return null
        val check = json.objectFields(entry, "onlineCheck")
        return MarkingCode(
            codeKey = key,
            productId = json.int(entry, "productId") ?: 0,
            check = MarkingCheck(
                state = check["state"].orEmpty(),
                source = check["source"].orEmpty(),
                crypto = check["crypto"].orEmpty(),
                reason = check["reason"].orEmpty(),
                fallbackReason = check["fallbackReason"].orEmpty(),
                providers = json.pathObjects(entry, listOf("onlineCheck", "providers")).map {
                    // Every provider field defaults to an empty string when absent.
                    MarkingProvider(it["provider"].orEmpty(), it["status"].orEmpty(), it["message"].orEmpty(), it["expiresAt"].orEmpty(), it["warning"].orEmpty())
                },
            ),
        )
    }

    private fun multipart(fields: List<Pair<String, String>>, fileName: String, bytes: ByteArray): Multipart {
        // A random UUID with its hyphens stripped keeps the boundary unlikely to appear inside the
        // file bytes.
        val boundary = "----elmelix-tds-${UUID.randomUUID().toString().replace("-", "")}"
        val out = ByteArrayOutputStream()
        // Multipart lines must end in CRLF, so every header, blank separator and field value gets
        // one.
        fun line(value: String) { out.write(value.toByteArray(Charsets.UTF_8)); out.write("\r\n".toByteArray(Charsets.UTF_8)) }
        for ((name, value) in fields) {
            line("--$boundary")
            line("Content-Disposition: form-data; name=\"$name\"")
            line("")
            line(value)
        }
        line("--$boundary")
        line("Content-Disposition: form-data; name=\"file\"; filename=\"${safeName(fileName)}\"")
        line("Content-Type: application/octet-stream")
        line("")
        // The file bytes are written raw; the following empty line supplies the CRLF that must
        // come before the closing delimiter.
        out.write(bytes)
        line("")
        // The closing delimiter ends with "--", which marks the end of the form.
        line("--$boundary--")
        return Multipart(out.toByteArray(), "multipart/form-data; boundary=$boundary")
    }

    /**
     * Removes quotes and line breaks so the name can't escape the quoted header value; a name left
     * blank becomes "expected.txt".
     */
    private fun safeName(value: String): String =
        value.replace("\"", "").replace("\r", "").replace("\n", "").ifBlank { "expected.txt" }

    private class Multipart(val bytes: ByteArray, val contentType: String)
}
