package ru.elmelix.tds.core

// Сведения о размещении товара: текущие и предлагаемые ячейки.
data class PlacementInfo(
    val product: PlacementProduct,
    val unplacedCount: Int = 0,
    val existingLocations: List<PlacementCell> = emptyList(),
    val suggestedLocations: List<PlacementCell> = emptyList(),
    val defaultAddress: String = "",
    val showcase: PlacementShowcase? = null,
)
