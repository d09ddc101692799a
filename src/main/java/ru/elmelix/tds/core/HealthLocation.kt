package ru.elmelix.tds.core

/**
 * Одно место хранения: короб, адрес ячейки и количества по учёту (null — сервер не передал).
 * [known] — доступное количество подтверждено, [frozen] — остаток заморожен.
 */
data class HealthLocation(
    val stockId: Int,
    val box: String,
    val address: String,
    val quantity: Int?,
    val reserved: Int?,
    val held: Int?,
    val available: Int?,
    val known: Boolean,
    val frozen: Boolean,
)
