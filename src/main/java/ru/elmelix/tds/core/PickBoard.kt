package ru.elmelix.tds.core

/** Pure helpers for the task board of the picking workspace. */
object PickBoard {

    data class Entry(val order: PickOrder, val line: PickOrderLine)

    // Quantity presets offered as take chips for one (merged) card.
    val QUANTITY_STEPS = listOf(1, 5, 10, 25)

    /**
     * Clamp a requested quantity to what is still left to pick:
     * - line satisfied (remaining <= 0) -> 0 (not actionable)
     * - otherwise between 1 and remaining
     */
    fun clampQuantity(requested: Int, remaining: Int): Int {
        /**
         * This guard keeps the result from going negative: without it, a negative remaining would
         * pass straight through coerceAtMost.
         */
        if (remaining <= 0) return 0
        /**
         * A requested quantity of 0 or less becomes 1, and anything above remaining becomes
         * remaining. For example, requested 10 with remaining 3 gives 3, and requested 0 with
         * remaining 3 gives 1.
         */
        return requested.coerceAtLeast(1).coerceAtMost(remaining)
    }

    /**
     * Allowed take quantities for a card. Uses the common steps plus a "rest" choice
     * (take everything that is still needed). Steps above remaining are clamped to it.
     * Returns an empty list when nothing is left to take.
     */
    fun quantityChoices(remaining: Int, steps: List<Int> = QUANTITY_STEPS): List<Quantity> {
        if (remaining <= 0) return emptyList()
        val out = ArrayList<Quantity>(steps.size + 1)
        for (s in steps) {
            // Steps are clamped but not deduplicated. With remaining 3 the takes are 1, 3, 3, 3,
            // then the rest choice 3.
            out += Quantity(requested = s, take = clampQuantity(s, remaining))
        }
        // The rest choice always comes last and has take equal to requested, so its clamped flag
        // is always false.
        out += Quantity(requested = remaining, take = remaining, isMax = true)
        return out
    }

    /** A requested quantity and the actual take that results after clamping to `remaining`. */
    data class Quantity(val requested: Int, val take: Int, val isMax: Boolean = false) {
        /**
         * This is true only for a step that exceeded remaining when it was built.
         */
        val clamped: Boolean get() = take < requested
    }

    /**
     * One task card, aggregating every line with the same card key across the loaded
     * orders. `entries` keeps the full (order, line) pairs.
     */
    data class Card(
        val productKey: String,
        val placeKey: String,
        val productName: String,
        val barcode: String,
        val article: String,
        val sellerArticle: String,
        val size: String,
        val color: String,
        val imageUrl: String,
        val location: String,
        val box: String,
        val pallet: String,
        val locationKind: String,
        val entries: List<Entry>,
        // Distinct trimmed barcodes collected from all entries, one list per pack kind.
        val mpBarcodes: List<String> = emptyList(),
        val cardBarcodes: List<String> = emptyList(),
        // Largest known total stock and smallest known free stock across entries (null = unknown).
        val stockTotal: Int? = null,
        val stockFree: Int? = null
    ) {
        val required: Int get() = entries.sumOf { it.line.required }
        val picked: Int get() = entries.sumOf { it.line.picked }
        val remaining: Int get() = entries.sumOf { it.line.remaining }
        /**
         * Orders with the same id collapse to their first occurrence, so merged means more than
         * one distinct order id.
         */
        val orders: List<PickOrder> get() = entries.map { it.order }.distinctBy { it.id }
        val orderCount: Int get() = orders.size
        val merged: Boolean get() = orderCount > 1
        val place: String
            get() = listOf(location, box, pallet).filter { it.isNotBlank() }.joinToString(" · ")
        /**
         * This is the largest count among the entries, or 0 when there are none.
         */
        val otherPlaces: Int get() = entries.maxOfOrNull { it.line.otherPlaces } ?: 0
        val actionable: Boolean
            get() = remaining > 0 && entries.any { PickWorkspace.actionable(it.line) }

        /** Order with the earliest deadline among the actionable entries (or all entries if none). */
        val startOrder: PickOrder?
            get() = entries
                .filter { PickWorkspace.actionable(it.line) }
                .ifEmpty { entries }
                .minByOrNull { PickFlow.parseIsoMs(it.order.deadlineAt) ?: Long.MAX_VALUE }
                ?.order ?: orders.firstOrNull()

        /** Earliest parsable non-blank deadline among this card's orders, else the first non-blank one. */
        val deadlineAt: String
            get() = orders.map { it.deadlineAt }
                .filter { it.isNotBlank() }
                .mapNotNull { s -> PickFlow.parseIsoMs(s)?.let { it to s } }
                .minByOrNull { it.first }?.second
                ?: orders.map { it.deadlineAt }.firstOrNull { it.isNotBlank() }
                ?: ""
    }

    /** Identity of the product (same SKU groups together), independent of its location. */
    fun productKey(line: PickOrderLine): String =
        if (line.productId.isNotBlank()) {
            "p=${line.productId.trim()}"
        } else {
            // The "n=" prefix keeps these fallback keys apart from "p=" id keys. Lowercasing makes
            // grouping case-insensitive, and trim only affects the ends of the joined string.
            listOf("n=${line.productName}", line.article, line.size, line.color, line.barcode)
                .joinToString("|")
                .trim()
                .lowercase()
        }

    /** Identity of the place a card is picked from. */
    fun placeKey(line: PickOrderLine): String =
        listOf(line.location, line.box, line.pallet, line.locationKind)
            .joinToString("|")
            .trim()
            .lowercase()

    /**
     * Key used to collapse cards that want the same product from the same place across
     * multiple orders. Prefers the line's summary card key; falls back to product and place keys.
     */
    fun cardKey(line: PickOrderLine): String =
        line.summaryCardKey.ifBlank { "${productKey(line)}@${placeKey(line)}" }

    /**
     * Build cards from the orders' route tasks, grouped by card key in route order.
     * Text fields take the first non-blank value among the grouped lines.
     */
    fun cards(orders: List<PickOrder>): List<Card> {
        // LinkedHashMap keeps the cards in the order each card key first appears in the route.
        val groups = LinkedHashMap<String, MutableList<Entry>>()
        PickRoute.tasks(orders).forEach { task ->
            groups.getOrPut(cardKey(task.line)) { ArrayList() }.add(Entry(task.order, task.line))
        }
        // Every group holds at least one entry, so entries.first() in card() cannot fail.
        return groups.values.map { card(it) }
    }

    private fun card(entries: List<Entry>): Card {
        // The keys and locationKind come from the first line only, while the text fields below
        // take the first non-blank value from any line.
        val first = entries.first().line
        fun text(select: (PickOrderLine) -> String): String =
            entries.map { select(it.line) }.firstOrNull { it.isNotBlank() }.orEmpty()
        fun barcodes(select: (PickOrderLine) -> List<String>): List<String> {
            val out = ArrayList<String>()
            entries.forEach { entry ->
                select(entry.line).forEach { code ->
                    val clean = code.trim()
                    // The list lookup keeps codes in first-seen order and drops repeats after
                    // trimming; the cost grows quadratically with the number of codes.
                    if (clean.isNotEmpty() && clean !in out) out.add(clean)
                }
            }
            return out
        }
        return Card(
            productKey = productKey(first),
            placeKey = placeKey(first),
            productName = text { it.productName },
            barcode = text { it.barcode },
            article = text { it.article },
            sellerArticle = text { it.sellerArticle },
            size = text { it.size },
            color = text { it.color },
            imageUrl = text { it.imageUrl },
            location = text { it.location },
            box = text { it.box },
            pallet = text { it.pallet },
            locationKind = first.locationKind,
            entries = entries,
            mpBarcodes = barcodes { it.mpBarcodes },
            cardBarcodes = barcodes { it.cardBarcodes },
            stockTotal = entries.mapNotNull { it.line.stockTotal }.maxOrNull(),
            stockFree = entries.mapNotNull { it.line.stockFree }.minOrNull()
        )
    }

    /** User-facing state line for a card. */
    fun stateText(card: Card): String {
        // A lost reserve takes precedence over every other state, including a finished card.
        if (card.entries.any { it.line.reserveLost }) return "Резерв пропал · нужен оператор"
        if (card.remaining > 0 && card.entries.all { it.line.notFound }) return "Товар не найден"
        return if (card.remaining > 0) {
            "Взять ${card.remaining} шт  ·  ${card.picked} из ${card.required}"
        } else {
            if (card.entries.all { it.line.notFound }) "Товар не найден"
            else "Собрано ${card.picked} из ${card.required}"
        }
    }

    enum class StateKind { DANGER, SUCCESS, ACCENT }

    fun stateKind(card: Card): StateKind = when {
        card.entries.any { it.line.reserveLost } -> StateKind.DANGER
        // This mirrors stateText: a card where every line is not found is DANGER even when nothing
        // remains.
        card.entries.all { it.line.notFound } -> StateKind.DANGER
        card.remaining <= 0 -> StateKind.SUCCESS
        else -> StateKind.ACCENT
    }

    /** Compact list of the card's orders (up to `limit`), with the count of the rest. */
    fun ordersNote(card: Card, limit: Int = 3): String {
        val picks = card.orders.take(limit).joinToString(", ") { o ->
            if (o.clientName.isBlank()) o.title else "${o.title} · ${o.clientName}"
        }
        // For example, 5 orders with limit 3 lists three of them and appends "и ещё 2"; with 3 or
        // fewer orders nothing is appended.
        val more = card.orderCount - limit
        return if (more > 0) "$picks и ещё $more" else picks
    }

    /** Message describing the planned take: quantity, product and place. */
    fun takePlanNote(qty: Int, productName: String, place: String): String {
        val what = productName.ifBlank { "товар" }
        val placeText = place.ifBlank { "место не назначено" }
        return "План: взять $qty шт «$what» · $placeText. " +
            "Сканируйте по одной штуке — остальное подтвердите кнопкой «Ввести количество»."
    }

}
