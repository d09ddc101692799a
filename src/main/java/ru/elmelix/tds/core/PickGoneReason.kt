/*
 * Pairs an order id and an external id with a reason string.
 */
package ru.elmelix.tds.core

data class PickGoneReason(
    val orderId: Int,
    val externalId: String,
    val reason: String
)
