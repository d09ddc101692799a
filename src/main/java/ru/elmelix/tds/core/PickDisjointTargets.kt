package ru.elmelix.tds.core

object PickDisjointTargets {
    /**
     * Pages through the execution targets and returns the first accepted target
     * that is disjoint from the pending scans, or null when no page has one.
     * A changed actor fails the read.
     */
    fun first(
        key: String,
        clientId: Int?,
        actorId: Int?,
        pending: List<QueuedPickScan>,
        stillWanted: () -> Boolean,
        accepts: (PickExecutionTarget) -> Boolean,
        timeoutMillis: Long = 20_000,
        read: (cursor: String?) -> PickExecutionPage,
    ): PickExecutionTarget? = PickQuantityReads.withDeadline(timeoutMillis, stillWanted) { budget ->
        val collector = PickExecutionCollector(key, clientId)
        var cursor: String? = null
        var found: PickExecutionTarget? = null
        do {
            // Checked on both sides of each read so an expired budget stops paging.
            budget.checkActive()
            val page = read(cursor)
            budget.checkActive()
            // A null actorId skips this check; otherwise every page must match it.
            require(actorId == null || actorId == page.actorId) { "Execution actor changed" }
            collector.append(page)
            found = page.targets.firstOrNull { target ->
                accepts(target) && PickRetryController.disjoint(target, key, pending)
            }
            // Stops at the first match; later pages are never read.
            if (found != null) break
            cursor = collector.nextCursor
        } while (cursor != null)
        // A match found as the budget expires is still discarded.
        budget.checkActive()
        found
    }
}
