/*
 * Groups a scope with client references, a more flag and a nullable Long next.
 */
package ru.elmelix.tds.core

data class LookupClients(
    val scope: LookupScope,
    val rows: List<LookupClientRef>,
    val more: Boolean,
    val next: Long?,
)
