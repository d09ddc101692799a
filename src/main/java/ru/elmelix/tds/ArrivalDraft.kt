package ru.elmelix.tds

import ru.elmelix.tds.core.ArrivalPhoto

/** Photos attached to the arrival being drafted. */
object ArrivalDraft {
    /**
     * Shared for the whole process, so every screen sees the same list.
     */
    val photos: MutableList<ArrivalPhoto> = mutableListOf()

    /**
     * Clears in place, so existing references see the emptied list.
     */
    fun reset() {
        photos.clear()
    }
}
