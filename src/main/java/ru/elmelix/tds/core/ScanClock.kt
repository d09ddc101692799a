package ru.elmelix.tds.core

/** Источник текущего времени в миллисекундах для детектора скана. */
fun interface ScanClock {
    /**
     * Callers can replace the wall clock; ScanBurstDetector defaults to System.currentTimeMillis.
     */
    fun nowMs(): Long
}
