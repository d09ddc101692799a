/*
 * Converts a terminal reply into an eight-key map and back. The fields function checks every
 * invariant before it returns the map. The read function requires exactly those eight keys and
 * rebuilds the reply with ok derived from state. It then passes the reply through fields, so a
 * stored proof that breaks any rule fails the same way an outgoing one would.
 */
package ru.elmelix.tds.core

/**
 * Encodes the fields of a terminal receiving reply as a proof and reads them
 * back into a reply. Only business-fact fields cross this boundary.
 */
object ReceivingRecoveryProof {
    private val keys = setOf(
        "state", "acceptedQty", "message", "productId", "productName", "productImage",
        "currentScanCount", "totalScanned",
    )

    fun fields(reply: ReceivingCommandReply): Map<String, Any?> {
        // The reply must be terminal, and ok must be true exactly when state is DONE; a DONE reply
        // with ok false fails here.
        check(reply.terminal && reply.step.ok == (reply.state == ReceivingCommandState.DONE))
        // The quantity must be from 0 to 9999, and DONE further requires at least 1.
        check(reply.step.acceptedQty in 0 until 10000)
        check(reply.state != ReceivingCommandState.DONE || reply.step.acceptedQty > 0)
        check(reply.step.currentScanCount >= 0 && reply.step.totalScanned >= 0)
        val fields = mapOf<String, Any?>(
            "state" to reply.state.name,
            "acceptedQty" to reply.step.acceptedQty,
            "message" to reply.step.message,
            "productId" to reply.step.productId,
            "productName" to reply.step.productName,
            "productImage" to reply.step.productImage,
            "currentScanCount" to reply.step.currentScanCount,
            "totalScanned" to reply.step.totalScanned,
        )
        // Caps the canonical JSON rendering at 65536 characters.
        check(JsonRender.canonicalObj(fields).length <= 65536) {
            "Terminal proof exceeds its independent bound"
        }
        return fields
    }

    fun read(fields: Map<String, ExactJsonField>, id: String, fingerprint: String): ReceivingCommandReply {
        check(fields.keys == keys)
        // An unknown state name throws from valueOf, and a missing field throws on the non-null
        // assertion.
        val state = ReceivingCommandState.valueOf(fields.exactText("state")!!)
        val ok = state == ReceivingCommandState.DONE
        val acceptedQty = fields.exactInt("acceptedQty")!!
        val message = fields.exactText("message")!!
        val productId = fields.exactText("productId")!!
        val productName = fields.exactText("productName")!!
        val productImage = fields.exactText("productImage")!!
        val currentCount = fields.exactInt("currentScanCount")!!
        val totalScanned = fields.exactInt("totalScanned")!!
        val reply = ReceivingCommandReply(
            operationId = id,
            fingerprint = fingerprint,
            state = state,
            step = ReceivingStep(
                ok = ok,
                acceptedQty = acceptedQty,
                message = message,
                productId = productId,
                productName = productName,
                productImage = productImage,
                currentScanCount = currentCount,
                totalScanned = totalScanned,
            ),
        )
        // The result is discarded; this call only reruns the same checks, throwing
        // IllegalStateException on any violation.
        fields(reply)
        return reply
    }
}
