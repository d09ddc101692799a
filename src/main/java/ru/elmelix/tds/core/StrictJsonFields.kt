/*
 * Parses JSON text into an ExactJsonField tree under strict Gson rules. It returns null instead of
 * throwing when the input is oversize, malformed, too deep, has duplicate keys or has trailing
 * content. value builds the tree through the recursive read, and parse keeps only a top-level
 * object's field map.
 */
package ru.elmelix.tds.core

import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

internal object StrictJsonFields {
    /**
     * Also yields null when the top level is an array, a scalar or null.
     */
    fun parse(json: String): Map<String, ExactJsonField>? =
        (value(json) as? ExactJsonField.ObjectValue)?.fields

    fun value(json: String): ExactJsonField? {
        // Length is counted in chars, and anything over 1,048,576 is refused before any reading.
        if (json.length > 1024 * 1024) return null
        return try {
            JsonReader(json.reader()).use { reader ->
                reader.strictness = Strictness.STRICT
                reader.nestingLimit = 64
                read(reader, depth = 0).also {
                    // Content after the root value, as in {} [], fails here, and the catch below
                    // turns it into null.
                    check(reader.peek() == JsonToken.END_DOCUMENT) { "Trailing receipt input" }
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun read(reader: JsonReader, depth: Int): ExactJsonField {
        check(depth <= 64) { "JSON nesting limit" }
        return when (reader.peek()) {
            JsonToken.STRING -> ExactJsonField.Text(reader.nextString())
            // Numbers keep their literal text, so 1.10 is not normalized to 1.1.
            JsonToken.NUMBER -> ExactJsonField.Number(reader.nextString())
            JsonToken.BOOLEAN -> ExactJsonField.Flag(reader.nextBoolean())
            JsonToken.NULL -> { reader.nextNull(); ExactJsonField.Null }
            JsonToken.BEGIN_OBJECT -> {
                val fields = linkedMapOf<String, ExactJsonField>()
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    // A repeated key, such as {"a":1,"a":2}, fails the whole parse rather than
                    // keeping the last value.
                    check(name !in fields) { "Duplicate JSON field" }
                    fields[name] = read(reader, depth + 1)
                }
                reader.endObject()
                ExactJsonField.ObjectValue(fields)
            }
            JsonToken.BEGIN_ARRAY -> {
                val values = mutableListOf<ExactJsonField>()
                reader.beginArray()
                while (reader.hasNext()) values += read(reader, depth + 1)
                reader.endArray()
                ExactJsonField.ArrayValue(values)
            }
            else -> error("Unexpected JSON value")
        }
    }
}
