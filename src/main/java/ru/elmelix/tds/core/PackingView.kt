package ru.elmelix.tds.core

/** Immutable view of a packing session. */
data class PackingView(
    val sessionId: String = "",
    val stationId: String = "",
    val stateRaw: String = "",
    val version: Int = 0,
    val terminal: Boolean = false,
    val order: PackingOrder? = null,
    val marking: PackingMarking = PackingMarking(),
    val print: PackingPrint = PackingPrint(),
    /** Box code hint. */
    val boxHint: String = "",
    /** Склад и № корзины выдачи. */
    val supplyWarehouse: String = "",
    val supplyBasket: String = "",
    val handover: List<PackingHandover> = emptyList(),
    val skippedEarlier: String = "",
    val expectedOrderScanCodes: List<String> = emptyList(),
    val closedAt: String = "",
) {
    /**
     * Recomputed from stateRaw on every read and not stored, so it never falls out of step with
     * stateRaw and takes no part in equals, hashCode or copy.
     */
    val state: PackingBoard.State get() = PackingBoard.state(stateRaw)

    /** Whether the marking step is shown for the current marking. */
    val markingStep: Boolean get() = PackingBoard.markingStepShown(marking)
}
