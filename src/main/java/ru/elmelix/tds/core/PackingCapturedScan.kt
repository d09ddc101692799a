/*
 * Immutable record of one captured scan with its session, phase, operation id and expected
 * version; the last four fields default to null or empty.
 */
package ru.elmelix.tds.core

data class PackingCapturedScan(
    val owner: String,
    val sessionId: String,
    val kind: String,
    val value: String,
    val phase: String,
    val operationId: String,
    val expectedVersion: Int,
    val orderId: Int? = null,
    val intentId: String = "",
    val printerJobId: String = "",
    val confirmOperationId: String = ""
)
