package ru.elmelix.tds.core

/**
 * The server's answer to closing a no-deal shipment: whether it went
 * through, the shipment number, what was delivered per channel, and the
 * server's own reason when it did not.
 */
data class NoDealCompleted(
    val ok: Boolean,
    val shipmentId: Int = 0,
    val notify: NoDealNotify = NoDealNotify(),
    val error: String = "",
)
