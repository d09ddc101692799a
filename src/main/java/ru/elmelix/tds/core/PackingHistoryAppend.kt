/*
 * Pairs an added flag with a list of history records.
 */
package ru.elmelix.tds.core

data class PackingHistoryAppend(
    val added: Boolean,
    val rows: List<PackingHistoryRecord>
)
