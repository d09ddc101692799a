package ru.elmelix.tds.core

/**
 * Result of a status read. [completion] is set only for a PENDING status whose receipt can be
 * completed.
 */
data class ReceivingCommandStatus(
    val kind: ReceivingStatusKind,
    val reply: ReceivingCommandReply,
    val completion: ReceivingReceiptCompletionCapability? = null,
)
