package ru.elmelix.tds.core

/** ЙЦУКЕН → QWERTY позиционный: штрихкод, набранный не на той раскладке. */
object ScanLayout {
    private val POSITIONAL: Map<Char, Char> = run {
        val ru = "йцукенгшщзхъфывапролджэячсмитьбюё"
        val en = "qwertyuiop[]asdfghjkl;'zxcvbnm,.`"
        // Pairs by index, so each pair of strings must stay aligned position by position; both
        // hold 33 characters now.
        ru.mapIndexed { i, c -> c to en[i] }.toMap()
    }
    // Заглавные: позиция с Shift (Й+Shift → "Q").
    private val SHIFTED: Map<Char, Char> = run {
        val ru = "ЙЦУКЕНГШЩЗХЪФЫВАПРОЛДЖЭЯЧСМИТЬБЮЁ"
        val en = "QWERTYUIOP{}ASDFGHJKL:\"ZXCVBNM<>~"
        ru.mapIndexed { i, c -> c to en[i] }.toMap()
    }

    /** Русский ввод → латинский (QWERTY). Символы вне раскладки остаются как есть;
     *  строка без русских глифов возвращается без изменений. */
    fun toLatin(raw: String): String {
        if (raw.none { POSITIONAL.contains(it) || SHIFTED.contains(it) }) return raw
        return buildString(raw.length) {
            // Keys of the two maps never overlap, so lookup order is free. Example: "Йцу-1"
            // becomes "Qwe-1".
            for (ch in raw) append(POSITIONAL[ch] ?: SHIFTED[ch] ?: ch)
        }
    }
}
