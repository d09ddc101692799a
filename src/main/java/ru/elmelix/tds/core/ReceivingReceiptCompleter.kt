package ru.elmelix.tds.core

/** Executor for receipt completion of a receiving command. */
fun interface ReceivingReceiptCompleter {
    /**
     * The capability comes only from fromValidatedPending, because its constructor is private.
     */
    fun completeReceipt(
        tenant: TenantAddress,
        token: String,
        command: ReceivingCommand,
        capability: ReceivingReceiptCompletionCapability,
    ): ReceivingReceiptCompletionResult
}
