/*
 * Keeps at most one pending KIZ physical request per owner key in private SharedPreferences. The
 * scope supplier is queried again after the main work of read and replace, so a scope change
 * during a call yields a rejection instead of a stale result. replace is a compare-and-set against
 * read, and a null value deletes the entry.
 */
package ru.elmelix.tds

import android.content.Context
import org.json.JSONObject
import ru.elmelix.tds.core.KizPhysicalRequest
import ru.elmelix.tds.core.KizPhysicalScope
import ru.elmelix.tds.core.KizPhysicalStore

/* The pending request is kept as JSON under the owner key; reads reject any entry
 * whose scope no longer matches the current one. */
class PrefsKizPhysicalStore(context: Context, private val scope: () -> KizPhysicalScope?) : KizPhysicalStore {
    private val prefs = context.applicationContext.getSharedPreferences("kiz_physical_pending_v1",
        Context.MODE_PRIVATE)
    override fun currentScope(): KizPhysicalScope? = scope()
    /**
     * The lock is in the companion, so all instances serialize on it.
     */
    companion object { private val LOCK = Any() }

    override fun read(): KizPhysicalRequest? = synchronized(LOCK) {
        val scope = this.scope() ?: return@synchronized null
        val raw = prefs.getString(scope.ownerKey, null) ?: return@synchronized null
        try {
            // The limit is 16 KiB measured in encoded bytes, not characters.
            check(raw.toByteArray().size <= 16 * 1024)
            val o = JSONObject(raw)
            // readNumber requires the raw value to be an Int, so a stored 1.0 or "1" fails.
            check(o.readNumber("schema") == 1)
            val stored = KizPhysicalScope(o.readText("ownerKey"), o.readText("tenantBaseUrl"),
                o.readNumber("actorId"))
            check(stored == scope && this.scope() == scope)
            KizPhysicalRequest(stored, o.readText("operationId"), o.readText("code"), o.readText("printerId"))
        } catch (e: Exception) {
            error("Сохранённая марка повреждена. Ничего нового не отправлено; нужна проверка прибора.")
        }
    }

    private fun JSONObject.readText(key: String) =
        get(key).let { check(it is String); getString(key) }
    private fun JSONObject.readNumber(key: String) =
        get(key).let { check(it is Int); getInt(key) }

    override fun replace(expected: KizPhysicalRequest?, value: KizPhysicalRequest?): Boolean = synchronized(LOCK) {
        val scope = this.scope() ?: return@synchronized false
        // A null expected or value stands for the current scope. A read that throws on a corrupt
        // entry makes replace throw as well.
        if ((expected?.scope ?: scope) != scope || (value?.scope ?: scope) != scope ||
            read() != expected || this.scope() != scope) return@synchronized false
        val edit = prefs.edit()
        // All scope fields are taken from the current scope, which the check above makes equal to
        // value.scope.
        if (value == null) edit.remove(scope.ownerKey) else edit.putString(scope.ownerKey,
            JSONObject().put("schema", 1).put("ownerKey", scope.ownerKey)
                .put("tenantBaseUrl", scope.tenantBaseUrl).put("actorId", scope.actorId)
                .put("operationId", value.operationId).put("code", value.code)
                .put("printerId", value.printerId).toString())
        // Returns whether the synchronous commit persisted.
        edit.commit()
    }
}
