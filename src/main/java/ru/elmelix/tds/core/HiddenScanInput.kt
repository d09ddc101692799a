/*
 * Buffers typed characters, passing the whole buffer to the detector after each one; finish
 * converts it with ScanLayout.toLatin, trims it and resets both buffer and detector.
 */
package ru.elmelix.tds.core

class HiddenScanInput(
    private val detector: ScanBurstDetector,
    private val minLength: Int = ScanBurstDetector.MIN_LENGTH,
) {
    private val text = StringBuilder()

    val pending: String get() = text.toString()

    val isEmpty: Boolean get() = text.isEmpty()

    fun append(ch: Char) {
        text.append(ch)
        detector.onInput(text.toString())
    }

    fun finish(): String? {
        val code = ScanLayout.toLatin(text.toString()).trim()
        clear()
        // Input shorter than minLength gives null, but is still discarded.
        return if (code.length >= minLength) code else null
    }

    fun clear() {
        text.setLength(0)
        detector.reset()
    }
}
