/*
 * Immutable record of one pending operation: owner, client, problem, task, scanned locations and
 * product, and a nullable confirmed quantity.
 */
package ru.elmelix.tds.core

data class HealthPending(
    val owner: String,
    val clientId: Int,
    val problemId: String,
    val taskId: Int,
    val operationId: String,
    val scannedSource: String,
    val scannedProduct: String,
    val scannedTarget: String,
    val confirmedQuantity: Int?
)
