/*
 * Immutable description of one client problem; product and stock ids and the available and held
 * counts are nullable, and only imageUrl has a default.
 */
package ru.elmelix.tds.core

data class HealthProblem(
    val id: String,
    val clientId: Int,
    val productId: Int?,
    val stockId: Int?,
    val title: String,
    val productName: String,
    val productBarcode: String,
    val boxBarcode: String,
    val location: String,
    val reason: String,
    val source: String,
    val available: Int?,
    val held: Int?,
    val imageUrl: String = ""
)
