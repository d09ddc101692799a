/*
 * Outcome of one packing call: an ok flag, message and error fields, HTTP status, and an optional
 * session view, label and intent id.
 */
package ru.elmelix.tds.core

data class PackingResult(val ok: Boolean, val message: String = "", val code: String = "", val retryable: Boolean = false, val note: String = "", val whatToDo: String = "", val view: PackingView? = null, val label: PackingLabel? = null, val intentId: String = "", val networkError: Boolean = false, val httpStatus: Int = 0)
