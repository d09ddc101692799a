/*
 * Holds one deal's receiving and placement state, and its computed flags read the finish
 * timestamps, status name and mode string to tell which stage the deal is at; container finds a
 * pallet by barcode.
 */
package ru.elmelix.tds.core

/**
 * Рабочее состояние поставки при приёмке и размещении.
 */
data class ReceivingWorkspace(
    val dealId: Int = 0,
    val clientName: String = "",
    val dealName: String = "",
    val statusName: String = "",
    val receivingMode: String = "",
    val receivingFinishedAt: String = "",
    val placementFinishedAt: String = "",
    val cancelled: Boolean = false,
    val discrepancyComment: String = "",
    val discrepancyPhotos: List<String> = emptyList(),
    val pallets: List<ReceivingContainer> = emptyList(),
    val reconciliation: List<ReceivingV2Board.ReconRow> = emptyList(),
    val fbsTargetAvailable: Boolean = false,
    val placementMode: ReceivingPlacementMode = ReceivingPlacementMode()
) {
    /**
     * Case and surrounding spaces are ignored, so " Manual " counts as manual.
     */
    val manualMode: Boolean
        get() = receivingMode.trim().lowercase() == "manual"

    val stockWritten: Boolean
        get() = receivingFinishedAt.isNotBlank() || placementFinishedAt.isNotBlank()

    /**
     * Once placementFinishedAt is set this turns false and done turns true.
     */
    val placing: Boolean
        get() = placementFinishedAt.isBlank() &&
            (receivingFinishedAt.isNotBlank() || statusName.lowercase().contains("размещ"))

    val done: Boolean
        get() = placementFinishedAt.isNotBlank()

    /**
     * Only the query is trimmed, not the stored barcodes; the first match wins and the result is
     * null when none matches.
     */
    fun container(barcode: String): ReceivingContainer? =
        pallets.firstOrNull { it.barcode.equals(barcode.trim(), ignoreCase = true) }
}
