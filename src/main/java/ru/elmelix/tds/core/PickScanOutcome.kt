/*
 * Carries the outcome of one pick scan as a flat record whose defaults let a result fill only the
 * fields it has, with order counters left at -1 when unset. Derived flags read the code string or
 * HTTP status, so callers can choose a popup branch without comparing codes themselves.
 */
package ru.elmelix.tds.core

/**
 * Structured result of a pick scan.
 *
 * Use [retainPending] / [overScan] / [needsRescan] / [stale] helpers for
 * popup branching.
 */
data class PickScanOutcome(
    val ok: Boolean,
    val code: String = "",
    val message: String = "",
    val productName: String = "",
    val lineId: String = "",
    val linePickedQty: Int = 0,
    val lineQuantity: Int = 0,
    val lineComplete: Boolean = false,
    val kit: KitComponent? = null,
    val kitComplete: Boolean? = null,
    val components: List<KitComponent> = emptyList(),
    val orderPicked: Int = -1,
    val orderRequired: Int = -1,
    val orderRemaining: Int = -1,
    val orderComplete: Boolean = false,
    val sheetId: Int? = null,
    val sheetCompleted: Boolean = false,
    val idempotent: Boolean = false,
    val secondsAgo: Int = 0,
    val networkError: Boolean = false,
    val action: String = "",
    val lines: List<PickOrderLine>? = null,
    val orderPickStatus: String = "",
    val receiptOperationId: String = "",
    val receiptOrderId: Int = 0,
    val httpStatus: Int = 0,
    val receiptVersion: Int = 0,
    val receiptAcceptedQty: Int = 0,
    val receiptFingerprint: String = "",
    val receiptIdentity: Map<String, String> = emptyMap(),
    val holdForReview: Boolean = false,
) {
    /** True on hold-for-review, network failure, or HTTP 401/403/429. */
    val retainPending: Boolean
        get() = holdForReview || networkError || httpStatus == 401 || httpStatus == 403 || httpStatus == 429

    /**
     * True only for this exact code; an empty or unknown code gives false.
     */
    val needsKitComponents: Boolean get() = code == "kit_barcode_needs_components"
    val overScan: Boolean get() = code == "kit_component_over_scan"
    val needsRepeatConfirmation: Boolean get() = code == "recent_repeat_needs_confirmation"
    /**
     * Expired and required physical scans share one rescan branch.
     */
    val needsRescan: Boolean get() = code == "physical_scan_expired" || code == "physical_scan_required"
    /**
     * Five codes share the stale branch; the code sets compared here and in the other code flags
     * never overlap, so code "order_cancelled" makes stale true while needsRescan and overScan
     * stay false.
     */
    val stale: Boolean get() = code == "already_picked" || code == "items_changed" || code == "wrong_status" || code == "order_cancelled" || code == "route_rebuild_in_progress"
}
