/*
 * Result of a placement: ok flag, message, cell address and network-error flag.
 */
package ru.elmelix.tds.core

data class PlacementResult(
    val ok: Boolean,
    val message: String = "",
    val cellAddress: String = "",
    val networkError: Boolean = false,
)
