/*
 * Holds a status and text body; the retry delay and received status are optional.
 */
package ru.elmelix.tds.core

data class HttpResult(
    val status: Int,
    val body: String,
    val retryAfterMs: Long? = null,
    val receivedStatus: Int? = null,
)
