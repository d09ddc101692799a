package ru.elmelix.tds.core

/**
 * Reply to one receiving command, bound to it by operationId and fingerprint. Only a state other
 * than PENDING is [terminal].
 */
data class ReceivingCommandReply(
    val operationId: String,
    val fingerprint: String,
    val state: ReceivingCommandState,
    val step: ReceivingStep,
    val retryAdvice: ReceivingRetryAdvice = ReceivingRetryAdvice.MANUAL,
    val retryAfterMs: Long? = null,
) {
    val terminal: Boolean get() = state != ReceivingCommandState.PENDING
}
