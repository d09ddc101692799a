/*
 * Decides panel visibility: details show exactly when expanded is true, and the repeat control
 * shows if there is a last label or a pending repeat.
 */
package ru.elmelix.tds

internal object PackingPanelUi {
    fun showDetails(
        expanded: Boolean,
        printerSelected: Boolean,
        settingsError: Boolean,
        jobState: String?
    ): Boolean = expanded

    fun showRepeat(hasLastLabel: Boolean, hasPendingRepeat: Boolean): Boolean =
        hasLastLabel || hasPendingRepeat
}
