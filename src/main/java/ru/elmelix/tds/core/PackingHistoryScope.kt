/*
 * Immutable value holding an owner key, station id and session id.
 */
package ru.elmelix.tds.core

data class PackingHistoryScope(
    val ownerKey: String,
    val stationId: String,
    val sessionId: String,
)
