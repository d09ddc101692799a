/*
 * Persistence contract for one saved partial shortage, cleared by operation id.
 */
package ru.elmelix.tds.core

interface PartialShortageStore {
    fun read(): SavedPartialShortage?
    fun save(value: SavedPartialShortage): Boolean
    fun clear(operationId: String): Boolean
    fun currentOwner(): String = ""
}
