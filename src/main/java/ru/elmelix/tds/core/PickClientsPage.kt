/*
 * Bundles client refs with total and without-client counts, defaulting to empty and zero.
 */
package ru.elmelix.tds.core

data class PickClientsPage(
    val clients: List<PickClientRef> = emptyList(),
    val totalOrders: Int = 0,
    val withoutClient: Int = 0,
)
