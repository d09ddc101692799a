package ru.elmelix.tds.core

/**
 * Результат preflight-выборки для скана приёмки: кандидаты + `hasMore`.
 */
data class ReceivingScanOptions(
    val ok: Boolean,
    val actorId: Int = 0,
    val clientId: Int = 0,
    val dealId: Int = 0,
    val palletBarcode: String = "",
    val productBarcode: String = "",
    val candidates: List<ReceivingScanCandidate> = emptyList(),
    val hasMore: Boolean = false,
    val message: String = "",
)
