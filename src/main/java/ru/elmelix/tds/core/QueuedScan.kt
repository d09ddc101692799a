/*
 * Represents one queued receiving scan whose constructor rejects out-of-range fields; captured
 * builds it from a ReceivingCommand, reusing the command's operationId as queueId so that the
 * consistency check passes.
 */
package ru.elmelix.tds.core

import java.util.UUID

data class QueuedScan(
    val sessionId: String,
    val barcode: String,
    val qty: Int,
    val queueId: String = UUID.randomUUID().toString(),
    val command: ReceivingCommand? = null,
) {
    init {
        require(sessionId.isNotBlank() && sessionId.length <= 80)
        require(barcode.isNotBlank() && barcode.length <= 2048)
        // Quantity runs from 1 to 9999; 0 or 10000 throws IllegalArgumentException.
        require(qty in 1..9999)
        require(queueId.isNotBlank() && queueId.length <= 512)
        // An attached command must agree on every shared field, or construction throws.
        if (command != null) {
            require(
                command.operationId == queueId &&
                command.sessionId == sessionId &&
                command.barcode == barcode &&
                command.qty == qty,
            )
        }
    }

    companion object {
        fun captured(command: ReceivingCommand): QueuedScan =
            QueuedScan(
                sessionId = command.sessionId,
                barcode = command.barcode,
                qty = command.qty,
                queueId = command.operationId,
                command = command,
            )
    }
}
