/*
 * Lookup outcome: ok flag, optional info, message, and flags for ambiguous or network-error
 * results.
 */
package ru.elmelix.tds.core

data class PlacementLookup(
    val ok: Boolean,
    val info: PlacementInfo? = null,
    val message: String = "",
    val ambiguous: Boolean = false,
    val networkError: Boolean = false,
)
