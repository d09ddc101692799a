package ru.elmelix.tds.core

/**
 * Фильтр карточек сборки по коду короба, паллеты или ячейки.
 */
object PickPlaceCode {
    enum class Kind(val title: String, val missing: String) {
        BOX("Короб", "Данного короба в заказах нет"),
        PALLET("Паллета", "Данной паллеты в заказах нет"),
        CELL("Ячейка", "Данной ячейки в заказах нет"),
    }

    data class Filter(val kind: Kind, val code: String)

    /**
     * Order decides the kind: a code equal to both the box and the pallet reports BOX.
     */
    fun kindOf(line: PickOrderLine, code: String): Kind? = when {
        PickBarcodes.same(line.box, code) -> Kind.BOX
        PickBarcodes.same(line.pallet, code) -> Kind.PALLET
        PickBarcodes.same(line.locationBarcode, code) -> Kind.CELL
        PickBarcodes.same(line.location, code) -> Kind.CELL
        else -> null
    }

    /**
     * Вид кода только по его записи, без сверки с данными заказов.
     */
    fun looksLike(code: String): Kind? {
        val c = code.trim()
        if (c.isEmpty()) return null
        // Case and the dash are ignored, so "cell007" is a CELL, while "STR123" has three digits
        // and gives null.
        if (CELL_RE.matches(c)) return Kind.CELL
        if (BOX_RE.matches(c)) return Kind.BOX
        return null
    }

    /** Совпадает ли код хоть с одной позицией любой карточки. */
    fun match(cards: List<PickBoard.Card>, code: String): Filter? {
        // Returns the first matching entry, and the filter keeps the trimmed code.
        cards.forEach { card ->
            card.entries.forEach { entry ->
                kindOf(entry.line, code)?.let { return Filter(it, code.trim()) }
            }
        }
        return null
    }

    /**
     * Карточки по фильтру. Если среди них есть сборочные — остаются ТОЛЬКО они;
     * остальные видны только когда сборочных нет.
     */
    fun matching(cards: List<PickBoard.Card>, filter: Filter): List<PickBoard.Card> {
        val all = cards.filter { c -> c.entries.any { kindOf(it.line, filter.code) != null } }
        val actionable = all.filter { it.actionable }
        // Falls back to all matches only when none is actionable.
        return actionable.ifEmpty { all }
    }

    /** Единственный заказ среди карточек, иначе null. */
    fun singleOrder(cards: List<PickBoard.Card>): PickOrder? =
        cards.flatMap { it.orders }.distinctBy { it.id }.singleOrNull()

    fun found(filter: Filter, cards: List<PickBoard.Card>): String {
        val head = "${filter.kind.title} ${filter.code}"
        val hasActionable = cards.any { it.actionable }
        return if (hasActionable) {
            // Orders are counted by distinct id, and the count of positions is the number of
            // cards.
            val orderCount = cards.flatMap { it.orders }.distinctBy { it.id }.size
            if (orderCount == 1) "$head: заказ ${cards.flatMap { it.orders }.first().title}, " +
                "позиций ${cards.size}. Сканируйте товар."
            else "$head: заказов $orderCount, позиций ${cards.size}. Выберите карточку."
        } else "$head: позиции уже собраны"
    }

    /**
     * Blank or whitespace-only codes never reach here via match(), which returns null for them.
     */
    fun missing(filter: Filter): String = filter.kind.missing

    /** Текст чипа в панели фильтра. */
    fun chip(filter: Filter, positions: Int): String =
        "${filter.kind.title} ${filter.code} · позиций $positions · показать всё"

    // Ячейка: CELL и не менее трёх цифр; короб: STR и не менее четырёх цифр.
    private val CELL_RE = Regex("^CELL-?\\d{3,}$", RegexOption.IGNORE_CASE)
    private val BOX_RE = Regex("^STR-?\\d{4,}$", RegexOption.IGNORE_CASE)
}
