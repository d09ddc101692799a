/*
 * Immutable pair of an integer id and a client name.
 */
package ru.elmelix.tds.core

data class MobileClientRef(
    val id: Int,
    val name: String
)
