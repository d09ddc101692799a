/*
 * Immutable pick card binding state that defaults to uncommitted when constructed without
 * arguments.
 */
package ru.elmelix.tds.core

data class PickCardBinding(
    val committed: Boolean = false,
    val summaryCardKey: String = "",
    val identity: PickCardBindingIdentity = PickCardBindingIdentity(),
)
