package ru.elmelix.tds.core

/** Closed execution identity proven for one pick; all required fields must match. */
data class PickCardBindingIdentity(
    val orderId: Int = 0,
    val lineId: String = "",
    val stockId: Int = 0,
    val clientId: Int = 0,
    val productId: String = "",
    val warehouse: String = "",
    val location: String = "",
    val box: String = "",
)
