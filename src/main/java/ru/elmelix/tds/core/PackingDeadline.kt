/*
 * Deadline label and level, both defaulting to empty strings.
 */
package ru.elmelix.tds.core

data class PackingDeadline(
    val label: String = "",
    val level: String = ""
)
