package ru.elmelix.tds.core

/**
 * Result of attempting one queued scan, with a flag telling whether the scan
 * was retired.
 */
data class ReceivingQueueAttempt(
    val scan: QueuedScan,
    val reply: ReceivingCommandReply,
    val retired: Boolean,
)
