/*
 * String storage addressed by key.
 */
package ru.elmelix.tds.core

interface PackingHistoryStorage {
    /**
     * Returns null when nothing is returned for the key.
     */
    fun read(key: String): String?

    fun write(key: String, payload: String): Boolean
}
