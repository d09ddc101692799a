/*
 * Pages through targets from the first cursor and returns the first order id that differs from
 * currentOrderId, or null once every page has been read. Each row is checked for ids, source and a
 * positive remaining, but not for product or barcode. Paging stops on a repeated or blank cursor,
 * or on an empty page that claims more.
 */
package ru.elmelix.tds.core

object PickExecutionNavigation {
    fun nextOrderId(
        cardKey: String,
        currentOrderId: Int,
        page: (String?) -> PickExecutionPage
    ): Int? {
        var cursor: String? = null
        val seen = mutableSetOf<String>()
        while (true) {
            val response = page(cursor)
            require(response.cardKey == cardKey && response.targets.size <= MAX_EXECUTION_PAGE_ROWS)
            require(response.targetTotal >= 0 && response.remainingTotal >= 0)
            response.targets.forEach {
                require(
                    it.orderId > 0 &&
                        it.lineId.isNotBlank() &&
                        it.hasValidSource &&
                        it.remaining > 0
                )
            }
            response.targets.firstOrNull { it.orderId != currentOrderId }?.let {
                return it.orderId
            }
            if (!response.hasMore) {
                require(response.nextCursor.isNullOrBlank())
                return null
            }
            cursor = response.nextCursor
            require(
                response.targets.isNotEmpty() &&
                    !cursor.isNullOrBlank() &&
                    seen.add(cursor)
            ) { "Target cursor stalled" }
        }
    }
}
