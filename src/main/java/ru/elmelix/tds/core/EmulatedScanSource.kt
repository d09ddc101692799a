package ru.elmelix.tds.core

/**
 * Emulated HID scan source. It drives the same [ScanBurstDetector] as a real
 * scanner would, but runs on an injectable [VirtualScheduler] so timing can be
 * tested without real `delay()`.
 *
 * It feeds the detector the way real keystrokes would: each character is added
 * to a buffer, and the buffer is then passed to the detector. This exercises the
 * detector's own burst/idle logic instead of bypassing it. The gap between
 * characters is set by [charGapMs].
 */
class EmulatedScanSource(
    private val detector: ScanBurstDetector,
    private val scheduler: VirtualScheduler,
    private val charGapMs: Long = 5,
) {
    /**
     * Type [code] one character at a time, [charGapMs] apart. Each keystroke
     * appends to an accumulating buffer (as a real input field would) and the
     * whole buffer is then passed to the detector. This path never uses bulk input.
     */
    fun emitTyped(code: String) {
        // Every scheduled task appends to this one shared buffer, so it relies on the scheduler
        // running tasks in delay order.
        var acc = ""
        code.forEachIndexed { i, ch ->
            scheduler.schedule(i * charGapMs) {
                acc += ch
                detector.onInput(acc)
            }
        }
    }

    /** One-shot delivery (clipboard / autofill) of the whole [code] at once. */
    fun emitBulk(code: String) {
        // Delay zero still goes through the scheduler.
        scheduler.schedule(0) { detector.onBulkInput(code) }
    }
}
