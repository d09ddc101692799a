/*
 * Immutable record of five provider strings, each defaulting to empty.
 */
package ru.elmelix.tds.core

data class MarkingProvider(
    val provider: String = "",
    val status: String = "",
    val message: String = "",
    val expiresAt: String = "",
    val warning: String = ""
)
