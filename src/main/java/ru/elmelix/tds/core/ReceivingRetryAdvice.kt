/*
 * Declares the three retry advice values: MANUAL, TRANSIENT and RATE_LIMIT.
 */
package ru.elmelix.tds.core

enum class ReceivingRetryAdvice { MANUAL, TRANSIENT, RATE_LIMIT }
