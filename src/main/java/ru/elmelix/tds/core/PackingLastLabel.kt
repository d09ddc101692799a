package ru.elmelix.tds.core

/**
 * Последняя напечатанная этикетка владельца: сессия, намерение печати, заказ и принтер.
 * По ней повторная печать проверяет, что заказ всё ещё доступен, и шлёт задание на тот же принтер.
 */
data class PackingLastLabel(
    val owner: String,
    val sessionId: String,
    val intentId: String,
    val orderId: Int,
    val printerId: String,
)
