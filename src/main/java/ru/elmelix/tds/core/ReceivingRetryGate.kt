/*
 * Keeps a checksummed JSON journal of per-command retry state in ScanQueueBytes and uses it to
 * decide when a receiving command may be sent, have its status read, or have its receipt
 * completed, and records each outcome before the next step. Callers follow one pattern: ask a
 * delay method, take a lease from the matching begin method only when that delay is zero, then run
 * the network call through sendNext, recover or completeReceipt, or cancel the lease. Only one
 * lease of any kind can be out at a time, tracked by flight and flightClaimed, and most public
 * steps call load so the cache is checked against storage before use. persist rewrites the whole
 * journal and marks the write as uncertain until it reads back, and retryPersistence settles such
 * a write before work can go on. Deadlines are absolute clock times in memory but are stored as
 * remaining delays, so they are rebuilt against the clock on every reload.
 */
package ru.elmelix.tds.core

import java.security.MessageDigest
import java.util.UUID

/**
 * jitter supplies the random extra milliseconds added to each backoff; backoff clamps whatever it
 * returns into 0..500, so a supplier returning 900 still adds only 500.
 */
class ReceivingRetryGate(
    private val bytes: ScanQueueBytes,
    private val clock: ScanClock,
    private val jitter: () -> Int = { (0..500).random() }
) {
    // Caps on send attempts, on status reads and settlement replays of a stored proof, and on
    // completion attempts; load rejects stored counters above them.
    companion object {
        const val MAX_ATTEMPTS = 6
        const val MAX_RECOVERY_READS = 6
        const val MAX_COMPLETION_ATTEMPTS = 6
        /**
         * Size limit, in characters, of the rendered envelope; load rejects longer text and
         * persist refuses to write it.
         */
        private const val MAX_JOURNAL_CHARS = 1_048_576
        /**
         * 4096 characters that ordinary writes must leave free, so that later hold and maintenance
         * writes, which may use the full limit, still fit.
         */
        private const val HOLD_RESERVE_CHARS = 64 * 64
    }

    // Cached journal entries keyed by operationId; null means not loaded yet, and retryPersistence
    // sets it back to null to force a fresh parse.
    private var entries: Map<String, Entry>? = null
    // Absolute clock time before which no new send, status read or completion is scheduled; the
    // save paths only raise it through maxOf, and load re-bases it from the stored delay.
    private var floor = 0L
    // operationId and fingerprint of a send whose outcome is not known; it is written into the
    // journal and recoveryHold follows whether it is set.
    private var unfinished: Pair<String, String>? = null
    // Text last read or written by this instance; load and persist compare storage against it to
    // detect any other change.
    private var knownRaw: String? = null
    // The single active Lease, RecoveryLease or CompletionLease, compared by identity in the
    // require methods; while it is set every delay method answers 1000 ms.
    private var flight: Any? = null
    // Set once sendNext, recover or completeReceipt has claimed the lease and started its call;
    // after that, the cancel methods throw instead of releasing it.
    private var flightClaimed = false
    // Admission being written by begin; it is set just before the write and cleared after, so it
    // survives only when that write throws, and retryPersistence then clears the matching
    // unfinished mark.
    private var unsentAdmission: Pair<String, String>? = null
    // Follows unfinished != null after each load or persist; while true, delay, recoveryDelay and
    // completionDelay return null and manual throws.
    private var recoveryHold = false
    // Capabilities from the latest PENDING status read, held only in memory and never written to
    // the journal; beginCompletion takes one out and uses it once.
    private val freshCapabilities = HashMap<String, ReceivingReceiptCompletionCapability>()
    // operationIds whose plan digest was seen to change; load rebuilds it from PLAN_CHANGED
    // records and reconcile trims it to pending commands.
    private val knownChangedPlans = HashSet<String>()

    // Returns null when the command has no entry or no completion record, and throws when the
    // stored fingerprint belongs to another body.
    @Synchronized
    fun completionPhase(command: ReceivingCommand): ReceivingRetryGate.CompletionPhase? {
        load()
        return entry(command)?.completion?.phase
    }

    // Returns 0 when beginCompletion may start now, a positive wait in ms, or null when completion
    // cannot be scheduled at all.
    @Synchronized
    fun completionDelay(command: ReceivingCommand): Long? {
        load()
        if (flight != null) return 1_000L
        if (recoveryHold) return null
        val current = entry(command) ?: return null
        val saved = current.completion ?: return null
        // Completion needs a PENDING status, a READY record whose plan is not known to have
        // changed, and both budgets left; e.g. saved.attempts == 6 or probes == 6 gives null.
        if (
            current.recovery != RecoveryPhase.PENDING ||
            saved.phase != CompletionPhase.READY ||
            command.operationId in knownChangedPlans ||
            saved.attempts >= MAX_COMPLETION_ATTEMPTS ||
            current.probes >= MAX_RECOVERY_READS
        ) return null
        // The capability must come from a read in this process and carry the record's plan digest,
        // because capabilities are not persisted.
        val capability = freshCapabilities[command.operationId]
        if (capability == null || !capability.matches(command) || capability.planDigest != saved.digest) return null
        // Waits for the later of the global floor and the record's own due time; e.g. floor 40 000
        // and due 35 000 at clock 30 000 gives 10 000.
        return remaining(maxOf(floor, saved.due))
    }

    // Among pending commands that have a completion record, picks the one that may start soonest;
    // null delays sort as Long.MAX_VALUE, so such a command is still returned when nothing better
    // exists, and an empty list gives null.
    @Synchronized
    fun completionCandidate(pending: List<ReceivingCommand>): ReceivingCommand? {
        load()
        return pending
            .mapNotNull { command -> entry(command)?.completion?.let { command to it } }
            .map { it.first }
            .minByOrNull { completionDelay(it) ?: Long.MAX_VALUE }
    }

    // Ownership token for one completion call; it carries the capability already removed from
    // freshCapabilities so the call can still use it.
    class CompletionLease internal constructor(
        internal val operationId: String,
        internal val fingerprint: String,
        internal val capability: ReceivingReceiptCompletionCapability
    )

    // Returns null unless completionDelay is exactly 0, which already proved that the entry, its
    // completion record and the capability exist, so the non-null assertions below hold.
    @Synchronized
    fun beginCompletion(command: ReceivingCommand): CompletionLease? {
        if (flight != null || completionDelay(command) != 0L) return null
        val current = entry(command)!!
        val saved = current.completion!!
        val capability = freshCapabilities[command.operationId]!!
        val attempts = saved.attempts + 1
        check(attempts in 1..MAX_COMPLETION_ATTEMPTS)
        /**
         * e.g. the third attempt waits 8000 ms plus jitter before another completion may start.
         */
        val due = deadline(backoff(attempts))
        /**
         * The attempt is written as needing a status read before the call goes out, so if the
         * process stops mid-call the reloaded journal schedules a status read, not another
         * completion; probeDue is pushed to at least the same deadline.
         */
        persist(
            entries!! + (
                command.operationId to current.copy(
                    recovery = RecoveryPhase.REQUIRED,
                    probeDue = maxOf(current.probeDue, due),
                    completion = saved.copy(
                        attempts = attempts,
                        due = due,
                        phase = CompletionPhase.NEEDS_STATUS
                    )
                )
                ),
            nextFloor = floor,
            nextUnfinished = unfinished,
            compactHold = false,
            maintenance = false
        )
        /**
         * The capability is single-use: another completion needs a fresh PENDING status read.
         */
        freshCapabilities.remove(command.operationId)
        val lease = CompletionLease(command.operationId, command.fingerprint, capability)
        flight = lease
        return lease
    }

    // Allowed only before completeReceipt claims the lease; the NEEDS_STATUS state written by
    // beginCompletion stays in the journal.
    @Synchronized
    fun cancelCompletion(lease: CompletionLease, command: ReceivingCommand) {
        requireCompletionFlight(lease, command)
        check(!flightClaimed)
        flight = null
    }

    // Resets the completion budget to zero and sends the command back to status reading; it does
    // nothing while any lease or an interrupted send exists, without a record, or once a proof is
    // stored.
    @Synchronized
    fun manualCompletion(command: ReceivingCommand) {
        load()
        if (flight != null || recoveryHold) return
        val current = entry(command) ?: return
        val saved = current.completion ?: return
        if (current.proof != null) return
        // A changed plan cannot be retried through this path, so it throws instead of writing.
        if (saved.phase == CompletionPhase.PLAN_CHANGED || command.operationId in knownChangedPlans) {
            throw IllegalStateException(
                "План изменён. Нужна отдельная сверка"
            )
        }
        // maintenance=true passes persist's checks because attempts only drop to 0 and the digest
        // is unchanged; probes are left as they were.
        persist(
            entries!! + (
                command.operationId to current.copy(
                    recovery = RecoveryPhase.REQUIRED,
                    completion = saved.copy(attempts = 0, phase = CompletionPhase.NEEDS_STATUS)
                )
                ),
            nextFloor = floor,
            nextUnfinished = unfinished,
            compactHold = false,
            maintenance = true
        )
        freshCapabilities.remove(command.operationId)
    }

    // Runs the completion call for a lease from beginCompletion: it claims the flight, hands the
    // saved capability to the queue, and persists the answer inside the queue's callback. The
    // completer is wrapped so its last answer is remembered even when saving it throws, and the
    // failure path then stores that answer as a hold. The flight is released in finally on every
    // exit.
    fun completeReceipt(
        lease: CompletionLease,
        command: ReceivingCommand,
        queue: OfflineScanQueue,
        tenant: TenantAddress,
        token: String,
        scope: ReceivingCommandScope,
        completer: ReceivingReceiptCompleter
    ): ReceivingQueueAttempt? {
        // Claiming happens under the gate's lock, so cancelCompletion cannot release the same
        // lease once the call has begun.
        synchronized(this) {
            requireCompletionFlight(lease, command)
            check(!flightClaimed)
            load()
            flightClaimed = true
        }
        // saved turns true only after the callback's write succeeded; observed can hold an answer
        // even when saved stays false.
        var saved = false
        var observed: ReceivingReceiptCompletionResult? = null
        try {
            return queue.completeReceipt(
                tenant,
                token,
                scope,
                command,
                lease.capability,
                ReceivingReceiptCompleter { address, access, original, capability ->
                    completer.completeReceipt(address, access, original, capability).also { observed = it }
                }
            ) { answer ->
                synchronized(this) {
                    requireCompletionFlight(lease, command)
                    saveReceiptCompletion(command, answer)
                    saved = true
                }
            }
        } catch (failure: Exception) {
            // Failure bookkeeping runs inside runCatching so its own errors are attached to the
            // original failure, which is rethrown unchanged.
            runCatching {
                synchronized(this) {
                    requireCompletionFlight(lease, command)
                    val current = entry(command)!!
                    // A stored terminal proof still has to be settled later: settlements becomes
                    // at least 1 and the replay waits for its backoff, e.g. 2000 ms plus jitter
                    // when settlements was 0.
                    if (saved && current.proof != null) {
                        val settlements = maxOf(1, current.settlements)
                        persist(
                            entries!! + (
                                command.operationId to current.copy(
                                    probeDue = deadline(backoff(settlements)),
                                    settlements = settlements
                                )
                                ),
                            nextFloor = floor,
                            nextUnfinished = unfinished,
                            compactHold = false,
                            maintenance = true
                        )
                    } else if (!saved) saveReceiptCompletionHold(command, observed)
                }
            }.onFailure(failure::addSuppressed)
            throw failure
        } finally {
            synchronized(this) {
                requireCompletionFlight(lease, command)
                flight = null
                flightClaimed = false
            }
        }
    }

    // Throws unless this exact lease object is the current flight and still matches the command's
    // id, fingerprint and capability; each locked step of completeReceipt checks it.
    private fun requireCompletionFlight(lease: CompletionLease, command: ReceivingCommand) {
        check(
            flight === lease &&
                lease.operationId == command.operationId &&
                lease.fingerprint == command.fingerprint &&
                lease.capability.matches(command)
        )
    }

    // Derives the new floor from a completion reply: a non-negative retryAfterMs becomes an
    // absolute deadline and RATE_LIMIT adds a backoff from the completion attempts; e.g.
    // retryAfterMs 5000 at clock 10 000 gives 15 000 unless floor is already later, and a null
    // reply leaves floor unchanged.
    private fun completionFloor(
        current: Entry,
        reply: ReceivingCommandReply?
    ): Long {
        val replyFloor = reply?.retryAfterMs
            ?.takeIf { it >= 0L }
            ?.let(::deadline)
            ?: 0L
        val rateFloor = if (reply?.retryAdvice == ReceivingRetryAdvice.RATE_LIMIT) {
            deadline(backoff(current.completion!!.attempts))
        } else 0L
        return maxOf(floor, replyFloor, rateFloor)
    }

    // Persists a completion answer inside the queue's callback, turning the result kind into both
    // a completion phase and a recovery phase.
    private fun saveReceiptCompletion(
        command: ReceivingCommand,
        result: ReceivingReceiptCompletionResult
    ) {
        load()
        val current = entry(command)!!
        val saved = current.completion!!
        val reply = result.reply
        // The reply must belong to this exact command before anything is written.
        check(
            reply.operationId == command.operationId &&
                reply.fingerprint == command.fingerprint
        )
        val next = completionFloor(current, reply)
        floor = next
        // A TERMINAL kind and a terminal reply must agree; the reply is kept as proof only then,
        // and only after ReceivingRecoveryProof.fields accepts it.
        check((result.kind == ReceivingReceiptCompletionKind.TERMINAL) == reply.terminal)
        val proof = reply.takeIf { it.terminal }?.also(ReceivingRecoveryProof::fields)
        // Only PLAN_CHANGED has a side effect here: the id is remembered, so later reads and holds
        // keep the plan-changed phase.
        when (result.kind) {
            ReceivingReceiptCompletionKind.PLAN_CHANGED -> knownChangedPlans += command.operationId
            ReceivingReceiptCompletionKind.RETRYABLE,
            ReceivingReceiptCompletionKind.UNVERIFIED,
            ReceivingReceiptCompletionKind.HELD -> Unit
            ReceivingReceiptCompletionKind.AUTH,
            ReceivingReceiptCompletionKind.EVIDENCE_MISSING -> Unit
            ReceivingReceiptCompletionKind.TERMINAL -> Unit
        }
        // Neither mapping has an else branch, so a new kind must be placed in each. For example,
        // RETRYABLE gives NEEDS_STATUS with REQUIRED, so a status read follows, while HELD gives
        // HELD with UNVERIFIED, which recoveryDelay does not schedule.
        val phase = when (result.kind) {
            ReceivingReceiptCompletionKind.TERMINAL -> CompletionPhase.TERMINAL
            ReceivingReceiptCompletionKind.PLAN_CHANGED -> CompletionPhase.PLAN_CHANGED
            ReceivingReceiptCompletionKind.RETRYABLE,
            ReceivingReceiptCompletionKind.UNVERIFIED -> CompletionPhase.NEEDS_STATUS
            ReceivingReceiptCompletionKind.AUTH,
            ReceivingReceiptCompletionKind.EVIDENCE_MISSING,
            ReceivingReceiptCompletionKind.HELD -> CompletionPhase.HELD
        }
        val recovery = when (result.kind) {
            ReceivingReceiptCompletionKind.TERMINAL -> RecoveryPhase.TERMINAL
            ReceivingReceiptCompletionKind.RETRYABLE,
            ReceivingReceiptCompletionKind.UNVERIFIED -> RecoveryPhase.REQUIRED
            ReceivingReceiptCompletionKind.PLAN_CHANGED,
            ReceivingReceiptCompletionKind.HELD -> RecoveryPhase.UNVERIFIED
            ReceivingReceiptCompletionKind.AUTH -> RecoveryPhase.AUTH
            ReceivingReceiptCompletionKind.EVIDENCE_MISSING -> RecoveryPhase.MISSING
        }
        // A proof makes settlement due at once through probeDue 0; otherwise the next read waits
        // for the later of the old probe time and the completion backoff. This is an ordinary
        // write, so it must leave the reserve free.
        persist(
            entries!! + (
                command.operationId to current.copy(
                    held = true,
                    recovery = recovery,
                    probeDue = if (proof != null) 0L else maxOf(current.probeDue, saved.due),
                    proof = proof,
                    completion = saved.copy(phase = phase)
                )
                ),
            nextFloor = next,
            nextUnfinished = unfinished,
            compactHold = false,
            maintenance = false
        )
    }

    // Records a completion whose answer could not be saved; result is null when the completer
    // never returned. Any proof is dropped, and a known plan change wins over the result kind.
    // TERMINAL, RETRYABLE, UNVERIFIED or no result all end as NEEDS_STATUS with REQUIRED, so the
    // real outcome is learned by a status read.
    private fun saveReceiptCompletionHold(
        command: ReceivingCommand,
        result: ReceivingReceiptCompletionResult?
    ) {
        load()
        val current = entry(command)!!
        val next = completionFloor(current, result?.reply)
        floor = next
        val phase = if (command.operationId in knownChangedPlans ||
            result?.kind == ReceivingReceiptCompletionKind.PLAN_CHANGED
        ) {
            CompletionPhase.PLAN_CHANGED
        } else when (result?.kind) {
            ReceivingReceiptCompletionKind.AUTH,
            ReceivingReceiptCompletionKind.EVIDENCE_MISSING,
            ReceivingReceiptCompletionKind.HELD -> CompletionPhase.HELD
            else -> CompletionPhase.NEEDS_STATUS
        }
        val recovery = when (result?.kind) {
            ReceivingReceiptCompletionKind.PLAN_CHANGED,
            ReceivingReceiptCompletionKind.HELD -> RecoveryPhase.UNVERIFIED
            ReceivingReceiptCompletionKind.AUTH -> RecoveryPhase.AUTH
            ReceivingReceiptCompletionKind.EVIDENCE_MISSING -> RecoveryPhase.MISSING
            else -> if (phase == CompletionPhase.PLAN_CHANGED) {
                RecoveryPhase.UNVERIFIED
            } else {
                RecoveryPhase.REQUIRED
            }
        }
        val saved = current.completion!!
        // compactHold lets this write use the reserved space, but persist then refuses any raised
        // counter or changed digest.
        persist(
            entries!! + (
                command.operationId to current.copy(
                    held = true,
                    recovery = recovery,
                    proof = null,
                    completion = saved.copy(phase = phase)
                )
                ),
            nextFloor = next,
            nextUnfinished = unfinished,
            compactHold = true,
            maintenance = false
        )
    }

    // Send scheduling: returns 0 when begin may run now, a positive wait, or null when plain
    // sending is closed because the entry is held, under recovery or out of attempts. A command
    // without an entry waits only for the global floor.
    @Synchronized
    fun delay(command: ReceivingCommand): Long? {
        load()
        if (flight != null) return 1_000L
        if (recoveryHold) return null
        val current = entry(command)
        return if (current != null && (
                current.held ||
                    current.recovery != RecoveryPhase.NONE ||
                    current.attempts >= MAX_ATTEMPTS
                )
        ) {
            null
        } else {
            remaining(floor.coerceAtLeast(current?.due ?: 0L))
        }
    }

    // Remembers the entry as it was before begin, so cancelAdmitted can restore it exactly when
    // the request is withdrawn.
    class Lease internal constructor(
        internal val operationId: String,
        internal val fingerprint: String,
        internal val hadEntry: Boolean,
        internal val priorAttempts: Int,
        internal val priorDue: Long
    )

    // Admits one send only when delay is 0: it raises attempts within 1..6, sets the next due from
    // backoff, and marks the command as unfinished in the same journal write, so a restart before
    // the outcome is saved finds recoveryHold set for it.
    @Synchronized
    fun begin(command: ReceivingCommand): Lease? {
        if (flight != null || delay(command) != 0L) return null
        val current = entry(command)
        val attempts = (current?.attempts ?: 0) + 1
        check(attempts in 1..MAX_ATTEMPTS)
        /**
         * e.g. attempts 1 gives 2000 ms and attempts 4 gives 16 000 ms, each plus jitter.
         */
        val due = deadline(backoff(attempts))
        /**
         * A fresh Entry has no recovery or completion data; delay already returned null for any
         * entry that had a recovery phase.
         */
        val next = Entry(
            fingerprint = command.fingerprint,
            attempts = attempts,
            due = due,
            held = false
        )
        /**
         * Set before persist and cleared after it, so it remains set only when persist threw.
         */
        unsentAdmission = command.operationId to command.fingerprint
        persist(
            entries!! + (command.operationId to next),
            floor,
            unsentAdmission,
            compactHold = false,
            maintenance = false
        )
        unsentAdmission = null
        val lease = Lease(
            operationId = command.operationId,
            fingerprint = command.fingerprint,
            hadEntry = current != null,
            priorAttempts = current?.attempts ?: 0,
            priorDue = current?.due ?: 0L
        )
        flight = lease
        return lease
    }

    // Withdraws a lease that sendNext has not claimed, restoring the journal to its state before
    // begin.
    @Synchronized
    fun cancelUnsent(lease: Lease, command: ReceivingCommand) {
        requireFlight(lease, command)
        check(!flightClaimed) { "The HTTP worker already owns this lease" }
        cancelAdmitted(lease, command)
    }

    // Restores the pre-begin entry, or removes it if there was none, and clears the unfinished
    // mark; the flight is released in finally even if the write throws. Both callers hold the
    // gate's lock.
    private fun cancelAdmitted(lease: Lease, command: ReceivingCommand) {
        requireFlight(lease, command)
        try {
            load()
            val restored = if (lease.hadEntry) {
                entries!! + (
                    command.operationId to Entry(
                        command.fingerprint,
                        lease.priorAttempts,
                        lease.priorDue,
                        held = false
                    )
                    )
            } else {
                entries!! - command.operationId
            }
            // maintenance=true passes persist's checks because the restored attempts are lower
            // than the admitted ones and a removed entry is not checked.
            persist(
                restored,
                floor,
                nextUnfinished = null,
                compactHold = false,
                maintenance = true
            )
            recoveryHold = false
        } finally {
            flight = null
            flightClaimed = false
        }
    }

    // Performs the send for a lease from begin. The queue's callback saves the received outcome
    // under the lock; a null return from the queue rolls the admission back through
    // cancelAdmitted, and any other return just releases the flight.
    fun sendNext(
        lease: Lease,
        command: ReceivingCommand,
        queue: OfflineScanQueue,
        tenant: TenantAddress,
        token: String,
        scope: ReceivingCommandScope,
        sessionId: String,
        sender: ReceivingCommandSender
    ): ReceivingQueueAttempt? {
        synchronized(this) {
            requireFlight(lease, command)
            check(!flightClaimed) { "This HTTP lease was already claimed" }
            load()
            flightClaimed = true
        }
        var saved = false
        val attempt = try {
            queue.sendNext(tenant, token, scope, sessionId, sender, command) { received ->
                synchronized(this) {
                    requireFlight(lease, command)
                    saveCompletion(command, received)
                    saved = true
                }
            }
        } catch (failure: Exception) {
            // If the outcome was already saved only the flight is released; otherwise
            // finishCompletion saves a null outcome, which keeps the unfinished mark and
            // recoveryHold, so reconcile must handle the command before anything else is
            // scheduled.
            runCatching {
                if (saved) releaseFlight(lease, command)
                else synchronized(this) { finishCompletion(lease, command, null) }
            }.onFailure(failure::addSuppressed)
            throw failure
        }
        if (attempt == null) synchronized(this) { cancelAdmitted(lease, command) }
        else releaseFlight(lease, command)
        return attempt
    }

    // Records an outcome for a lease that sendNext never claimed; a null attempt counts as an
    // unknown outcome and keeps the interrupted-send hold.
    @Synchronized
    fun complete(lease: Lease, command: ReceivingCommand, attempt: ReceivingQueueAttempt?) {
        requireFlight(lease, command)
        check(!flightClaimed) { "The HTTP worker already owns this lease" }
        finishCompletion(lease, command, attempt)
    }

    // Saves the outcome and always releases the flight, even when the save throws.
    private fun finishCompletion(
        lease: Lease,
        command: ReceivingCommand,
        attempt: ReceivingQueueAttempt?
    ) {
        requireFlight(lease, command)
        try {
            saveCompletion(command, attempt)
        } finally {
            flight = null
            flightClaimed = false
        }
    }

    // Throws unless this exact Lease is the current flight and still matches the command's id and
    // fingerprint.
    private fun requireFlight(lease: Lease, command: ReceivingCommand) {
        check(
            flight === lease &&
                lease.operationId == command.operationId &&
                lease.fingerprint == command.fingerprint
        )
    }

    // Ends a send lease after its outcome was handled elsewhere; it writes nothing to the journal.
    @Synchronized
    private fun releaseFlight(lease: Lease, command: ReceivingCommand) {
        requireFlight(lease, command)
        flight = null
        flightClaimed = false
    }

    // Stores the result of one send; the entry written by begin must still exist.
    private fun saveCompletion(command: ReceivingCommand, attempt: ReceivingQueueAttempt?) {
        load()
        val current = entry(command) ?: throw IllegalStateException("Retry admission disappeared")
        // An attempt, when present, must be for this exact command.
        check(attempt == null || attempt.scan.command == command)
        val reply = attempt?.reply
        // Example: retryAfterMs 3000 at clock 50 000 gives 53 000; with RATE_LIMIT and attempts 2
        // the backoff adds about 4000 ms from now; the largest of these and the old floor wins.
        val replyFloor = reply?.retryAfterMs
            ?.takeIf { it >= 0L }
            ?.let(::deadline)
            ?: 0L
        val rateFloor = if (reply?.retryAdvice == ReceivingRetryAdvice.RATE_LIMIT) {
            deadline(backoff(current.attempts))
        } else 0L
        val next = maxOf(floor, replyFloor, rateFloor)
        floor = next
        // A retired attempt drops the entry. Otherwise the next due is backed off, and the entry
        // becomes held when there is no reply, the reply is terminal, the advice is MANUAL or
        // attempts are used up.
        val updated = if (attempt?.retired == true) {
            entries!! - command.operationId
        } else {
            entries!! + (
                command.operationId to current.copy(
                    due = deadline(backoff(current.attempts)),
                    held = reply == null ||
                        reply.terminal ||
                        reply.retryAdvice == ReceivingRetryAdvice.MANUAL ||
                        current.attempts >= MAX_ATTEMPTS
                )
                )
        }
        // The unfinished mark is kept only for a null attempt and cleared otherwise.
        persist(
            updated,
            next,
            if (attempt == null) unfinished else null,
            compactHold = false,
            maintenance = true
        )
        // Set from the outcome itself, so an unknown outcome blocks scheduling even when no
        // unfinished mark is stored.
        recoveryHold = attempt == null
    }

    // Gives a command a fresh send budget (attempts 0, due 0, not held). It throws while an
    // interrupted send is unresolved or the entry is under recovery, and does nothing while a
    // lease is out or when there is no entry.
    @Synchronized
    fun manual(command: ReceivingCommand) {
        load()
        check(!recoveryHold) { "Исход отправки не сохранён. Нужна сверка без повторной записи" }
        if (flight != null) return
        val current = entry(command) ?: return
        check(current.recovery == RecoveryPhase.NONE) {
            "Нужна сверка исходной команды без повторной записи"
        }
        persist(
            entries!! + (
                command.operationId to Entry(
                    fingerprint = command.fingerprint,
                    attempts = 0,
                    due = 0L,
                    held = false
                )
                ),
            floor,
            unfinished,
            compactHold = false,
            maintenance = true
        )
    }

    // Aligns the journal with the commands still pending. An interrupted send is first turned into
    // a held entry that needs a status read; if that command is not found exactly once in pending,
    // the method returns and keeps the hold. Entries, capabilities and plan markers of commands no
    // longer pending are then dropped.
    @Synchronized
    fun reconcile(pending: List<ReceivingCommand>) {
        load()
        if (flight != null) return
        if (recoveryHold) {
            val hold = unfinished ?: throw IllegalStateException("Interrupted command is missing")
            val interrupted = pending.singleOrNull {
                it.operationId == hold.first && it.fingerprint == hold.second
            } ?: return
            val current = entry(interrupted)
                ?: throw IllegalStateException("Interrupted admission disappeared")
            val updated = entries!! + (
                interrupted.operationId to current.copy(
                    held = true,
                    recovery = RecoveryPhase.REQUIRED,
                    probeDue = maxOf(current.due, floor)
                )
                )
            // Floor rises to the interrupted send's due, e.g. due 70 000 and floor 60 000 give 70
            // 000, so no request starts before that backoff ends.
            val compactFloor = maxOf(floor, current.due)
            persist(
                updated,
                compactFloor,
                nextUnfinished = null,
                compactHold = false,
                maintenance = true
            )
        }
        val active = pending.mapTo(mutableSetOf()) { it.operationId }
        val reconciled = entries!!.filterKeys { it in active }
        // Written only when something was dropped, so an unchanged list causes no write.
        if (reconciled != entries) {
            persist(
                reconciled,
                floor,
                unfinished,
                compactHold = false,
                maintenance = true
            )
        }
        freshCapabilities.keys.retainAll(reconciled.keys)
        knownChangedPlans.retainAll(reconciled.keys)
    }

    // Among pending commands with any recovery phase, returns the one whose read or settlement is
    // due soonest; null delays sort last but still count.
    @Synchronized
    fun recoveryCandidate(pending: List<ReceivingCommand>): ReceivingCommand? {
        load()
        return pending
            .filter { entry(it)?.recovery?.let { phase -> phase != RecoveryPhase.NONE } == true }
            .minByOrNull { recoveryDelay(it) ?: Long.MAX_VALUE }
    }

    @Synchronized
    fun recoveryPhase(command: ReceivingCommand): RecoveryPhase? {
        load()
        return entry(command)?.recovery
    }

    // True when an unknown send outcome is recorded and no lease is running, which is the state
    // reconcile resolves.
    @Synchronized
    fun hasInterruptedOwner(): Boolean {
        load()
        return recoveryHold && flight == null
    }

    // Two schedules: with a stored proof, settlement replays wait only for probeDue and stop once
    // settlements reach six; without one, reads run only in REQUIRED or RETRY_WAIT, also wait for
    // the floor, and stop once probes reach six. PENDING, MISSING, AUTH, UNVERIFIED and EXHAUSTED
    // give null.
    @Synchronized
    fun recoveryDelay(command: ReceivingCommand): Long? {
        load()
        if (flight != null) return 1_000L
        if (recoveryHold) return null
        val current = entry(command) ?: return null
        if (current.recovery == RecoveryPhase.NONE) return null
        if (current.proof != null) {
            return if (current.settlements < MAX_RECOVERY_READS) {
                remaining(current.probeDue)
            } else null
        }
        return if (
            current.recovery in setOf(RecoveryPhase.REQUIRED, RecoveryPhase.RETRY_WAIT) &&
            current.probes < MAX_RECOVERY_READS
        ) {
            remaining(floor.coerceAtLeast(current.probeDue))
        } else null
    }

    // Reopens recovery after it stopped: with a proof it resets the settlement count only;
    // otherwise it sets REQUIRED, resets probes only when they were used up, and turns READY into
    // NEEDS_STATUS so completion needs a new read. Throws for an entry in phase NONE.
    @Synchronized
    fun manualRecovery(command: ReceivingCommand) {
        load()
        if (flight != null || recoveryHold) return
        val current = entry(command) ?: return
        check(current.recovery != RecoveryPhase.NONE)
        if (current.proof != null) {
            persist(
                entries!! + (command.operationId to current.copy(settlements = 0)),
                floor,
                unfinished,
                compactHold = false,
                maintenance = true
            )
            return
        }
        // e.g. probes 6 become 0, while probes 3 stay 3.
        val nextProbes = if (current.probes >= MAX_RECOVERY_READS) 0 else current.probes
        val nextCompletion = current.completion?.let { saved ->
            if (saved.phase == CompletionPhase.READY) {
                saved.copy(phase = CompletionPhase.NEEDS_STATUS)
            } else saved
        }
        persist(
            entries!! + (
                command.operationId to current.copy(
                    recovery = RecoveryPhase.REQUIRED,
                    probes = nextProbes,
                    completion = nextCompletion
                )
                ),
            floor,
            unfinished,
            compactHold = false,
            maintenance = true
        )
        freshCapabilities.remove(command.operationId)
    }

    // Ownership token for one status read or proof settlement.
    class RecoveryLease internal constructor(
        internal val operationId: String,
        internal val fingerprint: String
    )

    // Counts the read in the journal before it happens: probes rise and the next read is backed
    // off, or with a proof the settlement counter rises, so a call that never returns still uses
    // up budget.
    @Synchronized
    fun beginRecovery(command: ReceivingCommand): RecoveryLease? {
        if (flight != null || recoveryDelay(command) != 0L) return null
        val current = entry(command)!!
        if (current.proof == null) {
            // e.g. the first read pushes probeDue 2000 ms plus jitter ahead; a READY completion is
            // demoted because its capability is dropped.
            val probes = current.probes + 1
            check(probes in 1..MAX_RECOVERY_READS)
            persist(
                entries!! + (
                    command.operationId to current.copy(
                        probes = probes,
                        probeDue = deadline(backoff(probes)),
                        completion = current.completion?.let { saved ->
                            if (saved.phase == CompletionPhase.READY) {
                                saved.copy(phase = CompletionPhase.NEEDS_STATUS)
                            } else saved
                        }
                    )
                    ),
                floor,
                unfinished,
                compactHold = false,
                maintenance = true
            )
            freshCapabilities.remove(command.operationId)
        } else {
            persist(
                entries!! + (
                    command.operationId to current.copy(settlements = current.settlements + 1)
                    ),
                floor,
                unfinished,
                compactHold = false,
                maintenance = true
            )
        }
        val lease = RecoveryLease(
            operationId = command.operationId,
            fingerprint = command.fingerprint
        )
        flight = lease
        return lease
    }

    // Releases a recovery lease before recover claims it; the counters raised by beginRecovery
    // stay raised.
    @Synchronized
    fun cancelRecovery(lease: RecoveryLease, command: ReceivingCommand) {
        requireRecoveryFlight(lease, command)
        check(!flightClaimed)
        flight = null
    }

    // Runs one status read, or replays the stored proof when one exists, and persists the status
    // inside the queue's callback. Failures are recorded as holds or retries and then rethrown;
    // the flight is released in finally on every exit.
    fun recover(
        lease: RecoveryLease,
        command: ReceivingCommand,
        queue: OfflineScanQueue,
        tenant: TenantAddress,
        token: String,
        scope: ReceivingCommandScope,
        reader: ReceivingCommandStatusReader
    ): ReceivingQueueAttempt? {
        // The proof is read under the same lock that claims the flight, so it matches the entry at
        // that moment.
        val proof = synchronized(this) {
            requireRecoveryFlight(lease, command)
            check(!flightClaimed)
            load()
            flightClaimed = true
            entry(command)!!.proof
        }
        var saved = false
        var observed: ReceivingCommandStatus? = null
        return try {
            val activeReader = proof?.let { recovered ->
                ReceivingCommandStatusReader { _, _, _ ->
                    // The stored proof is replayed with its last field cleared.
                    ReceivingCommandStatus(
                        ReceivingStatusKind.TERMINAL,
                        recovered.copy(retryAfterMs = null)
                    )
                }
            } ?: reader
            queue.checkStatus(tenant, token, scope, command, activeReader) { status ->
                synchronized(this) {
                    requireRecoveryFlight(lease, command)
                    observed = status
                    saveRecovery(command, status)
                    saved = true
                }
            }
        } catch (failure: Exception) {
            // After a saved terminal status the settlement replay is backed off, in the same way
            // as in completeReceipt.
            if (saved) {
                runCatching {
                    synchronized(this) {
                        requireRecoveryFlight(lease, command)
                        val current = entry(command)!!
                        if (current.proof != null) {
                            val settlements = maxOf(1, current.settlements)
                            persist(
                                entries!! + (
                                    command.operationId to current.copy(
                                        probeDue = deadline(backoff(settlements)),
                                        settlements = settlements
                                    )
                                    ),
                                nextFloor = floor,
                                nextUnfinished = unfinished,
                                compactHold = false,
                                maintenance = true
                            )
                        }
                    }
                }.onFailure(failure::addSuppressed)
            }
            // Without a saved result and without a stored proof, a status that was read but not
            // stored becomes an UNVERIFIED hold, and no status at all counts as RETRY_WAIT or
            // EXHAUSTED. With a stored proof nothing is written here, so only the settlement
            // counter limits replays.
            if (!saved && proof == null) {
                runCatching {
                    synchronized(this) {
                        requireRecoveryFlight(lease, command)
                        val status = observed
                        if (status != null) saveRecoveryHold(command, status)
                        else saveRecovery(command, null)
                    }
                }.onFailure(failure::addSuppressed)
            }
            throw failure
        } finally {
            synchronized(this) {
                requireRecoveryFlight(lease, command)
                flight = null
                flightClaimed = false
            }
        }
    }

    // Throws unless this exact RecoveryLease is the current flight and still matches the command's
    // id and fingerprint.
    private fun requireRecoveryFlight(lease: RecoveryLease, command: ReceivingCommand) {
        check(
            flight === lease &&
                lease.operationId == command.operationId &&
                lease.fingerprint == command.fingerprint
        )
    }

    // Records a status read: raises the floor, maps the status kind to a recovery phase, keeps the
    // reply as proof only for TERMINAL, derives the completion phase and keeps a fresh capability
    // only when the record ends READY.
    private fun saveRecovery(command: ReceivingCommand, status: ReceivingCommandStatus?) {
        load()
        val current = entry(command)!!
        check(current.recovery != RecoveryPhase.NONE)
        val reply = status?.reply
        check(reply == null || (reply.operationId == command.operationId && reply.fingerprint == command.fingerprint))
        val statusFloor = reply?.retryAfterMs
            ?.takeIf { it >= 0L }
            ?.let(::deadline)
            ?: 0L
        // The rate-limit backoff here uses the read count, e.g. probes 3 gives 8000 ms plus
        // jitter.
        val rateFloor = if (reply?.retryAdvice == ReceivingRetryAdvice.RATE_LIMIT) {
            deadline(backoff(current.probes))
        } else 0L
        val next = maxOf(floor, statusFloor, rateFloor)
        floor = next
        var retainedReply = reply
        val recovery = when (status?.kind) {
            ReceivingStatusKind.TERMINAL -> RecoveryPhase.TERMINAL
            ReceivingStatusKind.PENDING -> RecoveryPhase.PENDING
            ReceivingStatusKind.MISSING -> RecoveryPhase.MISSING
            ReceivingStatusKind.AUTH -> RecoveryPhase.AUTH
            ReceivingStatusKind.UNVERIFIED -> RecoveryPhase.UNVERIFIED
            // A retryable status, or none, allows another read until probes reach six, and then
            // stops as EXHAUSTED.
            ReceivingStatusKind.RETRYABLE,
            null -> if (current.probes >= MAX_RECOVERY_READS) {
                RecoveryPhase.EXHAUSTED
            } else RecoveryPhase.RETRY_WAIT
        }
        // TERMINAL requires a reply and throws without one; every other phase discards the reply
        // so no proof is kept.
        if (recovery == RecoveryPhase.TERMINAL) {
            retainedReply!!
        } else {
            retainedReply = null
        }
        val proof = retainedReply?.also {
            check(it.terminal)
            ReceivingRecoveryProof.fields(it)
        }
        // A capability counts only on a PENDING status and only when it matches this command.
        val readyCapability = status?.completion?.takeIf {
            recovery == RecoveryPhase.PENDING && it.matches(command)
        }
        // A digest different from the stored one marks the plan as changed in memory until
        // reconcile drops the command.
        if (
            readyCapability != null &&
            current.completion?.digest != null &&
            current.completion.digest != readyCapability.planDigest
        ) {
            knownChangedPlans += command.operationId
        }
        // Rules apply in order; e.g. a HELD record with a matching capability stays HELD, while a
        // NEEDS_STATUS record with attempts 2 and a matching capability becomes READY. Without a
        // record, a capability starts a new READY record with zero attempts.
        val completion = current.completion?.let { saved ->
            val phase = when {
                proof != null -> CompletionPhase.TERMINAL
                command.operationId in knownChangedPlans -> CompletionPhase.PLAN_CHANGED
                saved.phase == CompletionPhase.PLAN_CHANGED -> CompletionPhase.PLAN_CHANGED
                readyCapability != null && readyCapability.planDigest != saved.digest ->
                    CompletionPhase.PLAN_CHANGED
                saved.phase == CompletionPhase.HELD -> CompletionPhase.HELD
                saved.attempts >= MAX_COMPLETION_ATTEMPTS -> CompletionPhase.EXHAUSTED
                readyCapability != null -> CompletionPhase.READY
                recovery in setOf(
                    RecoveryPhase.REQUIRED,
                    RecoveryPhase.RETRY_WAIT,
                    RecoveryPhase.EXHAUSTED
                ) -> CompletionPhase.NEEDS_STATUS
                else -> CompletionPhase.HELD
            }
            saved.copy(phase = phase)
        } ?: readyCapability?.let { capability ->
            Completion(
                digest = capability.planDigest,
                attempts = 0,
                due = 0L,
                phase = CompletionPhase.READY
            )
        }
        val updated = entries!! + (
            command.operationId to current.copy(
                held = true,
                recovery = recovery,
                probeDue = if (proof == null) current.probeDue else 0L,
                proof = proof,
                completion = completion
            )
            )
        // Maintenance mode, which may use the reserved space, is chosen when a proof was stored,
        // or when a completion record exists and the journal is already inside the reserve; e.g. 1
        // 045 000 characters exceeds 1 048 576 − 4096 = 1 044 480.
        val compact = current.proof != null ||
            (
                proof == null && current.completion != null &&
                    (knownRaw?.length ?: 0) > MAX_JOURNAL_CHARS - HOLD_RESERVE_CHARS
                )
        persist(
            updated,
            next,
            unfinished,
            compactHold = false,
            maintenance = compact
        )
        // Any older capability is dropped; the new one is kept only if the record ended READY.
        freshCapabilities.remove(command.operationId)
        if (readyCapability != null && completion?.phase == CompletionPhase.READY) {
            freshCapabilities[command.operationId] = readyCapability
        }
    }

    // Stores a status that was read but could not be saved normally: recovery becomes UNVERIFIED,
    // any proof is dropped and a completion record becomes HELD, or PLAN_CHANGED when a plan
    // change is known. A PENDING status with a different digest still marks the plan as changed.
    private fun saveRecoveryHold(command: ReceivingCommand, status: ReceivingCommandStatus) {
        load()
        val current = entry(command)!!
        val reply = status.reply
        if (status.kind == ReceivingStatusKind.PENDING) {
            val capability = status.completion?.takeIf { it.matches(command) }
            if (
                capability != null && current.completion?.digest != null &&
                current.completion.digest != capability.planDigest
            ) {
                knownChangedPlans += command.operationId
            }
        }
        val statusFloor = reply?.retryAfterMs
            ?.takeIf { it >= 0L }
            ?.let(::deadline)
            ?: 0L
        val rateFloor = if (reply?.retryAdvice == ReceivingRetryAdvice.RATE_LIMIT) {
            deadline(backoff(current.probes))
        } else 0L
        val next = maxOf(floor, statusFloor, rateFloor)
        floor = next
        persist(
            entries!! + (
                command.operationId to current.copy(
                    held = true,
                    recovery = RecoveryPhase.UNVERIFIED,
                    proof = null,
                    completion = current.completion?.let { saved ->
                        if (saved.phase == CompletionPhase.PLAN_CHANGED ||
                            command.operationId in knownChangedPlans
                        ) {
                            saved.copy(phase = CompletionPhase.PLAN_CHANGED)
                        } else saved.copy(phase = CompletionPhase.HELD)
                    }
                )
                ),
            next,
            unfinished,
            compactHold = true,
            maintenance = false
        )
        freshCapabilities.remove(command.operationId)
    }

    // Settles a write that persist left uncertain: storage must hold either the old or the new
    // text, the new text is written again and read back, and the cache is discarded so load parses
    // it anew. A begin whose write threw is then undone by clearing its unfinished mark, if that
    // mark reached storage.
    @Synchronized
    fun retryPersistence() {
        synchronized(bytes.lock) {
            bytes.writeState.uncertain?.let { uncertain ->
                val observed = bytes.read()
                // The lambda throws its own exception, so a mismatch raises
                // ScanQueueStorageException rather than IllegalStateException.
                check(observed == uncertain.first || observed == uncertain.second) { throw ScanQueueStorageException() }
                if (!bytes.write(uncertain.second) || bytes.read() != uncertain.second) {
                    throw ScanQueueWriteException()
                } else {
                    bytes.writeState.uncertain = null
                    // Capabilities are cleared together with the cache because they are valid only
                    // alongside the entries they were read for.
                    entries = null
                    freshCapabilities.clear()
                }
            }
            load()
            unsentAdmission?.takeIf { unfinished == it }?.let {
                persist(
                    entries!!,
                    floor,
                    nextUnfinished = null,
                    compactHold = false,
                    maintenance = true
                )
                recoveryHold = false
            }
            unsentAdmission = null
        }
    }

    // Looks up the cached entry, so load must have run first; the same operationId with a
    // different fingerprint is refused, so state never carries over to another body.
    private fun entry(command: ReceivingCommand): Entry? {
        val current = entries!![command.operationId]
        check(current == null || current.fingerprint == command.fingerprint) {
            "Retry state belongs to another body"
        }
        return current
    }

    // Milliseconds until due, never negative; 0 means due now, and a past deadline also gives 0.
    private fun remaining(due: Long) = (due - clock.nowMs()).coerceAtLeast(0L)

    // Turns a delay into an absolute time, saturating at Long.MAX_VALUE instead of overflowing;
    // e.g. now 1000 with delay Long.MAX_VALUE gives Long.MAX_VALUE.
    private fun deadline(delay: Long): Long {
        val now = clock.nowMs()
        return if (delay <= Long.MAX_VALUE - now) now + delay else Long.MAX_VALUE
    }

    // Doubles from 2000 ms per attempt and caps at 120 000 ms, then adds 0..500 ms jitter:
    // attempts 1 gives 2000, 2 gives 4000, 6 gives 64 000, and 7 or more gives 128 000 capped to
    // 120 000. Attempts of 0 or less count as 1.
    private fun backoff(attempts: Int): Long =
        minOf(120_000L, 2_000L shl (attempts - 1).coerceIn(0, 6)) +
            jitter().coerceIn(0, 500)

    // Fills the cache from storage, or checks that storage still matches the cached text. It
    // refuses to run while a write is uncertain, and missing text starts an empty journal. Any
    // parse error or broken rule becomes ScanQueueStorageException, and the cache fields are
    // assigned only after every entry has passed.
    private fun load() {
        synchronized(bytes.lock) {
            check(bytes.writeState.uncertain == null) { throw ScanQueueWriteException() }
            if (entries != null) {
                check(bytes.read() == knownRaw) { throw ScanQueueStorageException() }
                return
            }
            val raw = bytes.read() ?: run {
                entries = emptyMap()
                return
            }
            try {
                check(raw.length <= MAX_JOURNAL_CHARS)
                val envelope = StrictJsonFields.parse(raw)!!
                // Keys must match exactly, and the checksum is the SHA-256 hex of the payload
                // text, so any edit to the payload is rejected.
                check(envelope.keys == setOf("schema", "payload", "checksum"))
                val schema = envelope.exactLong("schema")!!
                check(schema in 1L..3L)
                val payload = envelope.exactText("payload")!!
                check(payload.sha() == envelope.exactText("checksum"))
                val fields = StrictJsonFields.parse(payload)!!
                check(fields.keys == setOf("floorMs", "entries", "unfinished"))
                val hold = if (fields["unfinished"] == ExactJsonField.Null) {
                    null
                } else {
                    val unfinishedFields = fields.exactObject("unfinished")!!
                    check(unfinishedFields.keys == setOf("operationId", "fingerprint"))
                    unfinishedFields.exactText("operationId")!! to unfinishedFields.exactText("fingerprint")!!
                }
                val savedFloor = fields.exactLong("floorMs")!!
                check(savedFloor >= 0L)
                val rows = fields.exactArray("entries")!!
                // At most 200 entries, the same cap that persist enforces.
                check(rows.size <= 200)
                val loaded = LinkedHashMap<String, Entry>(rows.size)
                for (value in rows) {
                    val fields = (value as ExactJsonField.ObjectValue).fields
                    val baseKeys = setOf(
                        "operationId",
                        "fingerprint",
                        "attempts",
                        "delayMs",
                        "held"
                    )
                    val v2Keys = baseKeys + setOf(
                        "recovery",
                        "probes",
                        "probeDelayMs",
                        "proof",
                        "settlements"
                    )
                    // Older schemas carry fewer fields per entry.
                    val expectedKeys = when {
                        schema == 1L -> baseKeys
                        schema == 2L -> v2Keys
                        else -> v2Keys + "completion"
                    }
                    check(fields.keys == expectedKeys)
                    val operationId = fields.exactText("operationId")!!
                    // The id must be a UUID in the exact form UUID.toString produces, and it must
                    // not repeat.
                    check(
                        UUID.fromString(operationId).toString() == operationId &&
                            operationId !in loaded
                    )
                    val fingerprint = fields.exactText("fingerprint")!!
                    check(Regex("[0-9a-f]{64}").matches(fingerprint))
                    val attempts = fields.exactInt("attempts")!!
                    check(attempts in 0..MAX_ATTEMPTS)
                    // Stored delays are relative and become absolute deadlines against the current
                    // clock below.
                    val delay = fields.exactLong("delayMs")!!
                    check(delay >= 0L)
                    val held = fields.exactFlag("held")!!
                    val savedRecovery = if (schema == 1L) {
                        RecoveryPhase.NONE
                    } else {
                        RecoveryPhase.valueOf(fields.exactText("recovery")!!)
                    }
                    val probes = if (schema == 1L) 0 else fields.exactInt("probes")!!
                    val probeDelay = if (schema == 1L) 0L else fields.exactLong("probeDelayMs")!!
                    val savedSettlements = if (schema == 1L) 0 else fields.exactInt("settlements")!!
                    check(probes in 0..MAX_RECOVERY_READS && probeDelay >= 0L)
                    check(savedSettlements in 0..MAX_RECOVERY_READS)
                    val savedProof = if (schema == 1L || fields["proof"] == ExactJsonField.Null) {
                        null
                    } else {
                        ReceivingRecoveryProof.read(
                            fields.exactObject("proof")!!,
                            operationId,
                            fingerprint
                        )
                    }
                    // TERMINAL holds exactly when a proof exists; a NONE entry carries no recovery
                    // counters, and any other phase must be held.
                    check((savedRecovery == RecoveryPhase.TERMINAL) == (savedProof != null))
                    if (savedRecovery == RecoveryPhase.NONE) {
                        check(probes == 0 && probeDelay == 0L && savedSettlements == 0)
                    } else {
                        check(held)
                    }
                    // Completion records exist only from schema 3 on; a stored zero delay stays 0,
                    // meaning due at once.
                    val savedCompletion = if (schema < 3L || fields["completion"] == ExactJsonField.Null) {
                        null
                    } else {
                        val completionFields = fields.exactObject("completion")!!
                        check(completionFields.keys == setOf("digest", "attempts", "delayMs", "phase"))
                        val digest = completionFields.exactText("digest")!!
                        check(Regex("[0-9a-f]{64}").matches(digest))
                        val completionAttempts = completionFields.exactInt("attempts")!!
                        check(completionAttempts in 0..MAX_COMPLETION_ATTEMPTS)
                        val completionDelay = completionFields.exactLong("delayMs")!!
                        check(completionDelay >= 0L)
                        Completion(
                            digest = digest,
                            attempts = completionAttempts,
                            due = if (completionDelay == 0L) 0L else deadline(completionDelay),
                            phase = CompletionPhase.valueOf(completionFields.exactText("phase")!!)
                        )
                    }
                    // A completion record requires a held entry under recovery, and TERMINAL phase
                    // exactly when a proof exists.
                    val normalizedCompletion = savedCompletion?.let { saved ->
                        check(
                            held &&
                                savedRecovery != RecoveryPhase.NONE &&
                                (saved.phase == CompletionPhase.TERMINAL) == (savedProof != null)
                        )
                        if (saved.phase == CompletionPhase.PLAN_CHANGED) {
                            knownChangedPlans += operationId
                        }
                        if (saved.phase == CompletionPhase.READY) {
                            // Fresh capabilities live only in memory, so a READY completion
                            // needs a new status read after reload.
                            check(savedRecovery == RecoveryPhase.PENDING)
                            saved.copy(phase = CompletionPhase.NEEDS_STATUS) to RecoveryPhase.REQUIRED
                        } else saved to savedRecovery
                    }
                    loaded[operationId] = Entry(
                        fingerprint = fingerprint,
                        attempts = attempts,
                        due = deadline(delay),
                        held = held,
                        recovery = normalizedCompletion?.second ?: savedRecovery,
                        probes = probes,
                        probeDue = if (probeDelay == 0L) 0L else deadline(probeDelay),
                        proof = savedProof,
                        settlements = savedSettlements,
                        completion = normalizedCompletion?.first
                    )
                }
                // An unfinished mark must point at a loaded entry with the same fingerprint.
                hold?.let { (operationId, fingerprint) ->
                    check(loaded[operationId]?.fingerprint == fingerprint)
                }
                // The floor is re-based on the current clock, e.g. 4000 ms saved at clock 90 000
                // gives 94 000.
                floor = deadline(savedFloor)
                entries = loaded
                unfinished = hold
                knownRaw = raw
                recoveryHold = hold != null
            } catch (_: Exception) {
                throw ScanQueueStorageException()
            }
        }
    }

    // Writes the whole journal and, on success, makes it the cache. In compactHold or maintenance
    // mode it may not add entries, raise any counter, change a completion digest or replace a
    // proof, and it may only keep or clear the unfinished mark; in return it may fill the reserved
    // space.
    private fun persist(
        next: Map<String, Entry>,
        nextFloor: Long,
        nextUnfinished: Pair<String, String>?,
        compactHold: Boolean,
        maintenance: Boolean
    ) {
        synchronized(bytes.lock) {
            check(bytes.writeState.uncertain == null) { throw ScanQueueWriteException() }
            // Storage must still hold the text this instance last saw, otherwise nothing is
            // written.
            check(bytes.read() == knownRaw) { throw ScanQueueStorageException() }
            check(next.size <= 200)
            if (compactHold || maintenance) {
                check(nextUnfinished == unfinished || nextUnfinished == null)
                next.forEach { (operationId, saved) ->
                    val previous = entries!![operationId]
                        ?: throw IllegalStateException("Reserve cannot add an admission")
                    check(
                        saved.fingerprint == previous.fingerprint &&
                            saved.attempts <= previous.attempts &&
                            saved.completion?.digest == previous.completion?.digest &&
                            (saved.completion?.attempts ?: 0) <=
                            (previous.completion?.attempts ?: 0) &&
                            (saved.proof === previous.proof || (
                                saved.proof != null &&
                                    previous.proof != null &&
                                    ReceivingRecoveryProof.fields(saved.proof) ==
                                    ReceivingRecoveryProof.fields(previous.proof)
                                ))
                    )
                }
            }
            // All times are written as remaining milliseconds from now, and load turns them back
            // into deadlines.
            val payload = JsonRender.canonicalObj(
                mapOf(
                    "floorMs" to remaining(nextFloor),
                    "unfinished" to nextUnfinished?.let { (operationId, fingerprint) ->
                        mapOf(
                            "operationId" to operationId,
                            "fingerprint" to fingerprint
                        )
                    },
                    "entries" to next.map { (operationId, saved) ->
                        mapOf(
                            "operationId" to operationId,
                            "fingerprint" to saved.fingerprint,
                            "attempts" to saved.attempts,
                            "delayMs" to remaining(saved.due),
                            "held" to saved.held,
                            "recovery" to saved.recovery.name,
                            "probes" to saved.probes,
                            "probeDelayMs" to remaining(saved.probeDue),
                            "settlements" to saved.settlements,
                            "proof" to saved.proof?.let(ReceivingRecoveryProof::fields),
                            "completion" to saved.completion?.let { completion ->
                                mapOf(
                                    "digest" to completion.digest,
                                    "attempts" to completion.attempts,
                                    "delayMs" to remaining(completion.due),
                                    "phase" to completion.phase.name
                                )
                            }
                        )
                    }
                )
            )
            // Always written as schema 3, whatever schema was read.
            val raw = JsonRender.canonicalObj(
                mapOf(
                    "schema" to 3,
                    "payload" to payload,
                    "checksum" to payload.sha()
                )
            )
            // Ordinary writes leave room for a later hold or maintenance write.
            check(raw.length <= MAX_JOURNAL_CHARS - if (compactHold || maintenance) 0 else HOLD_RESERVE_CHARS)
            // The old and new texts are recorded as uncertain before writing, so a failed or
            // mismatched write blocks load and persist until retryPersistence settles it.
            bytes.writeState.uncertain = bytes.read() to raw
            if (!bytes.write(raw) || bytes.read() != raw) {
                throw ScanQueueWriteException()
            }
            bytes.writeState.uncertain = null
            // Cache fields change only after the read-back matched the written text.
            entries = next
            floor = nextFloor
            knownRaw = raw
            unfinished = nextUnfinished
            recoveryHold = nextUnfinished != null
        }
    }

    // SHA-256 of the UTF-8 text as 64 lowercase hex characters.
    private fun String.sha(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    // State for one command: send attempts and due time, held flag, recovery phase with its read
    // count and probe due, stored proof with settlement count, and an optional completion record.
    // Times are absolute clock values.
    private data class Entry(
        val fingerprint: String,
        val attempts: Int,
        val due: Long,
        val held: Boolean,
        val recovery: RecoveryPhase = RecoveryPhase.NONE,
        val probes: Int = 0,
        val probeDue: Long = 0L,
        val proof: ReceivingCommandReply? = null,
        val settlements: Int = 0,
        val completion: Completion? = null
    )

    // Receipt completion state tied to one plan digest; attempts count within 0..6.
    private data class Completion(
        val digest: String,
        val attempts: Int,
        val due: Long,
        val phase: CompletionPhase
    )

    // NONE means ordinary sending; any other value marks recovery, where only REQUIRED and
    // RETRY_WAIT are read on schedule and TERMINAL always carries a proof.
    enum class RecoveryPhase {
        NONE,
        REQUIRED,
        RETRY_WAIT,
        PENDING,
        MISSING,
        AUTH,
        UNVERIFIED,
        EXHAUSTED,
        TERMINAL
    }

    // Only READY can be started by beginCompletion; load turns a stored READY into NEEDS_STATUS.
    enum class CompletionPhase {
        NEEDS_STATUS,
        READY,
        HELD,
        PLAN_CHANGED,
        EXHAUSTED,
        TERMINAL
    }
}
