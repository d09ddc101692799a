/*
 * Marking summary holding rows, codes, counts, online status and a raw mode string.
 */
package ru.elmelix.tds.core

data class MarkingSummary(
    val mode: String = "off",
    val closed: Boolean = false,
    val canConfigure: Boolean = false,
    val governmentCheck: String = "",
    val rows: List<MarkingRow> = emptyList(),
    val codes: List<MarkingCode> = emptyList(),
    val scannedCount: Int = 0,
    val expectedCount: Int = 0,
    val online: MarkingOnline = MarkingOnline()
) {
    /**
     * Parsed from mode by ReceivingMarkingBoard.mode again on every read.
     */
    val modeValue: ReceivingMarkingBoard.Mode
        get() = ReceivingMarkingBoard.mode(mode)

    /**
     * True only when the parsed mode equals Mode.OFF.
     */
    val off: Boolean
        get() = modeValue == ReceivingMarkingBoard.Mode.OFF
}
