/*
 * Immutable value pairing a name with a Long count, compared by value.
 */
package ru.elmelix.tds.core

data class LookupCellClient(
    val name: String,
    val count: Long,
)
