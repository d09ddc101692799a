package ru.elmelix.tds.core

/** One affected order line. */
data class PickNotFoundTarget(
    val orderId: Int,
    val lineId: String,
)
