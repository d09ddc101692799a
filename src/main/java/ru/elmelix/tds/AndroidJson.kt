/*
 * Implements the shared JsonCodec on top of org.json: writing is handed to JsonRender.obj, while
 * each reader parses the given text afresh with JSONObject and pulls out a scalar, a list of flat
 * objects or a list of strings. Readers never throw: any parse or type exception is caught and
 * becomes null, an empty list or an empty map, so callers can't tell malformed input from a
 * missing key. Flattened objects keep the key iterator's order, drop null-valued fields and store
 * every other value as its toString text. No state is kept between calls.
 */
package ru.elmelix.tds

import org.json.JSONArray
import org.json.JSONObject
import ru.elmelix.tds.core.JsonCodec
import ru.elmelix.tds.core.JsonRender

/** Android backend of the shared JSON codec. */
class AndroidJson : JsonCodec {
    override fun obj(values: Map<String, Any?>): String = JsonRender.obj(values)

    override fun string(json: String, key: String): String? = try {
        val object_ = JSONObject(json)
        // An absent key and an explicit JSON null both give null; a value getString can't convert
        // throws and ends in the catch, also giving null.
        if (object_.has(key) && !object_.isNull(key)) object_.getString(key) else null
    } catch (e: Exception) {
        null
    }

    override fun int(json: String, key: String): Int? = try {
        val object_ = JSONObject(json)
        if (object_.has(key) && !object_.isNull(key)) object_.getInt(key) else null
    } catch (e: Exception) {
        null
    }

    override fun bool(json: String, key: String): Boolean? = try {
        val object_ = JSONObject(json)
        if (object_.has(key) && !object_.isNull(key)) object_.getBoolean(key) else null
    } catch (e: Exception) {
        null
    }

    override fun objects(json: String, key: String): List<Map<String, String>> = try {
        // A missing key or a non-array value yields an empty array, so the result is simply an
        // empty list.
        val array = JSONObject(json).optJSONArray(key) ?: JSONArray()
        val result = mutableListOf<Map<String, String>>()
        for (i in 0 until array.length()) {
            // Non-object elements are skipped, so [{"a":1}, 5, {"b":null}] gives [{a=1}, {}]: the
            // 5 is dropped, and the last object stays as an empty map because its only field is
            // null.
            val item = array.optJSONObject(i) ?: continue
            val values = linkedMapOf<String, String>()
            val iterator = item.keys()
            while (iterator.hasNext()) {
                val name = iterator.next()
                // Numbers and booleans become text (1 becomes "1"), and nested objects or arrays
                // come back as their JSON text.
                if (!item.isNull(name)) values[name] = item.get(name).toString()
            }
            result += values
        }
        result
    } catch (e: Exception) {
        emptyList()
    }

    override fun nestedArrays(json: String, key: String, nested: String): List<List<Map<String, String>>> = try {
        val rows = JSONObject(json).optJSONArray(key) ?: JSONArray()
        val result = mutableListOf<List<Map<String, String>>>()
        for (i in 0 until rows.length()) {
            // Every row adds one inner list, even when it isn't an object or has no nested array,
            // so result[i] always lines up with rows[i].
            val array = rows.optJSONObject(i)?.optJSONArray(nested) ?: JSONArray()
            val current = mutableListOf<Map<String, String>>()
            for (j in 0 until array.length()) {
                val object_ = array.optJSONObject(j) ?: continue
                val values = linkedMapOf<String, String>()
                val iterator = object_.keys()
                while (iterator.hasNext()) {
                    val name = iterator.next()
                    if (!object_.isNull(name)) values[name] = object_.get(name).toString()
                }
                current += values
            }
            result += current
        }
        result
    } catch (e: Exception) {
        emptyList()
    }

    override fun objectFields(json: String, key: String): Map<String, String> = try {
        // A missing key or a non-object value leaves the result as an empty map.
        val object_ = JSONObject(json).optJSONObject(key)
        val result = linkedMapOf<String, String>()
        if (object_ != null) {
            val iterator = object_.keys()
            while (iterator.hasNext()) {
                val name = iterator.next()
                if (!object_.isNull(name)) result[name] = object_.get(name).toString()
            }
        }
        result
    } catch (e: Exception) {
        emptyMap()
    }

    override fun pathObjects(json: String, path: List<String>): List<Map<String, String>> {
        // Guarded because path.last() on an empty list would throw.
        if (path.isEmpty()) return emptyList()
        return try {
            var object_ = JSONObject(json)
            // Every key but the last must name a nested object; for ["data","items"] it steps into
            // data and then reads the items array, and any missing link returns an empty list.
            for (key in path.dropLast(1)) object_ = object_.optJSONObject(key) ?: return emptyList()
            val array = object_.optJSONArray(path.last()) ?: return emptyList()
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val values = linkedMapOf<String, String>()
                    val iterator = item.keys()
                    while (iterator.hasNext()) {
                        val name = iterator.next()
                        if (!item.isNull(name)) values[name] = item.get(name).toString()
                    }
                    add(values)
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    override fun pathFields(json: String, path: List<String>): Map<String, String> {
        if (path.isEmpty()) return emptyMap()
        return try {
            var object_ = JSONObject(json)
            // Unlike pathObjects, every key including the last must name an object, and the fields
            // of the final one are returned.
            for (key in path) object_ = object_.optJSONObject(key) ?: return emptyMap()
            val values = linkedMapOf<String, String>()
            val iterator = object_.keys()
            while (iterator.hasNext()) {
                val name = iterator.next()
                if (!object_.isNull(name)) values[name] = object_.get(name).toString()
            }
            values
        } catch (e: Exception) {
            emptyMap()
        }
    }

    override fun pathStrings(json: String, path: List<String>): List<String> {
        if (path.isEmpty()) return emptyList()
        return try {
            var object_ = JSONObject(json)
            for (key in path.dropLast(1)) object_ = object_.optJSONObject(key) ?: return emptyList()
            val array = object_.optJSONArray(path.last()) ?: return emptyList()
            buildList {
                for (i in 0 until array.length()) {
                    // Empty and blank entries are dropped, so the list can be shorter than the
                    // array.
                    array.optString(i, "").takeIf { it.isNotBlank() }?.let { add(it) }
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    override fun arrays(json: String, key: String): List<String> = try {
        val array = JSONObject(json).optJSONArray(key)
        buildList {
            if (array != null) {
                // Unlike pathStrings, every element is kept, including blank ones.
                for (i in 0 until array.length()) add(array.get(i).toString())
            }
        }
    } catch (e: Exception) {
        emptyList()
    }

    override fun barcodes(json: String): List<String> = try {
        val root = JSONObject(json)
        // Falls back to "items" only when "products" is missing or not an array; barcodes from all
        // items are flattened into one list in order.
        val items = root.optJSONArray("products") ?: root.optJSONArray("items") ?: JSONArray()
        buildList {
            for (itemIndex in 0 until items.length()) {
                val item = items.optJSONObject(itemIndex) ?: continue
                // Items without a barcodes array add nothing.
                val values = item.optJSONArray("barcodes") ?: continue
                for (valueIndex in 0 until values.length()) {
                    values.optString(valueIndex, "").takeIf { it.isNotBlank() }?.let { add(it) }
                }
            }
        }
    } catch (e: Exception) {
        emptyList()
    }
}
