/*
 * Immutable data class pairing a tenant base URL with a payload string; next defaults to zero.
 */
package ru.elmelix.tds.core

data class SavedPickExecution(
    val tenantBaseUrl: String,
    val payload: String,
    val next: Int = 0,
)
