/*
 * Outcome of a receiving placement: success, message, cell, whether fully placed, suggestions,
 * network failure flag.
 */
package ru.elmelix.tds.core

data class ReceivingPlaceResult(
    val ok: Boolean,
    val message: String = "",
    val cellAddress: String = "",
    val fullyPlaced: Boolean = false,
    val suggestions: List<ReceivingSuggestion> = emptyList(),
    val networkError: Boolean = false,
)
