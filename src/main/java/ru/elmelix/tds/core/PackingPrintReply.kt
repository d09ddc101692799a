/*
 * Carries an optional job, a message, a numeric status and a notAdmitted flag, each with a
 * default.
 */
package ru.elmelix.tds.core

data class PackingPrintReply(
    val job: PackingPrintJob? = null,
    val message: String = "",
    val status: Int = 0,
    val notAdmitted: Boolean = false
)
