package ru.elmelix.tds.core

/** Helpers for working through a pick order. */
object PickWorkspace {

    /** Lines that still carry work for the worker. */
    fun actionable(line: PickOrderLine): Boolean =
        line.pickable && !line.done && !line.notFound && !line.reserveLost

    /** Route-sorted line that should be visited next. */
    fun next(order: PickOrder): PickOrderLine? =
        PickRoute.lines(order.lines).firstOrNull(::actionable)

    /** AND-match all whitespace-separated query words across order and line fields. */
    fun matches(order: PickOrder, line: PickOrderLine, query: String): Boolean {
        // For example, "  Red  XL " becomes ["red", "xl"]; a blank query matches every line.
        val words = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return true
        val haystack = listOf(
            order.title, order.clientName,
            line.productName, line.article, line.barcode,
            line.cardBarcodes.joinToString(" "), line.mpBarcodes.joinToString(" "),
            line.size, line.color, line.location, line.box, line.pallet,
        ).joinToString(" ").lowercase()
        // Substring match, so "xl" also matches "xxl"; words hold no whitespace, so none can span
        // two fields.
        return words.all(haystack::contains)
    }

    /**
     * Fill blank catalogue display fields from the previous line with the
     * same line id.
     */
    fun withCatalogue(lines: List<PickOrderLine>, previous: List<PickOrderLine>): List<PickOrderLine> {
        // With duplicate line ids, the last previous line wins.
        val prior = previous.associateBy(PickOrderLine::lineId)
        return lines.map { line ->
            val old = prior[line.lineId] ?: return@map line
            line.copy(
                imageUrl = line.imageUrl.ifBlank { old.imageUrl },
                article = line.article.ifBlank { old.article },
                size = line.size.ifBlank { old.size },
                color = line.color.ifBlank { old.color },
            )
        }
    }
}
