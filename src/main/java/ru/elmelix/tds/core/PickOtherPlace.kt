/*
 * Models one other place holding the item and builds its screen line from the container, the
 * location and a stock note.
 */
package ru.elmelix.tds.core

// Другое место, где лежит этот товар.
data class PickOtherPlace(val stockId: Int, val container: String = "", val location: String = "",
                          val free: Int = 0, val total: Int = 0, val busy: Boolean = false,
                          // Короб заморожен — брать с него нельзя.
                          val frozen: Boolean = false) {
    val name get() = container.trim().ifBlank { NO_NUMBER }
    /**
     * Takeable only with a positive stock id, not busy, not frozen and at least one free unit.
     */
    val takeable get() = stockId > 0 && !busy && !frozen && free > 0
    val stockNote get() = if (busy) BUSY else PickAvailability.note(total, free)

    /**
     * Blank parts drop out, so container "A1" with a blank location while busy gives "A1 · занято
     * под другие заказы".
     */
    val line get() = listOf(name, location.trim())
        .filter { it.isNotBlank() }
        .joinToString(" · ")
        .let { if (stockNote.isBlank()) it else "$it · $stockNote" }

    companion object {
        const val BUSY = "занято под другие заказы"
        const val NO_NUMBER = "без номера"
    }
}
