/*
 * Pairs a client's id and name with that client's order count.
 */
package ru.elmelix.tds.core

data class PickClientRef(
    val clientId: Int,
    val clientName: String,
    val orders: Int,
)
