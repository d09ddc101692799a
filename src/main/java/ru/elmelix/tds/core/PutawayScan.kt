package ru.elmelix.tds.core

/** Результат сканирования паллета в размещении. */
data class PutawayScan(
    val ok: Boolean,
    val message: String = "",
    val pallet: PutawayPallet? = null,
    val currentStatus: String = "",
    /** Текущая ячейка паллета, если он уже размещён. */
    val currentLocationAddress: String = "",
    val networkError: Boolean = false,
)
