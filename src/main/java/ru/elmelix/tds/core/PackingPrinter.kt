/*
 * Printer at a station and queue; label joins these with dots and adds a no-connection note when
 * offline.
 */
package ru.elmelix.tds.core

data class PackingPrinter(
    val printerId: String,
    val name: String,
    val stationId: String,
    val stationName: String,
    val queue: String,
    val online: Boolean
) {
    val label: String
        get() = "$name · $stationName · $queue" + if (online) "" else " · нет связи"
}
