package ru.elmelix.tds.core

/**
 * A supply (поставка) from shipout: meta + aggregate totals.
 */
data class ShipoutSupply(
    val id: Int,
    val name: String = "",
    val clientName: String = "",
    val platform: String = "",
    val status: String = "",
    val warehouse: String = "",
    val totalOrders: Int = 0,
    val notPackedOrders: Int = 0,
    val shippableOrders: Int = 0,
    val readyToClose: Boolean = false,
    val closableNow: Boolean = false,
    val trbxCount: Int = 0,
    val closedOnWb: Boolean = false
)
