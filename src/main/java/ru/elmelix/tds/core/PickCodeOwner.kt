/*
 * Pairs a found flag with an owners list that defaults to empty.
 */
package ru.elmelix.tds.core

data class PickCodeOwner(
    val found: Boolean,
    val owners: List<PickOwner> = emptyList(),
)
