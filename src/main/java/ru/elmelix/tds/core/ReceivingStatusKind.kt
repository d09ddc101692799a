package ru.elmelix.tds.core

internal enum class ReceivingStatusKind { TERMINAL, PENDING, MISSING, AUTH, RETRYABLE, UNVERIFIED }
