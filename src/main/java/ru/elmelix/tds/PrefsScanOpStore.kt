/*
 * Persists per-deal lists of scan operations in the private "deal_layout" preferences file, one
 * JSON array string per scope and deal. save turns each op into an object with id, box, item, qty
 * and scannedAt, and load rebuilds ScanOp values from it. dealId is not stored per element: load
 * takes it from its argument. Both methods build the key through the same function, so a save and
 * a later load with equal scope and dealId meet the same entry.
 */
package ru.elmelix.tds

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import ru.elmelix.tds.core.ScanOp
import ru.elmelix.tds.core.ScanOpStore

/** {@link ScanOpStore} — список операций сканирования, сохранённый как JSON-массив
 *  под ключом `ops_<scope>_<dealId>` (символы `/` и `|` в `scope` заменяются на `_`).
 *  Записи без `id`, `box` или `item` при чтении пропускаются; ошибка разбора даёт пустой список. */
class PrefsScanOpStore(context: Context) : ScanOpStore {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun load(scope: String, dealId: Int): List<ScanOp> {
        // A missing key returns an empty list without parsing anything.
        val raw = prefs.getString(key(scope, dealId), null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { i ->
                val obj = array.optJSONObject(i) ?: return@mapNotNull null
                // optString yields an empty string for an absent field, so the emptiness check
                // below drops entries missing any of the three.
                val id = obj.optString("id").orEmpty()
                val box = obj.optString("box").orEmpty()
                val item = obj.optString("item").orEmpty()
                if (id.isEmpty() || box.isEmpty() || item.isEmpty()) return@mapNotNull null
                // qty defaults to 1 when absent and is raised to 1 when stored as zero or
                // negative, so a stored -3 loads as 1; scannedAt falls back to an empty string.
                ScanOp(
                    id = id,
                    dealId = dealId,
                    boxBarcode = box,
                    itemBarcode = item,
                    qty = obj.optInt("qty", 1).coerceAtLeast(1),
                    scannedAt = obj.optString("scannedAt").orEmpty(),
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Replaces the whole stored list; an empty ops list writes "[]", which loads back as an empty
     * list.
     */
    override fun save(scope: String, dealId: Int, ops: List<ScanOp>) {
        val array = JSONArray()
        ops.forEach { op ->
            array.put(
                JSONObject()
                    .put("id", op.id)
                    .put("box", op.boxBarcode)
                    .put("item", op.itemBarcode)
                    .put("qty", op.qty)
                    .put("scannedAt", op.scannedAt),
            )
        }
        // apply writes in the background and reports no success or failure to the caller.
        prefs.edit().putString(key(scope, dealId), array.toString()).apply()
    }

    /**
     * For example, scope "a/b|c" with dealId 7 gives "ops_a_b_c_7".
     */
    private fun key(scope: String, dealId: Int) =
        "ops_${scope.replace('/', '_').replace('|', '_')}_$dealId"

    private companion object {
        const val PREFS = "deal_layout"
    }
}
