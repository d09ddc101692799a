/*
 * Scope with place rows, more and truncated flags, and a nullable String next.
 */
package ru.elmelix.tds.core

data class LookupPlaces(
    val scope: LookupScope,
    val rows: List<LookupPlace>,
    val more: Boolean,
    val next: String?,
    val truncated: Boolean,
)
