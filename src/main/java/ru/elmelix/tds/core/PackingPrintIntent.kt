/*
 * Holds one print intent's id and status, both defaulting to empty strings.
 */
package ru.elmelix.tds.core

data class PackingPrintIntent(
    val intentId: String = "",
    val status: String = ""
)
