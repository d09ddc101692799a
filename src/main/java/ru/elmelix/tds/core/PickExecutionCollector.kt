/*
 * Collects the pages for one card and filter scope, checking that each page agrees with the
 * earlier ones, and then builds an execution plan. Callers pass pages to append in order and use
 * nextCursor for each following request. A page with hasMore false must complete the scope, and it
 * marks the collector finished. members and plan refuse to run before that point.
 */
package ru.elmelix.tds.core

import java.util.UUID

const val MAX_EXECUTION_PAGE_ROWS = 200

class PickExecutionCollector(
    private val cardKey: String,
    private val clientId: Int? = null,
    private val sheetId: Int? = null,
    private val warehouseCode: String = ""
) {
    /**
     * Keyed by order and line id in arrival order, so duplicates across pages are caught and plan
     * fills targets in page order.
     */
    private val targets = linkedMapOf<Pair<Int, String>, PickExecutionTarget>()
    /**
     * Each cursor seen so far; a repeated cursor means the server is looping.
     */
    private val cursors = mutableSetOf<String>()
    private var actorId: Int? = null
    private var total: Int? = null
    private var units: Int? = null
    var nextCursor: String? = null
        private set
    private var finished = false

    fun append(page: PickExecutionPage) {
        check(!finished) { "Already complete" }
        require(cardKey.isNotBlank() && page.cardKey == cardKey) { "Foreign card page" }
        require(page.actorId > 0 && (actorId == null || actorId == page.actorId)) { "Actor changed" }
        actorId = page.actorId
        require(
            page.targetTotal >= 0 &&
                page.remainingTotal >= 0 &&
                page.targets.size <= MAX_EXECUTION_PAGE_ROWS
        )
        // The totals must stay the same on every page; a change means the queue moved while
        // paging.
        total?.let { require(it == page.targetTotal) { "Queue changed; refresh before preparing" } }
        units?.let { require(it == page.remainingTotal) { "Quantity changed; refresh before preparing" } }
        total = page.targetTotal
        units = page.remainingTotal
        page.targets.forEach { target ->
            require(
                target.orderId > 0 &&
                    target.lineId.isNotBlank() &&
                    target.hasValidSource &&
                    target.productId.isNotBlank() &&
                    target.barcode.isNotBlank() &&
                    target.remaining > 0
            ) { "Invalid executable target" }
            require(targets.putIfAbsent(target.orderId to target.lineId, target) == null) {
                "Duplicate target or cursor overlap"
            }
        }
        // Collected rows may never outnumber the declared total, even before the last page.
        require(targets.size <= page.targetTotal)
        if (page.hasMore) {
            val current = page.nextCursor
            // A page that promises more must carry rows and a new, non-blank cursor.
            require(page.targets.isNotEmpty() && !current.isNullOrBlank() && cursors.add(current)) {
                "Pagination stalled"
            }
            nextCursor = current
        } else {
            require(page.nextCursor.isNullOrBlank())
            // On the last page the row count and the summed remaining units (as Long to avoid
            // overflow) must equal the declared totals.
            require(
                targets.size == page.targetTotal &&
                    targets.values.sumOf { it.remaining.toLong() } == page.remainingTotal.toLong()
            ) { "Incomplete execution scope" }
            nextCursor = null
            finished = true
        }
    }

    fun members(): List<PickExecutionTarget> {
        check(finished) { "All compact pages must be checked before reading membership" }
        return targets.values.toList()
    }

    fun plan(
        qty: Int,
        operationId: () -> String = { UUID.randomUUID().toString() }
    ): PickExecutionPlan {
        check(finished) { "All compact target pages must be checked before execution" }
        // qty may not exceed the remaining units confirmed across all pages.
        require(qty > 0 && qty <= requireNotNull(units))
        var remaining = qty
        val identities = mutableSetOf<String>()
        val steps = targets.values.mapNotNull { target ->
            if (remaining == 0) return@mapNotNull null
            // For example, qty 7 over targets with remaining 5 and 4 gives steps of 5 and 2, and
            // later targets get none.
            val quantity = minOf(remaining, target.remaining)
            remaining -= quantity
            val id = operationId()
            // Each id must be a canonical UUID string and unique within this plan.
            require(UUID.fromString(id).toString() == id && identities.add(id))
            PickExecutionStep(target, quantity, id)
        }
        check(remaining == 0)
        return PickExecutionPlan(
            cardKey,
            qty,
            steps,
            requireNotNull(actorId),
            clientId,
            sheetId,
            warehouseCode
        )
    }
}
