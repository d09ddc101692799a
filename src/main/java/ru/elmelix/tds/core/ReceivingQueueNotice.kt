package ru.elmelix.tds.core

/** Outcome notice for a queued receiving command. */
data class ReceivingQueueNotice(
    val command: ReceivingCommand,
    val state: ReceivingCommandState,
    val message: String,
)
