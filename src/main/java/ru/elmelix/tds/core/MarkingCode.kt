/*
 * Pairs a code key and product id with the result of its marking check.
 */
package ru.elmelix.tds.core

data class MarkingCode(
    val codeKey: String = "",
    val productId: Int = 0,
    val check: MarkingCheck = MarkingCheck()
) {
    /**
     * Not stored: each read calls ReceivingMarkingBoard.codeOption again with this code.
     */
    val label: String
        get() = ReceivingMarkingBoard.codeOption(this)
}
