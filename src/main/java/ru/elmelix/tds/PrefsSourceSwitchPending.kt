/*
 * Keeps at most one pending stock-source switch per owner, stored as a JSON string under one key
 * in a prefs file whose name ends with the owner value. The owner comes from the session access
 * token's subject and the session base URL, and read, save and clear each check a record against
 * the current owner and base URL. A record in the older file without an owner suffix makes
 * hasPending true, while read returns null and save refuses. A first save needs a blank
 * newCardKey; a later save may only fill in newCardKey on an otherwise equal record. Every public
 * method except owner is synchronized on this object.
 */
package ru.elmelix.tds

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import org.json.JSONObject

import ru.elmelix.tds.core.TsdDiagnosticPrivacy

/**
 * Owner-scoped pending source switch in a dedicated prefs file.
 */
internal object PrefsSourceSwitchPending {
    private const val FILE = "pick-source-switch"
    private const val KEY = "pending"

    /**
     * newCardKey defaults to blank, which is the only value a first save accepts.
     */
    data class Pending(val owner: String, val baseUrl: String, val clientId: Int, val orderId: Int, val lineId: String, val fromStockId: Int, val toStockId: Int, val qty: Int, val productId: String, val warehouse: String, val warehouseFilter: String, val sheetId: Int?, val oldCardKey: String, val newCardKey: String = "")

    /**
     * Yields null when there is no token or no second dot-separated segment; the return null
     * leaves owner itself, since runCatching is inline. Decode or JSON failures also give null,
     * and a missing "sub" gives an empty subject.
     */
    fun owner(context: Context): String? = runCatching {
        val session = Session(context)
        val payload = session.accessToken?.split('.')?.getOrNull(1) ?: return null
        // JWT payload segment: URL-safe Base64 without padding
        val subject = JSONObject(String(Base64.decode(payload, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE), Charsets.UTF_8)).optString("sub")
        TsdDiagnosticPrivacy.owner(session.baseUrl ?: "", subject)
    }.getOrNull()

    private fun prefs(context: Context, owner: String): SharedPreferences =
        context.getSharedPreferences("${FILE}_$owner", Context.MODE_PRIVATE)

    private fun legacy(context: Context): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).contains(KEY)

    @Synchronized
    fun hasPending(context: Context): Boolean = runCatching {
        // Any exception counts as pending, so a failed check blocks callers rather than letting
        // them go ahead.
        legacy(context) || owner(context)?.let { prefs(context, it).contains(KEY) } == true
    }.getOrDefault(true)

    @Synchronized
    fun read(context: Context): Pending? = runCatching {
        // A legacy record hides any owner record here, yet hasPending still reports it.
        if (legacy(context)) return null
        val owner = owner(context) ?: return null
        val raw = prefs(context, owner).getString(KEY, null) ?: return null
        val json = JSONObject(raw)
        // The key must be present; a null sheetId is stored as JSON null, so a missing key means
        // the record is malformed and read yields null.
        require(json.has("sheetId"))
        val pending = Pending(json.getString("owner"), json.getString("baseUrl"), json.getInt("clientId"), json.getInt("orderId"), json.getString("lineId"), json.getInt("fromStockId"), json.getInt("toStockId"), json.getInt("qty"), json.getString("productId"), json.getString("warehouse"), json.getString("warehouseFilter"), if (json.isNull("sheetId")) null else json.getInt("sheetId"), json.getString("oldCardKey"), json.getString("newCardKey"))
        // A record saved under another account or server is treated as absent.
        require(pending.owner == owner && pending.baseUrl == Session(context).baseUrl)
        require(pending.clientId > 0 && pending.orderId > 0 && pending.lineId.isNotBlank() && pending.productId.isNotBlank())
        require(pending.fromStockId > 0 && pending.toStockId > 0 && pending.fromStockId != pending.toStockId && pending.qty > 0)
        require(pending.oldCardKey.isNotBlank() && (pending.sheetId == null || pending.sheetId > 0))
        pending
    }.getOrNull()

    @Synchronized
    fun save(context: Context, p: Pending): Boolean {
        if (owner(context) != p.owner || Session(context).baseUrl != p.baseUrl || legacy(context)) return false
        val pendingExists = hasPending(context)
        // With nothing stored yet, a record that already carries a newCardKey is refused.
        if (!pendingExists && p.newCardKey.isNotBlank()) return false
        if (pendingExists) {
            val stored = read(context) ?: return false
            // For example, a stored record with blank newCardKey and a p that differs only by
            // newCardKey "k" passes; once "k" is stored, a p with "j" is refused. An unreadable
            // stored record also refuses.
            if (stored.copy(newCardKey = p.newCardKey) != p || (stored.newCardKey.isNotBlank() && stored.newCardKey != p.newCardKey)) return false
        }
        // Same field rules as read, so any record written here can be read back.
        if (p.clientId <= 0 || p.orderId <= 0 || p.lineId.isBlank() || p.productId.isBlank() || p.fromStockId <= 0 || p.toStockId <= 0 || p.fromStockId == p.toStockId || p.qty <= 0 || p.oldCardKey.isBlank() || p.sheetId?.let { it <= 0 } == true) return false
        val raw = JSONObject().put("owner", p.owner).put("baseUrl", p.baseUrl).put("clientId", p.clientId).put("orderId", p.orderId).put("lineId", p.lineId).put("fromStockId", p.fromStockId).put("toStockId", p.toStockId).put("qty", p.qty).put("productId", p.productId).put("warehouse", p.warehouse).put("warehouseFilter", p.warehouseFilter).put("sheetId", p.sheetId ?: JSONObject.NULL).put("oldCardKey", p.oldCardKey).put("newCardKey", p.newCardKey)
        // commit writes synchronously and reports success; a thrown exception maps to false.
        return runCatching { prefs(context, p.owner).edit().putString(KEY, raw.toString()).commit() }.getOrDefault(false)
    }

    @Synchronized
    fun clear(context: Context, expected: Pending): Boolean {
        // Data class equality compares all fields, so only the exact stored record is cleared.
        if (read(context) != expected || owner(context) != expected.owner) return false
        return runCatching { prefs(context, expected.owner).edit().remove(KEY).commit() }.getOrDefault(false)
    }
}
