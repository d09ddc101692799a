package ru.elmelix.tds.core

// Ячейка, где лежит товар.
data class PlacementCell(
    val id: Int? = null,
    val address: String = "",
    val barcode: String = "",
    val section: String = "",
    val quantity: Int = 0,
    val reserved: Int = 0,
    val stockId: Int? = null,
    val preferred: Boolean = false,
)
