/*
 * Immutable scan outcome with an ok flag, a message, a MovePlace that may be null, and a
 * networkError flag.
 */
package ru.elmelix.tds.core

data class MoveScan(
    val ok: Boolean,
    val message: String = "",
    val place: MovePlace? = null,
    val networkError: Boolean = false
)
