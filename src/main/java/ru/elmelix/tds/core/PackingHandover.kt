/*
 * Handover snapshot of a session and order; every field defaults to an empty string or zero, so it
 * can be built without arguments.
 */
package ru.elmelix.tds.core

data class PackingHandover(
    val sessionId: String = "",
    val version: Int = 0,
    val state: String = "",
    val orderNumber: String = "",
    val productName: String = "",
    val userName: String = ""
)
