/*
 * Lists the seven outcome categories that a receipt completion result can carry.
 */
package ru.elmelix.tds.core

enum class ReceivingReceiptCompletionKind {
    TERMINAL, RETRYABLE, AUTH, EVIDENCE_MISSING, PLAN_CHANGED, HELD, UNVERIFIED
}
