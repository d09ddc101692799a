/*
 * Holds a putaway cell's summary; the defaults give an empty, not-ok result, and a null mixAllowed
 * means no value.
 */
package ru.elmelix.tds.core

data class PutawayCellSummary(
    val ok: Boolean = false,
    val address: String = "",
    val count: Int = 0,
    val clients: List<PutawayClientCount> = emptyList(),
    val products: List<PutawayItem> = emptyList(),
    val mixAllowed: Boolean? = null,
    val mixCode: String = ""
)
