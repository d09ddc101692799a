/*
 * Sorts strings by building three integer weight arrays per string and comparing them level by
 * level: base letter or digit, then the ё marker, then case. Strings equal at all levels fall back
 * to plain String order, so only identical strings compare as 0.
 */
package ru.elmelix.tds.core

import java.util.ArrayList
import java.util.Comparator

/**
 * Русский локальный collator.
 *
 * Строка `ё` всегда стоит после `е`, строки
 * `А` и `а` идут рядом, а строка `Б` не может оказаться между `А` и `а`.
 * Для этого используется трехуровневый алфавитный ключ: сначала базовая
 * буква или цифра, затем положение `ё`, и только потом регистр.
 */
object RuOrder : Comparator<String> {
    private const val CYRILLIC = "абвгдежзийклмнопрстуфхцчшщъыьэюя"
    private const val LATIN = "abcdefghijklmnopqrstuvwxyz"

    override fun compare(a: String, b: String): Int {
        if (a == b) return 0
        val leftKey = weights(a)
        val rightKey = weights(b)
        // A difference at a level returns at once, so case decides only when letters match: "А"
        // against "а" differs only at the tertiary level, giving "а" first, while "Б" against "а"
        // differs at primary (101 vs 100).
        leftKey.primary.compareInts(rightKey.primary)?.let { return it }
        leftKey.secondary.compareInts(rightKey.secondary)?.let { return it }
        leftKey.tertiary.compareInts(rightKey.tertiary)?.let { return it }
        // Falls back to code-unit order, for example "е" against "ｅ" style characters with equal
        // keys.
        return a.compareTo(b)
    }

    private fun weights(value: String): Weights {
        val primary = ArrayList<Int>(value.length)
        val secondary = ArrayList<Int>(value.length)
        val tertiary = ArrayList<Int>(value.length)
        for (char in value) {
            val lower = char.lowercaseChar()
            when {
                char.isDigit() -> {
                    // Maps '0' (code 48) to 10 and '9' to 19, below every Cyrillic weight of 100
                    // and up.
                    primary.add(char.code - 38) // цифры получают стабильный порядок до букв
                    secondary.add(0)
                    tertiary.add(0)
                }
                lower == 'ё' -> {
                    // ё shares е's primary weight of 105, so "ёа" (105, 100) sorts before "еб"
                    // (105, 101); secondary 1 places "ёж" after "еж" only when primaries tie.
                    primary.add(CYRILLIC.indexOf('е') + 100)
                    secondary.add(1)
                    tertiary.add(caseRank(char))
                }
                CYRILLIC.indexOf(lower) >= 0 -> {
                    primary.add(CYRILLIC.indexOf(lower) + 100)
                    secondary.add(0)
                    tertiary.add(caseRank(char))
                }
                LATIN.indexOf(lower) >= 0 -> {
                    // Latin weights 200–225 place every Latin letter after all Cyrillic ones.
                    primary.add(LATIN.indexOf(lower) + 200)
                    secondary.add(0)
                    tertiary.add(caseRank(char))
                }
                else -> {
                    // Any char code is at most 65535, so this is always negative, putting other
                    // characters before digits and letters, ordered by code.
                    primary.add(char.code - 100000)
                    secondary.add(0)
                    tertiary.add(0)
                }
            }
        }
        return Weights(primary.toIntArray(), secondary.toIntArray(), tertiary.toIntArray())
    }

    private fun caseRank(char: Char): Int = if (char.isUpperCase()) 1 else 0

    /**
     * Lexicographic comparison where a proper prefix sorts first, for example [100] before [100,
     * 101]; null means the arrays are equal, so the next level is consulted.
     */
    private fun IntArray.compareInts(other: IntArray): Int? {
        val limit = minOf(size, other.size)
        for (index in 0 until limit) {
            if (this[index] != other[index]) return this[index].compareTo(other[index])
        }
        return if (size == other.size) null else size.compareTo(other.size)
    }

    private class Weights(
        val primary: IntArray,
        val secondary: IntArray,
        val tertiary: IntArray
    )
}
