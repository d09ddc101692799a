package ru.elmelix.tds.core

/** Result of a receipt completion attempt. */
data class ReceivingReceiptCompletionResult(
    val kind: ReceivingReceiptCompletionKind,
    val reply: ReceivingCommandReply,
)
