/*
 * Implements `WarehouseLookupJson` with `org.json`, turning JSON text into plain Kotlin maps,
 * lists and scalars by recursive descent.
 */
package ru.elmelix.tds

import org.json.JSONArray
import org.json.JSONObject
import ru.elmelix.tds.core.WarehouseLookupJson

internal class WarehouseLookupAndroidJson : WarehouseLookupJson {
    /**
     * Any parse error, including a top level that is not an object, yields null.
     */
    override fun objectValue(raw: String): Map<String, Any?>? = runCatching { objectMap(JSONObject(raw)) }.getOrNull()

    private fun objectMap(obj: JSONObject): Map<String, Any?> = obj.keys().asSequence().associateWith { value(obj.get(it)) }

    private fun value(value: Any?): Any? =
        when (value) {
            // `JSONObject.NULL` becomes a real Kotlin null.
            null, JSONObject.NULL -> null
            is JSONObject -> objectMap(value)
            is JSONArray -> (0 until value.length()).map { value(value.get(it)) }
            else -> value
        }
}
