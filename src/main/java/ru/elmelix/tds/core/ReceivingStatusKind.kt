/*
 * Six kinds for classifying the status of receiving work.
 */
package ru.elmelix.tds.core

enum class ReceivingStatusKind { TERMINAL, PENDING, MISSING, AUTH, RETRYABLE, UNVERIFIED }
