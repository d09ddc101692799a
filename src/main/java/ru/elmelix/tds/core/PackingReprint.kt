/*
 * One reprint request and its job outcome; pending holds while no job id exists (unless
 * not_admitted) or the state is still in flight.
 */
package ru.elmelix.tds.core

data class PackingReprint(val label: PackingLastLabel, val operationId: String, val reason: String, val jobId: String = "", val state: String = "unknown", val message: String = "") { val pending: Boolean get() = jobId.isBlank() && state != "not_admitted" || state in setOf("unknown", "queued", "delivering", "claimed") }
