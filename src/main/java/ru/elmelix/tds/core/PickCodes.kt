/*
 * Defines constant string codes that name pick outcomes; each value is the lowercase snake_case
 * form of its constant's name, so callers compare against fixed strings.
 */
package ru.elmelix.tds.core

object PickCodes {
    /**
     * Being const val, each string is inlined where it is used, so a changed value reaches callers
     * only once they are rebuilt.
     */
    const val WRONG_STATUS = "wrong_status"
    const val ALREADY_PICKED = "already_picked"
    const val BARCODE_MISMATCH = "barcode_mismatch"
    const val RECENT_REPEAT_NEEDS_CONFIRMATION = "recent_repeat_needs_confirmation"
    const val PHYSICAL_SCAN_REQUIRED = "physical_scan_required"
    const val PHYSICAL_SCAN_EXPIRED = "physical_scan_expired"
    const val QTY_LOOKS_LIKE_BARCODE = "qty_looks_like_barcode"
    const val SCAN_QTY_MUST_BE_ONE = "scan_qty_must_be_one"
    const val RESERVE_NOT_APPLIED = "reserve_not_applied"
    const val ORDER_CANCELLED = "order_cancelled"
    const val ITEMS_CHANGED = "items_changed"
    const val KIT_BARCODE_NEEDS_COMPONENTS = "kit_barcode_needs_components"
    const val KIT_COMPONENT_OVER_SCAN = "kit_component_over_scan"
    const val ROUTE_REBUILD_IN_PROGRESS = "route_rebuild_in_progress"
    const val SOURCE_BOX_FROZEN = "source_box_frozen"
    const val SOURCE_BOX_CAPACITY_EXCEEDED = "source_box_capacity_exceeded"
    const val SOURCE_BOX_BUSY = "source_box_busy"
}
