package ru.elmelix.tds.core

/** Результат запроса страницы очереди; повтор имеет смысл при статусе 0 или 5xx. */
data class PickQueueAttempt(val page: PickQueuePage?, val status: Int) {
    /**
     * Retries on 0 or any 5xx; every other status is final.
     */
    val worthRetry: Boolean get() = status == 0 || status >= 500
}
