/*
 * Holds the print state for packing: attempt count, print intents and the last error.
 */
package ru.elmelix.tds.core

data class PackingPrint(
    val attempt: Int = 0,
    val activeIntentId: String = "",
    val intents: List<PackingPrintIntent> = emptyList(),
    val lastErrorMessage: String = "",
    val lastErrorRetryable: Boolean = false,
) {
    /**
     * Computed on each access, so it turns true once any intent has status "succeeded".
     */
    val succeeded: Boolean get() = intents.any { it.status == "succeeded" }
}
