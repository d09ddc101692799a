/*
 * Decides when queued pick scans may be sent, allows one send at a time for every controller in
 * the process, and schedules retries with a growing delay. Callers choose a scan with eligible,
 * get a Ticket from begin, then pass the outcome to finish, which frees the shared slot and
 * returns a Decision. The instance state, failure count, pause token, throttle deadline and retry
 * deadlines carry results from finish into later eligible, begin and nextDelay calls. All
 * deadlines are System.nanoTime readings.
 */
package ru.elmelix.tds.core

import java.util.concurrent.ConcurrentHashMap

internal class PickRetryController {
    enum class State {
        READY,
        SENDING,
        UNKNOWN,
        AUTH_REQUIRED,
        FORBIDDEN,
        THROTTLED,
        REFUSED,
        LEGACY,
        FOREIGN,
        UNSUPPORTED,
    }

    data class Scope(
        val owner: String,
        val baseUrl: String,
        val token: String,
        val sessionId: String,
    )

    data class Ticket internal constructor(
        val scope: Scope,
        val operationId: String,
    )

    data class Decision internal constructor(
        val adopt: Boolean,
        val retryMillis: Long?,
        val continueNow: Boolean,
    )

    /**
     * Written by eligible, begin and finish; begin refuses while it is AUTH_REQUIRED and
     * pausedToken equals the current token.
     */
    @Volatile
    var state: State = State.READY
        private set

    /**
     * Index into the backoff ladder in finish; reset to 0 by any non-retry outcome or a scope
     * change.
     */
    private var failures = 0

    @Volatile
    private var pausedToken: String? = null

    /**
     * Set only after a 429; eligible and begin return null before this deadline.
     */
    @Volatile
    private var throttleUntil = 0L

    /**
     * Retry deadlines keyed by operationId; a missing key reads as 0L, meaning due now.
     */
    private val retryAt = ConcurrentHashMap<String, Long>()

    companion object {
        private val LOCK = Object()
        // Lives in the companion, so one outstanding Ticket is shared by all instances and guarded
        // by LOCK.
        private var active: Ticket? = null

        fun disjoint(
            target: PickExecutionTarget,
            key: String,
            pending: List<QueuedPickScan>,
        ): Boolean = pending.all {
            // Because && binds tighter than ||, a blank lineId or summaryCardKey or a null
            // expectedStockId never counts as a difference. An empty list gives true.
            it.orderId != target.orderId || it.lineId != target.lineId && it.lineId.isNotBlank() ||
                    it.expectedStockId != target.stockId && it.expectedStockId != null ||
                    it.summaryCardKey != key && it.summaryCardKey.isNotBlank()
        }
    }

    /**
     * The owner must be exactly 64 lowercase hex characters. sessionId is not checked.
     */
    private fun valid(scope: Scope): Boolean = scope.owner.matches(Regex("[0-9a-f]{64}")) &&
            scope.baseUrl.isNotBlank() && scope.token.isNotBlank()

    fun owns(scope: Scope, scan: QueuedPickScan): Boolean = valid(scope) &&
            scan.ownerKey == scope.owner

    fun eligible(
        scope: Scope,
        pending: List<QueuedPickScan>,
        explicit: Boolean = false,
        operationId: String? = null,
    ): QueuedPickScan? {
        val now = System.nanoTime()
        if (now < throttleUntil) return null
        // A queued scan paused by a 401 for this same token's hash stops automatic picking until
        // the token changes.
        if (pending.any {
                owns(scope, it) && it.pauseStatus == 401 &&
                        it.pauseTokenHash == PickReceiptProtocol.barcodeHash(scope.token)
            }) {
            state = State.AUTH_REQUIRED
            pausedToken = scope.token
            return null
        }
        // Takes the first queue head that matches the requested operation, if one is given, and
        // may be sent. An explicit call skips its retry deadline.
        return PickQuantityBatch.queueHeads(pending).firstOrNull {
            (operationId == null || it.operationId == operationId) &&
                    valid(scope) && PickQueueAdmission.permitsSend(
                it,
                scope.owner,
                scope.token,
            ) &&
                    (explicit || System.nanoTime() >= (retryAt[it.operationId] ?: 0L))
        }
    }

    fun nextDelay(scope: Scope, pending: List<QueuedPickScan>): Long? {
        if (!valid(scope)) return null
        val wake = PickQuantityBatch.queueHeads(pending)
            .filter { PickQueueAdmission.permitsSend(it, scope.owner, scope.token) }
            .map { retryAt[it.operationId] ?: 0L }.minOrNull()
            ?.let { maxOf(it, throttleUntil) }
            ?.takeIf { it > System.nanoTime() }
        // Converts nanoseconds to milliseconds and gives at least 1. A deadline 0.4 ms away
        // returns 1. Returns null if nothing is waiting.
        return wake?.let { maxOf(1L, (it - System.nanoTime()) / 1_000_000L) }
    }

    fun hasAutomatic(scope: Scope, pending: List<QueuedPickScan>): Boolean = PickQuantityBatch
        .queueHeads(pending)
        .any {
            // Counts only heads with receiptVersion 1.
            it.receiptVersion == 1 && owns(scope, it) &&
                    PickQueueAdmission.permitsSend(it, scope.owner, scope.token)
        }

    fun begin(
        scope: Scope,
        scan: QueuedPickScan,
        supported: Boolean,
        explicit: Boolean = false,
    ): Ticket? = synchronized(LOCK) {
        // The checks run in order, and the first one that fails sets the state reported to
        // callers.
        if (active != null) return null
        val now = System.nanoTime()
        if (now < throttleUntil) return null
        if (!valid(scope)) {
            state = State.AUTH_REQUIRED
            return null
        }
        // An already started version-0 scan is LEGACY even before ownership is checked.
        if (scan.receiptVersion == 0 && scan.firstAttemptStarted) {
            state = State.LEGACY
            return null
        }
        if (!owns(scope, scan)) {
            state = if (scan.ownerKey.isBlank()) State.LEGACY else State.FOREIGN
            return null
        }
        // Nonzero versions need support and must equal 1.
        if (scan.receiptVersion != 0 && (!supported || scan.receiptVersion != 1)) {
            state = State.UNSUPPORTED
            return null
        }
        if (!PickQueueAdmission.permitsSend(scan, scope.owner, scope.token)) return null
        if (!explicit && System.nanoTime() < (retryAt[scan.operationId] ?: 0L)) return null
        if (state == State.AUTH_REQUIRED && pausedToken == scope.token) return null
        return Ticket(scope, scan.operationId).also {
            active = it
            state = State.SENDING
        }
    }

    fun finish(
        ticket: Ticket,
        current: Scope,
        result: PickScanOutcome,
        retryOperationId: String = ticket.operationId,
    ): Decision = synchronized(LOCK) {
        // A stale or duplicate ticket changes nothing.
        if (active != ticket) return Decision(false, null, false)
        active = null
        // If the scope changed during the send, the result is dropped and the backoff resets.
        if (current != ticket.scope) {
            state = State.READY
            failures = 0
            return Decision(false, null, false)
        }
        // Status codes take precedence over networkError.
        state = when {
            result.httpStatus == 401 -> State.AUTH_REQUIRED
            result.httpStatus == 403 -> State.FORBIDDEN
            result.httpStatus == 429 -> State.THROTTLED
            result.networkError -> State.UNKNOWN
            !result.ok -> State.REFUSED
            else -> State.READY
        }
        if (state == State.AUTH_REQUIRED || state == State.FORBIDDEN) {
            pausedToken = current.token
        }
        if (state != State.UNKNOWN && state != State.THROTTLED) {
            failures = 0
            retryAt.remove(ticket.operationId)
            // Only READY, REFUSED and FORBIDDEN let the caller continue at once.
            return Decision(true, null, state in setOf(State.READY, State.REFUSED, State.FORBIDDEN))
        }
        val ladder = longArrayOf(1_000L, 2_000L, 5_000L, 10_000L, 30_000L)
        // On the first failure the delay is 1000 ms, on the third 5000 ms, and from the fifth on
        // it stays at 30000 ms.
        val base = ladder[minOf(failures, ladder.lastIndex)]
        failures += 1
        // Moves the deadline to the operation that will be retried.
        if (retryOperationId != ticket.operationId) retryAt.remove(ticket.operationId)
        retryAt[retryOperationId] = System.nanoTime() + base * 1_000_000L
        if (state == State.THROTTLED) throttleUntil = retryAt.getValue(retryOperationId)
        return Decision(true, base, false)
    }
}
