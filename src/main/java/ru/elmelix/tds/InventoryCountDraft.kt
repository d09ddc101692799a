/*
 * Keeps one inventory count draft per owner in private SharedPreferences, stored as JSON under
 * "draft:" plus an owner key taken from the tenant and the token's "sub" claim. prepare saves a
 * new draft or returns the stored one, and load reads it back and checks it. ensureDurable
 * rewrites the stored record with a new random attempt id. clear replaces the draft with a
 * "completed" tombstone that holds only a SHA-256 of the body. load treats that tombstone as no
 * draft, and ensureDurable can turn it back into the full draft when the body hash matches. Every
 * public entry point is synchronized on the object.
 */
package ru.elmelix.tds

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ru.elmelix.tds.core.InventoryBox
import ru.elmelix.tds.core.InventoryLine
import ru.elmelix.tds.core.TenantAddress
import ru.elmelix.tds.core.TsdDiagnosticPrivacy

object InventoryCountDraft {
    data class Saved(val owner: String, val body: String, val box: InventoryBox, val lines: List<InventoryLine>) {
        /**
         * Both getters parse body again on each access, and facts gives the counted quantities as
         * strings in stored order.
         */
        val countToken: String get() = JSONObject(body).getString("countToken")
        val facts: List<String> get() = JSONObject(body).getJSONArray("counts").let { c -> (0 until c.length()).map { c.getJSONObject(it).getInt("actualQty").toString() } }
    }
    const val MAX_ACTUAL = 1_000_000_000
    private const val PREFS = "inventory-count-draft-v1"
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Owner key is derived from the tenant base URL and the token's "sub" claim.
    fun owner(tenant: TenantAddress?, token: String?): String? = runCatching {
        // The token's second dot-separated segment is decoded as URL-safe Base64. A missing token
        // or tenant, a short token, bad Base64 or a missing "sub" all make runCatching return
        // null.
        val sub = JSONObject(String(Base64.decode((token ?: "").split('.')[1], Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)).get("sub").toString()
        TsdDiagnosticPrivacy.owner(tenant!!.baseUrl, sub)
    }.getOrNull()
    @Synchronized fun load(context: Context, tenant: TenantAddress?, token: String?): Saved? {
        val owner = owner(tenant, token) ?: return null
        val raw = prefs(context).getString("draft:$owner", null) ?: return null
        val d = JSONObject(raw)
        // Failed checks throw IllegalArgumentException rather than returning null, so a corrupt
        // record reaches the caller as an exception.
        require(d.getInt("version") == 1 && d.getString("owner") == owner)
        // A completed tombstone is only checked for shape (64 lowercase hex characters and a
        // UUID), and then load reports no draft.
        if (d.optString("state") == "completed") {
            require(Regex("[a-f0-9]{64}").matches(d.getString("bodyHash")))
            UUID.fromString(d.getString("durabilityAttempt"))
            return null
        }
        require(d.optString("state").isEmpty())
        val b = d.getJSONObject("box")
        val box = InventoryBox(if (b.has("id")) b.getInt("id") else null, b.getString("barcode"), b.optString("status"), b.optString("locationAddress"), b.optString("clientName"))
        val lineArray = d.getJSONArray("lines")
        // Lines are rebuilt in stored order, and the check below pairs line i with counts entry i
        // by position.
        val lines = (0 until lineArray.length()).map { val x = lineArray.getJSONObject(it); InventoryLine(x.getInt("stockId"), x.optString("productId"), x.optString("productName"), x.optString("article"), x.optString("barcode"), if (x.has("clientId")) x.getInt("clientId") else null, x.optString("clientName"), x.getInt("expectedQty"), x.optInt("defectQty"), x.optInt("reservedQty"), x.optString("imageUrl"), x.optInt("pickedQty"), if (x.has("expectedShelfQty")) x.getInt("expectedShelfQty") else null, x.optBoolean("orderContextComplete")) }
        val body = d.getString("body")
        val counts = JSONObject(body).apply {
            require(getString("barcode") == box.barcode && getString("countToken").isNotBlank())
        }.getJSONArray("counts")
        require(lines.isNotEmpty() && lines.size <= 200 && counts.length() == lines.size && lines.map { it.stockId }.distinct().size == lines.size)
        lines.forEachIndexed { i, line ->
            val c = counts.getJSONObject(i)
            // The "is Int" checks reject numbers the parser returned as another type, such as
            // 3000000000 or 5.0.
            require(c.get("stockId") is Int && c.getInt("stockId") == line.stockId && line.stockId!! > 0)
            require(c.get("actualQty") is Int && c.getInt("actualQty") in 0..MAX_ACTUAL)
        }
        return Saved(owner, body, box, lines)
    }
    @Synchronized fun prepare(context: Context, tenant: TenantAddress, token: String, box: InventoryBox, lines: List<InventoryLine>, counts: List<Pair<Int?, Int>>, countToken: String): Saved? {
        // A stored draft takes precedence. The new box, lines and counts are ignored, and the old
        // draft is returned only if ensureDurable commits.
        load(context, tenant, token)?.let { return if (ensureDurable(context, it)) it else null }
        val owner = owner(tenant, token) ?: return null
        // Counts must list the same stock ids, in the same order, as lines. For example, lines
        // with ids [7, 9] need counts [(7, q1), (9, q2)]. A null or zero id, or a quantity outside
        // 0..MAX_ACTUAL, fails.
        require(countToken.isNotBlank() && lines.isNotEmpty() && lines.size <= 200 && counts.size == lines.size && counts.map { it.first }.distinct().size == counts.size && counts.map { it.first } == lines.map { it.stockId } && counts.all { (it.first ?: 0) > 0 && it.second in 0..MAX_ACTUAL })
        val body = JSONObject().put("barcode", box.barcode).put("countToken", countToken)
            .put("counts", JSONArray(counts.map { JSONObject().put("stockId", it.first).put("actualQty", it.second) })).toString()
        val saved = Saved(owner, body, box, lines)
        if (!prefs(context).edit().putString("draft:$owner", encode(saved)).commit()) return null
        // Reading back through load makes the returned value pass the same checks as a later
        // restore.
        return load(context, tenant, token)
    }
    private fun encode(s: Saved): String {
        // id is written only when present, which matches load's has("id") test. clientId and
        // expectedShelfQty are written the same way.
        val box = JSONObject().put("barcode", s.box.barcode).put("status", s.box.status).put("locationAddress", s.box.locationAddress).put("clientName", s.box.clientName).also { if (s.box.id != null) it.put("id", s.box.id) }
        val lines = JSONArray(s.lines.map { JSONObject().put("stockId", it.stockId).put("productId", it.productId).put("productName", it.productName).put("article", it.article).put("barcode", it.barcode).put("clientName", it.clientName).put("expectedQty", it.expectedQty).put("defectQty", it.defectQty).put("reservedQty", it.reservedQty).put("imageUrl", it.imageUrl).put("pickedQty", it.pickedQty).put("orderContextComplete", it.orderContextComplete).also { j -> it.clientId?.let { v -> j.put("clientId", v) }; it.expectedShelfQty?.let { v -> j.put("expectedShelfQty", v) } } })
        return JSONObject().put("version", 1).put("owner", s.owner).put("body", s.body).put("box", box).put("lines", lines).toString()
    }
    @Synchronized fun ensureDurable(context: Context, saved: Saved): Boolean {
        val p = prefs(context); val key = "draft:${saved.owner}"; val existing = p.getString(key, null)?.let(::JSONObject)
        if (existing != null && existing.getString("owner") != saved.owner) return false
        // A tombstone whose hash matches this body is replaced by the full draft again, which
        // undoes a clear for the same count.
        val doc = if (existing?.optString("state") == "completed") {
            if (existing.optString("bodyHash") != bodyHash(saved.body)) return false
            JSONObject(encode(saved))
        } else existing ?: JSONObject(encode(saved))
        // A live record holding a different body is left untouched and reported as failure.
        if (doc.getString("body") != saved.body) return false
        doc.put("durabilityAttempt", UUID.randomUUID().toString())
        return prefs(context).edit().putString(key, doc.toString()).commit()
    }
    private fun bodyHash(body: String): String =
        MessageDigest.getInstance("SHA-256").digest(body.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    @Synchronized fun clear(context: Context, saved: Saved): Boolean {
        val existing = prefs(context).getString("draft:${saved.owner}", null)?.let(::JSONObject)
        // The record must match this body (by hash for a tombstone, by text for a live draft). A
        // missing record still gets a tombstone.
        if (existing != null && (if (existing.optString("state") == "completed") existing.optString("bodyHash") == bodyHash(saved.body)
            else existing.getString("body") == saved.body) == false) return false
        // The tombstone keeps no counts, only the hash, so it can be recognised without keeping
        // the data.
        val tombstone = JSONObject().put("version", 1).put("owner", saved.owner)
            .put("state", "completed").put("bodyHash", bodyHash(saved.body)).put("durabilityAttempt", UUID.randomUUID().toString())
        return prefs(context).edit().putString("draft:${saved.owner}", tombstone.toString()).commit()
    }
}
