/*
 * Turns nested maps, iterables, strings, numbers and booleans into JSON text by recursion:
 * objectJson writes entries, render picks a form by value type, and quote escapes text. The two
 * public entry points differ only in how backspace and form feed are escaped.
 */
package ru.elmelix.tds.core

/**
 * JSON rendering of nested map/collection values.
 */
object JsonRender {
    fun obj(values: Map<String, Any?>): String = objectJson(values, canonical = false)

    /** Canonical form: backspace and form feed are escaped as `\b` and `\f`. */
    fun canonicalObj(values: Map<String, Any?>): String = objectJson(values, canonical = true)

    private fun objectJson(values: Map<String, Any?>, canonical: Boolean): String {
        val out = StringBuilder("{")
        var first = true
        // The first flag puts commas only between entries, so an empty map yields {}.
        for ((key, value) in values) {
            if (!first) out.append(',')
            out.append(quote(key, canonical)).append(':').append(render(value, canonical))
            first = false
        }
        return out.append('}').toString()
    }

    /**
     * Map keys of any type become strings by interpolation, so a null key becomes "null", and
     * unknown value types are quoted via toString.
     */
    private fun render(value: Any?, canonical: Boolean): String = when (value) {
        null -> "null"
        is String -> quote(value, canonical)
        is Number, is Boolean -> value.toString()
        is Map<*, *> -> objectJson(value.entries.associate { (key, nestedValue) -> "$key" to nestedValue }, canonical)
        is Iterable<*> -> value.joinToString(",", "[", "]") { render(it, canonical) }
        else -> quote(value.toString(), canonical)
    }

    private fun quote(text: String, canonical: Boolean): String = buildString {
        append('"')
        for (char in text) when (char) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            '\b' -> append(if (canonical) "\\b" else "\\u0008")
            '\u000C' -> append(if (canonical) "\\f" else "\\u000c")
            else -> if (char.code < 0x20) append("\\u%04x".format(char.code)) else append(char)
        }
        append('"')
    }
}
