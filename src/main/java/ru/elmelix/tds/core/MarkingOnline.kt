/*
 * Immutable online-marking state: two flags, a strategy string and string-keyed counts.
 */
package ru.elmelix.tds.core

data class MarkingOnline(
    val enabled: Boolean = false,
    val configured: Boolean = false,
    val strategy: String = "",
    val counts: Map<String, Int> = emptyMap()
)
