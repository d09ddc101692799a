package ru.elmelix.tds.core

/**
 * Штрихкоды позиции для сборочной карты — чистая логика вне Android-зависимостей.
 */
internal object PickBarcodes {

    /** Сколько последних символов кода выделяется в [Code.tail]. */
    const val LAST_DIGITS = 4

    /** Откуда взят штрихкод. */
    enum class Kind {
        /** Главный штрихкод. */
        MAIN,

        /** Штрихкоды маркетплейса. */
        MP,

        /** Штрихкоды карты. */
        CARD,
    }

    /** Штрихкод и его источник. */
    data class Code(val value: String, val kind: Kind) {

        /** Всё, кроме последних [LAST_DIGITS] символов. */
        val prefix: String get() = value.dropLast(minOf(LAST_DIGITS, value.length))

        /** Последние [LAST_DIGITS] символов. */
        val tail: String get() = value.takeLast(minOf(LAST_DIGITS, value.length))
    }

    /**
     * Уникальный список штрихкодов в порядке важности: главный, затем маркетплейса, затем
     * штрихкоды карты. Пробелы по краям гасятся, пустые и повторы убираются.
     */
    fun codes(main: String, mp: List<String>, card: List<String>): List<Code> {
        val out = ArrayList<Code>()
        val seen = ArrayList<String>()
        fun add(src: List<String>, kind: Kind) {
            for (raw in src) {
                val value = raw.trim()
                // Dedup is exact after trim and is case-sensitive, unlike same(). The first
                // occurrence keeps its kind, so a card code equal to main stays MAIN.
                if (value.isEmpty() || value in seen) continue
                seen.add(value)
                // For display, "4601234" splits into prefix "460" and tail "1234". Values of up to
                // 4 characters have an empty prefix.
                out.add(Code(value, kind))
            }
        }
        add(listOf(main), Kind.MAIN)
        add(mp, Kind.MP)
        add(card, Kind.CARD)
        return out
    }

    /** Два штрихкода считаются одним, если совпали с точностью до регистра и пробелов по краям. */
    fun same(a: String, b: String): Boolean {
        val x = a.trim()
        val y = b.trim()
        // Blank values never match, not even two blanks.
        if (x.isEmpty() || y.isEmpty()) return false
        return x == y || x.uppercase() == y.uppercase()
    }
}
