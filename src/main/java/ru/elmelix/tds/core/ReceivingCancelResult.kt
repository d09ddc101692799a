/*
 * Cancel outcome: an ok flag, an optional message and a networkError flag that defaults to false.
 */
package ru.elmelix.tds.core

data class ReceivingCancelResult(val ok: Boolean, val message: String = "", val networkError: Boolean = false)
