/*
 * Picks which notice, if any, to show over a pick queue, judging by the load's status code and
 * whether its envelope was valid.
 */
package ru.elmelix.tds.core

object PickQueueNotice {
    enum class Kind { OFFLINE, SESSION_EXPIRED, LOADING_MORE, BAD_RESPONSE, SERVER_ERROR }

    /**
     * No notice appears when orders are present or the load completed.
     */
    fun render(
        ordersEmpty: Boolean,
        complete: Boolean,
        status: Int,
        envelopeValid: Boolean
    ): Kind? = if (!ordersEmpty || complete) null
    else forEmptyIncomplete(status, envelopeValid)

    fun forEmptyIncomplete(status: Int, envelopeValid: Boolean): Kind = when {
        status == 0 -> Kind.OFFLINE
        SessionExpiry.expired(status) -> Kind.SESSION_EXPIRED
        // A 2xx status with a valid envelope means loading continues, while a 2xx with an invalid
        // envelope counts as a bad response.
        status in 200..299 && envelopeValid -> Kind.LOADING_MORE
        status in 200..299 -> Kind.BAD_RESPONSE
        else -> Kind.SERVER_ERROR
    }
}
