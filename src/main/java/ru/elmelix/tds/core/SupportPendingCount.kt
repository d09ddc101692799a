/*
 * Pairs a pending count with the owner key that scopes it.
 */
package ru.elmelix.tds.core

data class SupportPendingCount(
    val ownerKey: String,
    val count: Int,
)
