/*
 * A print job whose printed flag is true when its state is in KizDuplicateBoard.PRINT_IN_FLIGHT.
 */
package ru.elmelix.tds.core

data class DuplicateJob(
    val jobId: String,
    val state: String,
    val printerId: String
) {
    val printed: Boolean get() = KizDuplicateBoard.PRINT_IN_FLIGHT.contains(state)
}
