/*
 * Plain value pairing a client name with order and quantity counts.
 */
package ru.elmelix.tds.core

data class PickOwner(val clientName: String, val orders: Int, val qty: Int)
