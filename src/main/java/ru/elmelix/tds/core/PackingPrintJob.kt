/*
 * Immutable record of a job's id, its target printer and its state.
 */
package ru.elmelix.tds.core

data class PackingPrintJob(val jobId: String, val printerId: String, val state: String)
