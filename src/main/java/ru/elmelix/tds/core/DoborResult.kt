/*
 * Holds the parsed reply of one dobor request; blocked is just !ok, and only a network error
 * counts as an unknown outcome, so a 404 or error reply is a known result.
 */
package ru.elmelix.tds.core

data class DoborResult(
    val ok: Boolean,
    val allocations: List<DoborAllocation> = emptyList(),
    val applied: List<DoborAllocation> = emptyList(),
    val quantity: Int = 0,
    val missing: Int = 0,
    val marker: String = "",
    val message: String = "",
    val code: String = "",
    val networkError: Boolean = false,
    val notFound: Boolean = false,
) {
    /** Исход неизвестен только при отсутствии связи. */
    val outcomeUnknown: Boolean get() = networkError

    val blocked: Boolean get() = !ok
}
