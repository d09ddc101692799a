/*
 * Holds placement settings, with the default values standing for absent data.
 */
package ru.elmelix.tds.core

/** Read-only placement state. */
data class ReceivingPlacementMode(
    val mode: String = "",
    val label: String = "",
    val buffer: Boolean = false,
    val switchable: Boolean = false,
    val lockReason: String = "",
    val capability: Boolean = false,
) {
    /**
     * Stays false whenever capability is off, even if mode or label is set.
     */
    val known: Boolean get() = capability && (mode.isNotBlank() || label.isNotBlank())
}
