/*
 * Holds one pending pick plan and its cursor; writes report success.
 */
package ru.elmelix.tds.core

interface PickExecutionStore {
    fun read(): SavedPickExecution?
    fun save(value: SavedPickExecution): Boolean
    fun advance(payload: String, expectedNext: Int): Boolean
    fun clear(payload: String): Boolean
}
