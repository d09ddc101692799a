/*
 * Holds the outcome of one scan for display: whether it was accepted, saved versus requested
 * quantity, texts to show, and flags for follow-up steps.
 */
package ru.elmelix.tds.core

/** Сюжет после скана. */
data class ScanStory(
    val accepted: Boolean,
    val savedQty: Int,
    val requestedQty: Int,
    val headline: String,
    val detail: String = "",
    val askRepeatConfirmation: Boolean = false,
    val requireRescan: Boolean = false,
    val refreshQueue: Boolean = false,
    val orderCompleted: Boolean = false,
    val sheetCompleted: Int? = null,
    val queuedOffline: Boolean = false,
    val notSaved: Boolean = false,
) {
    /**
     * True only when the order is complete and the scan was saved; orderCompleted=true with
     * notSaved=true gives false.
     */
    val suggestNextOrder: Boolean get() = orderCompleted && !notSaved
}
