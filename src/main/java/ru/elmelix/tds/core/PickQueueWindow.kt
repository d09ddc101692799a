package ru.elmelix.tds.core

import kotlin.ranges.IntRange

object PickQueueWindow {
    const val PAGE = 120
    const val MAX_FETCH_PER_TAP = 8

    // при ещё доступных >= PAGE крайних окно едет на PAGE.
    fun advanceStart(loaded: Int, start: Int): Int {
        val visible = (loaded - start).coerceAtLeast(0)
        return if (visible >= PAGE) start + PAGE else start
    }

    // отрицательный или ушедший за край старт → последнее окно.
    fun clampStart(loaded: Int, start: Int): Int {
        if (start < 0 || start >= loaded) {
            // Loaded 300 gives 180; fewer than PAGE loaded gives 0.
            return (loaded - PAGE).coerceAtLeast(0)
        }
        return start
    }

    // окно [start, start+PAGE), зажатое к концу массива.
    fun windowIndices(loaded: Int, start: Int): IntRange {
        // A start past the end collapses to the last item: loaded 100, start 150 gives 99..99;
        // loaded 0 gives empty.
        val from = start.coerceAtMost((loaded - 1).coerceAtLeast(0))
        val to = (start + PAGE).coerceAtMost(loaded) - 1
        if (to < from) return IntRange.EMPTY
        return from..to
    }

    // загружено меньше, чем нужно для полного окна PAGE от старта.
    fun needsFill(loaded: Int, start: Int): Boolean = loaded < start + PAGE
}
