/*
 * Builds a completion capability only through fromValidatedPending. That function accepts a
 * receiptRepair object with exactly three keys, protocol 1, the expected kind and a 64-character
 * lowercase hex digest. It also copies identity fields from the command. Later, matches ties the
 * capability back to that same command.
 */
package ru.elmelix.tds.core

/** Capability derived only from validated pending fields of a receiving command. */
class ReceivingReceiptCompletionCapability private constructor(
    private val tenantBaseUrl: String,
    val operationId: String,
    val fingerprint: String,
    val planDigest: String,
) {
    /**
     * Also compares the private tenant base URL, so a capability from one tenant never matches
     * another tenant's command.
     */
    internal fun matches(command: ReceivingCommand): Boolean =
        tenantBaseUrl == command.tenantBaseUrl &&
            operationId == command.operationId &&
            fingerprint == command.fingerprint &&
            command.mode == ReceivingCommandMode.RECEIVING

    companion object {
        internal fun fromValidatedPending(
            fields: Map<String, ExactJsonField>,
            command: ReceivingCommand,
        ): ReceivingReceiptCompletionCapability? {
            if (command.mode != ReceivingCommandMode.RECEIVING) return null
            val repair = fields.exactObject("receiptRepair") ?: return null
            // Extra or missing keys reject the object; for example, an added note key makes this
            // return null.
            if (repair.keys != setOf("repairProtocol", "kind", "planDigest")) return null
            if (repair.exactLong("repairProtocol") != 1L) return null
            if (repair.exactText("kind") != "receiving_receipt_completion") return null
            val digest = repair.exactText("planDigest") ?: return null
            if (!Regex("[0-9a-f]{64}").matches(digest)) return null
            return ReceivingReceiptCompletionCapability(
                tenantBaseUrl = command.tenantBaseUrl,
                operationId = command.operationId,
                fingerprint = command.fingerprint,
                planDigest = digest,
            )
        }
    }
}
