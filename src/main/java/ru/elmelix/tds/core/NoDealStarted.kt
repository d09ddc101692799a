package ru.elmelix.tds.core

/**
 * Итог старта безсделочной отгрузки: номер отгрузки (назначен сервером)
 * или сообщение об ошибке.
 */
data class NoDealStarted(
    val ok: Boolean,
    val shipmentId: Int = 0,
    val error: String = "",
)
