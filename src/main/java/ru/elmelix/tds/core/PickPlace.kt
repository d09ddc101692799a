package ru.elmelix.tds.core

/** Formatting of the pick place line: place, container and stock note. */
object PickPlace {
    const val NO_PLACE = "Место не назначено"
    const val CONTAINER_LABEL = "Короб: "

    /**
     * Box wins over pallet; both are trimmed, and when both are blank the result is empty.
     */
    fun container(box: String, pallet: String): String = box.trim().ifBlank { pallet.trim() }

    /** Empty when neither a box nor a pallet is attached. */
    fun containerText(box: String, pallet: String): String {
        val c = container(box, pallet)
        return if (c.isBlank()) "" else CONTAINER_LABEL + c
    }

    /**
     * Parts join with " · ", and a blank container or note is left out: place " ", box "", pallet
     * "P7" gives "Место не назначено · Короб: P7".
     */
    fun line(place: String, box: String, pallet: String, stockNote: String = ""): String = buildList {
        add(place.trim().ifBlank { NO_PLACE })
        containerText(box, pallet).takeIf { it.isNotBlank() }?.let(::add)
        if (stockNote.isNotBlank()) add(stockNote)
    }.joinToString(" · ")
}
