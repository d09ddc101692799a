package ru.elmelix.tds.core

/**
 * Чистое правило показа наличия строки.
 */
internal object PickAvailability {

    /**
     * Текст наличия. Без [total] возвращает пустую строку; [free] дописывается,
     * только если он меньше [total].
     */
    fun note(total: Int?, free: Int?): String {
        if (total == null) return ""
        val base = "по учёту $total шт"
        // note(5, 2) gives "по учёту 5 шт (свободно 2)". note(5, 5) and note(5, null) both give
        // "по учёту 5 шт".
        return if (free != null && free < total) base + " (свободно $free)" else base
    }
}
