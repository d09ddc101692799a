/*
 * Immutable record of a place with its barcode, location, client, status, quantity and MoveItem
 * list, where the numeric ids stay null unless set.
 */
package ru.elmelix.tds.core

data class MovePlace(
    val id: Int? = null,
    val barcode: String = "",
    val locationId: Int? = null,
    val locationAddress: String = "",
    val clientId: Int? = null,
    val clientName: String = "",
    val status: String = "",
    val quantity: Int = 0,
    val items: List<MoveItem> = emptyList()
)
