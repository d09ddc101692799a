/*
 * Formats display text for scanned goods during receiving and keeps a journal of the scans that
 * were accepted. A Scan is identified by its key. The Journal stores copies of scans carrying the
 * accepted quantity, newest first, and sums quantities per key. state and isSurplus compare an
 * optional expected count with such a total: no expected count means BONUS, and more than expected
 * means SURPLUS.
 */
package ru.elmelix.tds.core

/** Receiving scan-card semantics, journal, totals and surplus checks. */
object ReceivingCard {
    const val FEED_LIMIT = 5

    const val EMPTY_HINT = "Ещё ничего не отсканировано. Поднесите ТСД к ШК товара."

    const val UNNAMED = "Товар"
    const val UNNAMED_FEED = "Без названия"
    const val NO_EXPECTED = "—"

    enum class StateKind {
        SUCCESS,
        SURPLUS,
        BONUS,
    }

    data class Scan(
        val productId: String = "",
        val productName: String = "",
        val barcode: String = "",
        val otherBarcodes: List<String> = emptyList(),
        val imageUrl: String = "",
        val qty: Int = 1,
        val currentScanCount: Int = 0,
    ) {
        /**
         * The key is the trimmed productId, or the trimmed barcode when productId is blank; if
         * both are blank the key is empty, and acceptedFor and uniqueCount ignore empty keys.
         */
        val key: String
            get() = productId.trim().ifEmpty { barcode.trim() }
    }

    fun title(scan: Scan, feed: Boolean = false): String {
        val name = scan.productName.trim()
        return name.ifEmpty { if (feed) UNNAMED_FEED else UNNAMED }
    }

    fun barcodeLine(scan: Scan): String {
        val barcode = scan.barcode.trim()
        return if (barcode.isEmpty()) "" else "ШК $barcode"
    }

    fun otherBarcodesLine(scan: Scan): String {
        val barcodes = otherBarcodes(scan)
        return if (barcodes.isEmpty()) "" else "Другие ШК этой карточки: ${barcodes.joinToString(", ")}"
    }

    /** Other barcodes of the card, trimmed and deduplicated, excluding the active code. */
    fun otherBarcodes(scan: Scan): List<String> {
        val active = scan.barcode.trim()
        val out = mutableListOf<String>()
        scan.otherBarcodes.forEach { raw ->
            val code = raw.trim()
            // The linear check keeps first-seen order, e.g. active "A" with [" B", "A", "B", ""]
            // yields ["B"].
            if (code.isNotEmpty() && code != active && code !in out) out += code
        }
        return out
    }

    /**
     * With expected 3, accepted 4 gives SURPLUS and accepted 3 gives SUCCESS; a null expected
     * count is BONUS whatever the accepted count is.
     */
    fun state(expected: Int?, accepted: Int): StateKind = when {
        expected == null -> StateKind.BONUS
        accepted > expected -> StateKind.SURPLUS
        else -> StateKind.SUCCESS
    }

    fun expectedValue(expected: Int?): String = expected?.toString() ?: NO_EXPECTED

    fun delta(qty: Int, state: StateKind): String =
        "+$qty ${if (state == StateKind.SURPLUS) "⚠" else "✓"}"

    fun isSurplus(expected: Int?, accepted: Int): Boolean =
        state(expected, accepted) == StateKind.SURPLUS

    /** Scanner-reported count when positive, otherwise the scan quantity. */
    fun feedQty(scan: Scan): Int = scan.currentScanCount.takeIf { it > 0 } ?: scan.qty

    class Journal {
        private val scans = mutableListOf<Scan>()

        fun add(scan: Scan, accepted: Int = scan.qty) {
            // Zero or negative quantities are not recorded, so total() and acceptedFor() only
            // change through positive entries.
            if (accepted <= 0) return
            // Newest scans go first.
            scans.add(0, scan.copy(qty = accepted))
        }

        /**
         * Because add inserts at index 0, this returns the FEED_LIMIT most recent scans.
         */
        fun feed(): List<Scan> = scans.take(FEED_LIMIT)

        fun all(): List<Scan> = scans.toList()

        fun last(): Scan? = scans.firstOrNull()

        fun acceptedFor(key: String): Int {
            val wanted = key.trim()
            if (wanted.isEmpty()) return 0
            return scans.filter { it.key == wanted }.sumOf { it.qty }
        }

        /**
         * Journal keys and trimmed extra keys are merged before deduplication, so a key present in
         * both counts once.
         */
        fun uniqueCount(extra: List<String> = emptyList()): Int =
            (scans.map { it.key } + extra.map { it.trim() })
                .filter { it.isNotEmpty() }
                .distinct()
                .size

        fun total(): Int = scans.sumOf { it.qty }

        fun clear() {
            scans.clear()
        }
    }
}
