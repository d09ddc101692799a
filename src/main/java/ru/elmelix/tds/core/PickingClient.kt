package ru.elmelix.tds.core

private const val QUEUE_ATTEMPTS = 2

internal fun manualDoneQuantity(line: PickOrderLine): Int {
    // Never negative: required 5 with 7 picked gives 0, not -2.
    return maxOf(0, line.required - line.picked)
}
