@file:JvmName("ExactJsonFieldKt")

package ru.elmelix.tds.core

// Small typed accessors over the exact tree. Each returns null when the key is
// absent or holds a different value kind.

fun Map<String, ExactJsonField>.exactText(key: String): String? =
    (this[key] as? ExactJsonField.Text)?.value

fun Map<String, ExactJsonField>.exactFlag(key: String): Boolean? =
    (this[key] as? ExactJsonField.Flag)?.value

/**
 * Only an integer token (optional `-` then `0` or a nonzero-led digit run)
 * parses as a `Long`. Decimals (`1.0`), exponents (`1e2`) and leading zeros
 * (`01`) are rejected here instead of relying on Kotlin's lenient number parser.
 */
fun Map<String, ExactJsonField>.exactLong(key: String): Long? {
    // Only the Number kind counts, so a Text "5" yields null.
    val raw = (this[key] as? ExactJsonField.Number)?.raw ?: return null
    // "-0" passes and gives 0.
    if (!raw.matches(Regex("-?(0|[1-9][0-9]*)"))) return null
    // Tokens that pass the pattern but are out of range, such as "9223372036854775808", still give
    // null.
    return raw.toLongOrNull()
}

fun Map<String, ExactJsonField>.exactInt(key: String): Int? {
    val value = exactLong(key) ?: return null
    // Checked first because toInt would wrap: 2147483648 would become Int.MIN_VALUE.
    if (value !in Int.MIN_VALUE..Int.MAX_VALUE) return null
    return value.toInt()
}

fun Map<String, ExactJsonField>.exactObject(key: String): Map<String, ExactJsonField>? =
    (this[key] as? ExactJsonField.ObjectValue)?.fields

fun Map<String, ExactJsonField>.exactArray(key: String): List<ExactJsonField>? =
    (this[key] as? ExactJsonField.ArrayValue)?.values
