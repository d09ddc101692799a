/*
 * Follows cursors through the pick queue, merging orders by id into one PickQueueFull, until a
 * page says nothing remains or a stop rule fires. The fetch callback gets null first and then each
 * page's cursor, and stillWanted is checked before every request.
 */
package ru.elmelix.tds.core

import kotlin.math.max

object PickQueuePager {
    const val MAX_PAGES = 40

    fun collect(
        fetch: (String?) -> PickQueueAttempt,
        stillWanted: () -> Boolean = { true }
    ): PickQueueFull {
        // Insertion order keeps orders as first seen, and a repeated id keeps its first copy.
        val rows = LinkedHashMap<Int, PickOrder>()
        // Cursors already followed, so a server that repeats one cannot loop forever.
        val cursors = HashSet<String>()
        var matchedTotal = 0
        var phoneMode = false
        var cursor: String? = null
        var pages = 0
        while (stillWanted()) {
            val attempt = fetch(cursor)
            // A missing page ends the run with the orders gathered so far and the attempt's
            // status.
            val page = attempt.page
                ?: return PickQueueFull(
                    rows.values.toList(), matchedTotal, false, phoneMode,
                    attempt.status, pages, false
                )
            pages++
            if (pages == 1) phoneMode = page.phoneMode
            // The total never shrinks and is at least the page size, so a page claiming 3 matches
            // but holding 5 orders counts as 5.
            matchedTotal = max(matchedTotal, max(page.matchedTotal, page.orders.size))
            page.orders.forEach { if (!rows.containsKey(it.id)) rows[it.id] = it }
            if (!page.hasMore) {
                // This is the only exit that marks the result complete.
                return PickQueueFull(
                    rows.values.toList(), max(matchedTotal, rows.size), true,
                    phoneMode, 200, pages, false
                )
            }
            // A blank cursor is treated as missing.
            cursor = page.nextCursor?.takeIf { it.isNotBlank() }
            // Stop on a missing or repeated cursor, the page limit, or an empty page
            if (cursor == null || !cursors.add(cursor) || pages >= MAX_PAGES || page.orders.isEmpty()) {
                return PickQueueFull(
                    rows.values.toList(), matchedTotal, false, phoneMode,
                    attempt.status, pages, false
                )
            }
        }
        // Reached only when stillWanted turns false, reported with status 0.
        return PickQueueFull(rows.values.toList(), matchedTotal, false, phoneMode, 0, pages, false)
    }
}
