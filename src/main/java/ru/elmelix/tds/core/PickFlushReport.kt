/*
 * Holds sent and left counts, problem strings, and alreadyCounted, which defaults to zero.
 */
package ru.elmelix.tds.core

data class PickFlushReport(
    val sent: Int,
    val left: Int,
    val problems: List<String>,
    val alreadyCounted: Int = 0
)
