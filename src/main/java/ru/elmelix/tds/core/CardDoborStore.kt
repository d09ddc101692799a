/*
 * Holds at most one SavedCardDobor; replace takes the expected current value and returns a
 * Boolean.
 */
package ru.elmelix.tds.core

interface CardDoborStore {
    fun read(): SavedCardDobor?
    fun replace(expected: SavedCardDobor?, value: SavedCardDobor): Boolean
    fun currentOwner(): String
}
