package ru.elmelix.tds.core

// Строка отмены для UI: «<ключ> — <количество> шт».
internal object CancelLineFormatter : (Pair<String, Int>) -> CharSequence {
    /**
     * The count is printed as given, e.g. ("A1", 0) gives "A1 — 0 шт".
     */
    override fun invoke(p: Pair<String, Int>): CharSequence {
        return "${p.first} — ${p.second} шт"
    }
}
