package ru.elmelix.tds.core

/** One physical-duplicate request together with its server reply, if any. */
data class KizPhysicalAttempt(
    val request: KizPhysicalRequest,
    val reply: KizPhysicalReply? = null,
    val settled: Boolean = false,
    val message: String = "",
    val knownFailure: Boolean = false,
)
