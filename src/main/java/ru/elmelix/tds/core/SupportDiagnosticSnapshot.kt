/*
 * Holds one scope's last action, HTTP category, status, error class and event id for reports.
 */
package ru.elmelix.tds.core

data class SupportDiagnosticSnapshot(
    val ownerKey: String,
    val sessionId: String,
    val screen: String,
    val action: String? = null,
    val http: String? = null,
    val statusCode: Int? = null,
    val errorClass: String? = null,
    val eventId: String? = null,
)
