/*
 * Keeps at most one pending postpone request per owner in a private SharedPreferences file, under
 * a key derived by hashing the owner key that the provider lambda returns. read and replace both
 * resolve the current owner and hold a lock that every instance in the process shares. replace is
 * a compare-and-set: it writes or removes the entry only when the stored request equals expected.
 * Decoding checks the schema, the owner and the exact field types, so a stored entry either yields
 * a complete request or raises IllegalStateException. A blank owner means nothing is read and
 * nothing is written.
 */
package ru.elmelix.tds

import android.content.Context

import java.security.MessageDigest

import org.json.JSONObject

import ru.elmelix.tds.core.PackingPostponeRequest
import ru.elmelix.tds.core.PackingPostponeStore

class PrefsPackingPostponeStore(
    context: Context,
    private val ownerKeyProvider: () -> String,
) : PackingPostponeStore {
    private val prefs = context.applicationContext.getSharedPreferences(
        "packing_postpone_v1",
        Context.MODE_PRIVATE,
    )

    override fun currentOwnerKey(): String = ownerKeyProvider()

    /**
     * Returns null for a blank owner or a missing entry, and throws when the stored entry fails
     * decoding.
     */
    override fun read(): PackingPostponeRequest? = synchronized(LOCK) {
        val owner = currentOwnerKey()
        if (owner.isBlank()) return@synchronized null
        decode(prefs.getString(key(owner), null), owner)
    }

    override fun replace(
        expected: PackingPostponeRequest?,
        value: PackingPostponeRequest?,
    ): Boolean = synchronized(LOCK) {
        val owner = currentOwnerKey()
        // The owner must be non-blank, and any request passed in must belong to it, so a caller
        // cannot write into another owner's slot.
        if (owner.isBlank() || (expected != null && expected.ownerKey != owner) ||
            (value != null && value.ownerKey != owner)
        ) return@synchronized false
        val storageKey = key(owner)
        // The stored entry, with null meaning none, must equal expected; otherwise nothing is
        // written. A corrupt entry throws here instead of being overwritten.
        if (decode(prefs.getString(storageKey, null), owner) != expected) return@synchronized false
        // The owner is read again after decoding, so if the provider now returns a different owner
        // the write is abandoned.
        if (currentOwnerKey() != owner) return@synchronized false
        // A null value deletes the entry. commit writes synchronously, and its boolean becomes the
        // result of replace.
        prefs.edit().apply {
            if (value == null) remove(storageKey) else putString(storageKey, encode(value))
        }.commit()
    }

    // Storage key is the hex SHA-256 of the owner key.
    private fun key(owner: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray())
        // Masking with 0xff formats each byte as exactly two digits, so byte -1 becomes "ff"
        // rather than a sign-extended value; the key is "pending_" plus 64 hex characters.
        return "pending_" + digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun encode(row: PackingPostponeRequest): String = JSONObject()
        .put("schema", 1)
        .put("ownerKey", row.ownerKey)
        .put("tenantBaseUrl", row.tenantBaseUrl)
        .put("stationId", row.stationId)
        .put("sessionId", row.sessionId)
        .put("orderId", row.orderId)
        .put("stateRaw", row.stateRaw)
        .put("operationId", row.operationId)
        .put("expectedVersion", row.expectedVersion)
        .put("reason", row.reason)
        .put("attempted", row.attempted)
        .toString()

    private fun decode(raw: String?, owner: String): PackingPostponeRequest? {
        if (raw == null) return null
        return try {
            val json = JSONObject(raw)
            // A failed check, a missing key (JSONObject.get throws) or a value parsed as another
            // type all fall through to the catch below.
            check(decodeNumber(json, "schema") == 1 && decodeText(json, "ownerKey") == owner)
            check(json["attempted"] is Boolean)
            PackingPostponeRequest(
                ownerKey = decodeText(json, "ownerKey"),
                tenantBaseUrl = decodeText(json, "tenantBaseUrl"),
                stationId = decodeText(json, "stationId"),
                sessionId = decodeText(json, "sessionId"),
                orderId = decodeNumber(json, "orderId"),
                stateRaw = decodeText(json, "stateRaw"),
                operationId = decodeText(json, "operationId"),
                expectedVersion = decodeNumber(json, "expectedVersion"),
                reason = decodeText(json, "reason"),
                attempted = json.getBoolean("attempted"),
            )
        } catch (e: Exception) {
            // Every decoding failure, including bad JSON, a wrong schema or an owner mismatch,
            // becomes the same IllegalStateException; the cause is not attached.
            error("Сохранённое откладывание повреждено; ничего не отправлено")
        }
    }

    private fun decodeText(json: JSONObject, name: String): String {
        check(json[name] is String)
        return json.getString(name)
    }

    private fun decodeNumber(json: JSONObject, name: String): Int {
        check(json[name] is Int)
        return json.getInt(name)
    }

    companion object {
        /**
         * The lock lives in the companion, so separate instances sharing the same preferences file
         * still serialize their reads and writes.
         */
        private val LOCK = Any()
    }
}
