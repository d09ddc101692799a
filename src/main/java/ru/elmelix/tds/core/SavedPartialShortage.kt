/*
 * Immutable data class pairing a tenant base URL with a payload string; ownerKey defaults to
 * empty.
 */
package ru.elmelix.tds.core

data class SavedPartialShortage(
    val tenantBaseUrl: String,
    val payload: String,
    val ownerKey: String = "",
)
