/*
 * Holds sent and left counts with a list of problem messages.
 */
package ru.elmelix.tds.core

data class FlushReport(val sent: Int, val left: Int, val problems: List<String>)
