/*
 * Records a marking check's state, source, crypto and reasons as strings, plus its providers, all
 * defaulting to empty.
 */
package ru.elmelix.tds.core

data class MarkingCheck(
    val state: String = "",
    val source: String = "",
    val crypto: String = "",
    val reason: String = "",
    val fallbackReason: String = "",
    val providers: List<MarkingProvider> = emptyList()
)
