/*
 * Stores a receiving capture context as canonical JSON through the injected read and write
 * functions. Records are keyed by a SHA-256 hash of the tenant base URL and the session id. Each
 * record holds a binding hash that also covers the token, plus a checksum over all the other
 * fields. load returns the context only when the field set, schema 3, binding, tenant and session
 * all match and the checksum recomputes. save and invalidate confirm each write by reading the key
 * back.
 */
package ru.elmelix.tds.core

import java.security.MessageDigest
import kotlin.text.Charsets

class ReceivingContextCache(
    private val read: (String) -> String?,
    private val write: (String, String) -> Boolean,
) {
    /**
     * Lowercase hex of the SHA-256 digest of the UTF-8 bytes, so every result is 64 characters.
     */
    private fun sha(raw: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * The key leaves out the token, so a record saved under another token is found by load and
     * then rejected by the binding check.
     */
    private fun key(tenant: TenantAddress, sessionId: String): String =
        sha("${tenant.baseUrl}\n$sessionId")

    private fun binding(tenant: TenantAddress, token: String, sessionId: String): String =
        sha("${tenant.baseUrl}\n$token\n$sessionId")

    fun load(tenant: TenantAddress, token: String, sessionId: String): ReceivingCaptureContext? {
        return try {
            val raw = read(key(tenant, sessionId)) ?: return null
            val fields = StrictJsonFields.parse(raw) ?: return null
            val expectedKeys = setOf(
                "schema", "binding", "tenantBaseUrl", "actorId", "cabinetScope",
                "sessionId", "palletId", "locationId", "mode", "checksum",
            )
            // Exact set equality rejects missing and extra fields, so a record written by
            // invalidate, with its "invalid" field, fails here.
            if (fields.keys != expectedKeys) return null
            if (
                fields.exactLong("schema") != 3L ||
                fields.exactText("binding") != binding(tenant, token, sessionId) ||
                fields.exactText("tenantBaseUrl") != tenant.baseUrl ||
                fields.exactText("sessionId") != sessionId
            ) return null
            // An explicit JSON null gives a null locationId, while any other non-integer value
            // rejects the record.
            val locationId = if (fields["locationId"] == ExactJsonField.Null) {
                null
            } else {
                (fields.exactInt("locationId") ?: return null)
            }
            // singleOrNull rejects an unknown mode.
            val mode = ReceivingCommandMode.entries.singleOrNull {
                it.wire == fields.exactText("mode")
            } ?: return null
            val context = ReceivingCaptureContext(
                tenantBaseUrl = tenant.baseUrl,
                scope = ReceivingCommandScope(
                    actorId = fields.exactLong("actorId") ?: return null,
                    cabinetScope = fields.exactText("cabinetScope") ?: return null,
                ),
                sessionId = sessionId,
                palletId = fields.exactInt("palletId") ?: return null,
                locationId = locationId,
                mode = mode,
            )
            // The checksum is recomputed from the parsed context, in the same field order that
            // save uses.
            val checksum = sha(JsonRender.canonicalObj(unsignedFields(tenant, token, context)))
            if (fields.exactText("checksum") != checksum) return null
            context
        } catch (_: Exception) {
            null
        }
    }

    private fun unsignedFields(
        tenant: TenantAddress,
        token: String,
        context: ReceivingCaptureContext,
    ): LinkedHashMap<String, Any?> = linkedMapOf(
        "schema" to 3,
        "binding" to binding(tenant, token, context.sessionId),
        "tenantBaseUrl" to tenant.baseUrl,
        "actorId" to context.scope.actorId,
        "cabinetScope" to context.scope.cabinetScope,
        "sessionId" to context.sessionId,
        "palletId" to context.palletId,
        "locationId" to context.locationId,
        "mode" to context.mode.wire,
    )

    fun save(tenant: TenantAddress, token: String, context: ReceivingCaptureContext): Boolean {
        // Throws IllegalArgumentException when the context has a different tenant base URL.
        require(tenant.baseUrl == context.tenantBaseUrl)
        val unsigned = unsignedFields(tenant, token, context)
        // The checksum is computed before it is added, so it matches load's recomputation from
        // unsignedFields alone.
        unsigned["checksum"] = sha(JsonRender.canonicalObj(unsigned))
        val raw = JsonRender.canonicalObj(unsigned)
        val key = key(tenant, context.sessionId)
        return write(key, raw) && read(key) == raw
    }

    /**
     * Overwrites the slot so that later loads for this tenant and session return null.
     */
    fun invalidate(tenant: TenantAddress, token: String, sessionId: String): Boolean {
        val raw = JsonRender.canonicalObj(
            mapOf(
                "schema" to 3,
                "binding" to binding(tenant, token, sessionId),
                "invalid" to true,
            ),
        )
        val key = key(tenant, sessionId)
        return write(key, raw) && read(key) == raw
    }
}
