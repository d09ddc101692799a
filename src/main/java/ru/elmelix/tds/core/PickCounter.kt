package ru.elmelix.tds.core

object PickCounter {
    fun label(done: Boolean, picked: Int, missing: Boolean): String = when {
        // Missing counts only once done; any picked quantity means a partial pick.
        done && missing -> if (picked > 0) "собрано, остальное не найдено" else "не найдено"
        done -> "собрано"
        else -> "взять"
    }

    /** Shows the remaining quantity, or the picked quantity once nothing remains. */
    fun value(remaining: Int, picked: Int): Int = if (remaining > 0) remaining else picked
}
