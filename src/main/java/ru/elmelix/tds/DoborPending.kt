package ru.elmelix.tds

import android.content.Context
import android.content.SharedPreferences

/**
 * Хранит в SharedPreferences отложенный добор: маркер, заказ, строку и
 * количество, набранное до него.
 */
object DoborPending {
    private const val FILE = "tds-dobor-pending"
    private const val KEY_MARKER = "marker"
    private const val KEY_ORDER = "order"
    private const val KEY_LINE = "line"
    private const val KEY_PICKED = "picked"

    /** Сохранённое состояние добора. */
    data class Pending(val marker: String, val orderId: Int, val lineId: String, val pickedBefore: Int)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Сохранить отложенный добор. */
    fun save(ctx: Context, pending: Pending) {
        /**
         * apply() writes in the background; a read right after still sees the new values.
         */
        prefs(ctx).edit()
            .putString(KEY_MARKER, pending.marker)
            .putInt(KEY_ORDER, pending.orderId)
            .putString(KEY_LINE, pending.lineId)
            .putInt(KEY_PICKED, pending.pickedBefore)
            .apply()
    }

    /** Прочитать сохранённый добор (или null, если маркера нет). */
    fun read(ctx: Context): Pending? {
        val p = prefs(ctx)
        // A missing marker means nothing is saved; other keys are not checked.
        val marker = p.getString(KEY_MARKER, null) ?: return null
        // An absent order or count reads as 0, an absent line as "".
        return Pending(
            marker = marker,
            orderId = p.getInt(KEY_ORDER, 0),
            lineId = p.getString(KEY_LINE, "") ?: "",
            pickedBefore = p.getInt(KEY_PICKED, 0),
        )
    }

    /** Удалить сохранённый добор. */
    fun clear(ctx: Context) {
        // Wipes the whole file; this object writes only these four keys.
        prefs(ctx).edit().clear().apply()
    }
}
