package ru.elmelix.tds.core

/**
 * Pages backend order summaries. Cards are deduplicated by their card key;
 * cards without a key are kept as they arrive.
 */
internal class PickSummaryFeed(
    private val fetch: (cursor: String?, search: String?) -> PickQueueSummary,
    private val stillWanted: () -> Boolean = { true },
) {
    var cards: List<PickSummaryCard> = emptyList()
        private set
    var matchedOrders: Int = 0
        private set
    var matchedUnits: Int = 0
        private set
    var matchedRemainingUnits: Int? = null
        private set
    var totalCards: Int = 0
        private set
    var phoneMode: Boolean = false
        private set
    var complete: Boolean = false
        private set
    var exhausted: Boolean = false
        private set
    var resumeCursor: String? = null
        private set
    var unkeyedCards: Int = 0
        private set
    var lastStatus: Int = 200
        private set
    var envelopeValid: Boolean = true
        private set
    var failed: Boolean = false
        private set
    var stalled: Boolean = false
        private set
    var search: String? = null
        private set

    private var cursor: String? = null
    private var lastPageSignature: String? = null
    private val records = mutableListOf<PickSummaryCard>()
    private val byKey = linkedMapOf<String, PickSummaryCard>()
    private val seenCursors = mutableSetOf<String>()

    /** Load one page. A null search preserves the current scope. */
    fun next(search: String? = null): Boolean {
        // A non-null search is stored even when the feed is exhausted, and it bypasses the stall
        // gate below, but cards and seen cursors are kept; only retarget clears them.
        if (search != null) this.search = search
        if (exhausted) return false
        // A stalled feed only moves again on retry or a new search.
        if (stalled && search == null) return false
        // Stop once the caller no longer wants results.
        if (!stillWanted()) {
            // An abandoned load is never reported as complete.
            complete = false
            return false
        }
        failed = false
        // With neither cursor set, the fetch asks for the first page.
        val cursorToFetch = cursor ?: resumeCursor
        val page = fetch(cursorToFetch, this.search)
        lastStatus = page.status
        // Sticky: one invalid envelope keeps this false until retarget.
        envelopeValid = envelopeValid && page.envelopeValid
        if (page.status !in 200..299) {
            // Counts only grow, so a smaller figure from a failed or later page never lowers them.
            matchedOrders = maxOf(matchedOrders, page.matchedOrders)
            matchedUnits = maxOf(matchedUnits, page.matchedUnits)
            totalCards = maxOf(totalCards, page.totalCards)
            failed = true
            complete = false
            // Keep the cursor so a retry resumes from the failed page.
            resumeCursor = cursorToFetch
            return false
        }
        // These are replaced rather than maxed, and only after a successful page.
        matchedRemainingUnits = page.matchedRemainingUnits
        phoneMode = page.phoneMode

        matchedOrders = maxOf(matchedOrders, page.matchedOrders)
        matchedUnits = maxOf(matchedUnits, page.matchedUnits)
        totalCards = maxOf(totalCards, page.totalCards)
        var appended = 0
        page.cards.forEach { card ->
            if (card.cardKey.isBlank()) {
                // Cards without a key cannot be deduplicated; keep each one.
                records += card
                unkeyedCards += 1
                appended += 1
            } else if (byKey.putIfAbsent(card.cardKey, card) == null) {
                records += card
                appended += 1
            }
        }
        // A new list, so callers holding earlier cards never see later appends.
        cards = records.toList()
        complete = page.complete
        val servedCursor = page.nextCursor
        // Identifies a repeated page so one that adds nothing can be detected.
        val pageSignature = "${page.cards.size}|${servedCursor.orEmpty()}"
        // The order of these checks matters: no more pages wins even when a cursor is served.
        if (!page.hasMore) {
            exhausted = true
            stalled = false
            resumeCursor = null
            cursor = null
        } else if (servedCursor.isNullOrBlank()) {
            complete = false
            stalled = true
            resumeCursor = null
            cursor = null
        } else if (servedCursor in seenCursors) {
            complete = false
            stalled = true
            resumeCursor = servedCursor
            cursor = servedCursor
        } else if (appended == 0 && pageSignature == lastPageSignature) {
            // The same page came back with no new cards.
            complete = false
            stalled = true
            resumeCursor = servedCursor
            cursor = servedCursor
        } else {
            // A cursor is marked seen only on the path that advances.
            seenCursors += servedCursor
            stalled = false
            resumeCursor = servedCursor
            cursor = servedCursor
        }
        lastPageSignature = pageSignature
        // True only when new cards were added, so a successful page of duplicates returns false.
        return appended > 0
    }

    /** Reset all paging state and load the first page for [search]. */
    fun retarget(search: String? = null): Boolean {
        records.clear()
        byKey.clear()
        unkeyedCards = 0
        cards = emptyList()
        seenCursors.clear()
        matchedOrders = 0
        matchedUnits = 0
        matchedRemainingUnits = null
        totalCards = 0
        complete = false
        exhausted = false
        stalled = false
        failed = false
        envelopeValid = true
        resumeCursor = null
        cursor = null
        lastPageSignature = null
        this.search = search
        return next()
    }

    /** Retry a stall or failure in the current search scope. */
    fun retry(): Boolean {
        // Clearing stalled lets next pass its stall gate; an exhausted feed still returns false.
        if (stalled || failed) {
            stalled = false
            failed = false
        }
        return next()
    }

    fun snapshot(): PickQueueSummary = PickQueueSummary(
        cards = cards,
        matchedOrders = matchedOrders,
        matchedUnits = matchedUnits,
        complete = complete,
        phoneMode = phoneMode,
        status = lastStatus,
        totalCards = totalCards,
        hasMore = !exhausted,
        nextCursor = cursor,
        matchedRemainingUnits = matchedRemainingUnits,
        envelopeValid = envelopeValid,
    )
}
