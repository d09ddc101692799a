package ru.elmelix.tds.core

/**
 * Warehouse place order: places are grouped as cell, service, then none
 * (blank address or kind "none"). Cells sort by zone, then the two numeric
 * parts, then the suffix; other groups sort by the whole address.
 */
object CellOrder {
    const val GROUP_CELL = 0
    const val GROUP_SERVICE = 1
    const val GROUP_NONE = 2

    fun group(address: String, kind: String = ""): Int =
        if (address.isBlank() || kind == "none") GROUP_NONE
        else if (kind == "service") GROUP_SERVICE
        else GROUP_CELL

    fun compare(a: String, b: String): Int {
        // Parts past the fourth are ignored, e.g. "A-1-2-x-y" keeps "x" as suffix.
        val pa = a.trim().split("-")
        val pb = b.trim().split("-")
        RuOrder.compare(pa.first().ifBlank { NO_ZONE }, pb.first().ifBlank { NO_ZONE }).takeIf { it != 0 }?.let { return it }
        // Numbers compare as integers, so "A-9" sorts before "A-10".
        number(pa.getOrNull(1)).compareTo(number(pb.getOrNull(1))).takeIf { it != 0 }?.let { return it }
        number(pa.getOrNull(2)).compareTo(number(pb.getOrNull(2))).takeIf { it != 0 }?.let { return it }
        return RuOrder.compare(pa.getOrNull(3).orEmpty(), pb.getOrNull(3).orEmpty())
    }

    /** Canonical comparator with an explicit group dimension. */
    fun comparePlaces(
        aAddress: String, aKind: String,
        bAddress: String, bKind: String,
    ): Int {
        val ga = group(aAddress, aKind); val gb = group(bAddress, bKind)
        ga.compareTo(gb).takeIf { it != 0 }?.let { return it }
        // Only cell addresses are split; other groups compare whole strings.
        return if (ga == GROUP_CELL) compare(aAddress, bAddress)
        else RuOrder.compare(aAddress, bAddress)
    }

    /** Stable sort; kind defaults to an empty string. */
    fun <T> sortPlaces(
        items: List<T>,
        address: (T) -> String,
        kind: (T) -> String = { "" },
    ): List<T> = items.sortedWith(Comparator { a, b ->
        comparePlaces(address(a), kind(a), address(b), kind(b))
    })

    /**
     * Takes a leading optionally signed integer, e.g. "12b" gives 12; missing, non-numeric or
     * out-of-Int parts give 9999.
     */
    private fun number(s: String?): Int {
        val n = Regex("""^[+-]?\d+""").find(s?.trim() ?: "")?.value?.toIntOrNull()
        return n ?: TAIL
    }

    private const val NO_ZONE = "ЯЯЯ"
    private const val TAIL = 9999
}
