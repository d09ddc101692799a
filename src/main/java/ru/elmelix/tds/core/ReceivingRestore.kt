package ru.elmelix.tds.core

/** Состояние оприходования для восстановления. */
data class ReceivingRestore(
    val expected: Map<String, Int> = emptyMap(),
    val palletBarcode: String = "",
    val palletLocation: String = "",
    val totalScanned: Int = 0,
    val palletKeys: List<String> = emptyList(),
    val boxes: List<ReceivingScreen.Box> = emptyList(),
    val currentPalletId: Int? = null,
    val placementMode: ReceivingPlacementMode = ReceivingPlacementMode(),
    val target: ReceivingSessionTarget? = null,
)
