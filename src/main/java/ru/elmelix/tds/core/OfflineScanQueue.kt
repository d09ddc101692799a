/*
 * Keeps a persisted queue of scans and controls which of them may be sent, re-checked, completed
 * or dropped. Scans that carry a command are visible only to their owner, matched by tenant base
 * URL, actor, cabinet scope and, for sending, session. The command paths share one pattern: read
 * the matching entry under the instance lock, call the remote side outside the lock, and reject
 * any reply whose operation id or fingerprint differs from the command. They then run
 * beforeResolve and ask the store to resolve the entry only for a terminal reply. Scans without a
 * command go through the ScanSender path, which transmits only in demonstration mode, and flush
 * repeats that path in queue order.
 */
package ru.elmelix.tds.core

/**
 * Очередь сканов, сохранённых локально до подтверждения сервером.
 * Сканы с командой отправляются и разрешаются только в рамках своего оператора;
 * сканы без команды отправляются повторно лишь в режиме демонстрации.
 */
class OfflineScanQueue(
    private val store: ScanQueueStore,
    private val legacyDemonstration: Boolean = false
) {

    /**
     * Reads the store on every call, so each result reflects the latest saved state.
     */
    fun pending(): List<QueuedScan> = store.load()

    fun pendingCount(): Int = pending().size

    fun notices(tenant: TenantAddress, scope: ReceivingCommandScope): List<ReceivingQueueNotice> =
        store.notices().filter { it.command.isOwnedBy(tenant, scope) }

    /**
     * All three fields must match, so a command from the same actor under another cabinet scope is
     * treated as foreign.
     */
    private fun ReceivingCommand.isOwnedBy(
        tenant: TenantAddress,
        scope: ReceivingCommandScope
    ) = tenantBaseUrl == tenant.baseUrl &&
        actorId == scope.actorId && cabinetScope == scope.cabinetScope

    fun retryPersistence() {
        store.retryPersistence()
    }

    fun acknowledgeNotice(
        tenant: TenantAddress,
        scope: ReceivingCommandScope,
        notice: ReceivingQueueNotice
    ) {
        // Throws for another operator's notice before anything is acknowledged.
        require(notice.command.isOwnedBy(tenant, scope)) { "Notice belongs to another operator" }
        store.acknowledgeNotice(notice.command.operationId, notice.command.fingerprint)
    }

    /**
     * Scans without a command are never returned here, whatever the tenant or scope.
     */
    fun pending(
        tenant: TenantAddress,
        scope: ReceivingCommandScope,
        sessionId: String
    ): List<QueuedScan> = pending().filter {
        val command = it.command
        command != null && command.isOwnedBy(tenant, scope) && command.sessionId == sessionId
    }

    /**
     * Takes the same lock as the guarded reads in the send and status methods, so those reads
     * never see a half-applied enqueue.
     */
    @Synchronized
    fun enqueue(scan: QueuedScan) {
        // Plain scans can be queued with any store; command scans need command support.
        check(scan.command == null || store.supportsCommands) { "Command storage is unavailable" }
        store.update { current ->
            val collision = current.singleOrNull { it.queueId == scan.queueId }
            // Re-enqueueing an identical scan leaves the list unchanged, while the same queueId
            // with a different body throws.
            if (collision != null) {
                check(collision == scan) { "Saved scan identity already has another body" }
                current
            } else {
                // Capacity is checked only when a new entry is added, so an idempotent repeat
                // never fails for lack of room.
                ScanQueueCapacity.requireRoom(current.size)
                current + scan
            }
        }
        // Reads the store back so that a save which did not persist surfaces as an exception.
        check(store.load().singleOrNull { it.queueId == scan.queueId } == scan) {
            "Scan storage readback failed"
        }
    }

    fun sendNext(
        tenant: TenantAddress,
        token: String,
        scope: ReceivingCommandScope,
        sessionId: String,
        sender: ReceivingCommandSender,
        expectedCommand: ReceivingCommand? = null,
        beforeResolve: (ReceivingQueueAttempt) -> Unit = {}
    ): ReceivingQueueAttempt? {
        check(store.supportsCommands) { "Command storage is unavailable" }
        // Only the read is locked; the network call below runs without the lock.
        val current = synchronized(this) { pending(tenant, scope, sessionId).firstOrNull() } ?: return null
        val command = current.command!!
        // If the head of the queue is not the command the caller expects, nothing is sent.
        if (expectedCommand != null && command != expectedCommand) return null
        val reply = sender.send(tenant, token, command)
        check(reply.operationId == command.operationId && reply.fingerprint == command.fingerprint) {
            "Receipt belongs to another saved command"
        }
        // The callback sees resolved = false before the store changes, whatever the reply.
        beforeResolve(ReceivingQueueAttempt(current, reply, false))
        // Because of short-circuiting, resolve is called only for a terminal reply, and a
        // non-terminal reply leaves the entry queued.
        return ReceivingQueueAttempt(current, reply, reply.terminal && store.resolve(current, reply))
    }

    fun checkStatus(
        tenant: TenantAddress,
        token: String,
        scope: ReceivingCommandScope,
        command: ReceivingCommand,
        reader: ReceivingCommandStatusReader,
        beforeResolve: (ReceivingCommandStatus) -> Unit
    ): ReceivingQueueAttempt? {
        check(store.supportsCommands && command.isOwnedBy(tenant, scope)) { "Check failed." }
        // Returns null when no entry holds exactly this command, for example after it was already
        // resolved.
        val pending = synchronized(this) { store.load().singleOrNull { it.command == command } } ?: return null
        val status = reader.readStatus(tenant, token, command)
        check(
            status.reply.operationId == command.operationId &&
                status.reply.fingerprint == command.fingerprint
        ) { "Check failed." }
        // The status kind and the reply's terminal flag must agree; either mismatch throws.
        check((status.kind == ReceivingStatusKind.TERMINAL) == status.reply.terminal) {
            "Check failed."
        }
        // A DONE reply must report the commanded quantity, so a command for 5 answered with
        // acceptedQty 4 throws.
        check(status.reply.state != ReceivingCommandState.DONE ||
            status.reply.step.acceptedQty == command.qty) { "Check failed." }
        beforeResolve(status)
        return ReceivingQueueAttempt(pending, status.reply,
            status.reply.terminal && store.resolve(pending, status.reply))
    }

    fun completeReceipt(
        tenant: TenantAddress,
        token: String,
        scope: ReceivingCommandScope,
        command: ReceivingCommand,
        capability: ReceivingReceiptCompletionCapability,
        completer: ReceivingReceiptCompleter,
        beforeResolve: (ReceivingReceiptCompletionResult) -> Unit
    ): ReceivingQueueAttempt? {
        // The capability must also match the command before any remote call.
        check(
            store.supportsCommands && command.isOwnedBy(tenant, scope) &&
                capability.matches(command)
        ) { "Check failed." }
        val pending = synchronized(this) { store.load().singleOrNull { it.command == command } }
            ?: return null
        val result = completer.completeReceipt(tenant, token, command, capability)
        check(
            result.reply.operationId == command.operationId &&
                result.reply.fingerprint == command.fingerprint
        ) { "Check failed." }
        check((result.kind == ReceivingReceiptCompletionKind.TERMINAL) ==
            result.reply.terminal) { "Check failed." }
        check(result.reply.state != ReceivingCommandState.DONE ||
            result.reply.step.acceptedQty == command.qty) { "Check failed." }
        beforeResolve(result)
        return ReceivingQueueAttempt(pending, result.reply,
            result.reply.terminal && store.resolve(pending, result.reply))
    }

    /** Возвращает результат попытки и запись (или null, если нечего слать). */
    fun sendNext(
        tenant: TenantAddress,
        token: String,
        sender: ScanSender
    ): Pair<QueuedScan, ReceivingStep>? {
        // Takes the head of the whole queue, including command scans.
        val next = synchronized(this) { pending().firstOrNull() } ?: return null
        // Outside demonstration mode, or for a command scan, nothing is sent and flush stops at
        // once.
        if (!legacyDemonstration || next.command != null) {
            // Запись остаётся в очереди; результат помечается как ожидающий сверки.
            return next to ReceivingStep(
                ok = false,
                message = "Скан прежней версии сохранён. Требуется сверка исходного результата",
                outcomePending = true
            )
        }
        val step = sender.scanProduct(tenant, token, next.sessionId, next.barcode, next.qty)
        // Any reply except a network error removes the entry, including rejections.
        if (!step.networkError) {
            store.update { current -> current.filter { it.queueId != next.queueId } }
        }
        // networkError: запись остаётся в очереди — ничего не теряем.
        return next to step
    }

    /** Очистка только режима сквозной демонстрации. Не применяется к складской операции. */
    fun clear() {
        // Outside demonstration mode the queue is never wiped.
        check(legacyDemonstration) { "Unresolved warehouse scans cannot be discarded" }
        store.save(emptyList())
    }

    /**
     * Повторная отправка накопленой очереди.
     * Идём строго по порядку записи и останавливаемся на первом сетевом сбое
     * или неподтверждённом результате, чтобы не перепрыгнуть более новыми сканами более старые.
     */
    fun flush(tenant: TenantAddress, token: String, sender: ScanSender): FlushReport {
        val messages = mutableListOf<String>()
        var sent = 0
        while (true) {
            val (scan, step) = sendNext(tenant, token, sender) ?: break
            // In demonstration mode, with [A, B], A succeeds and is removed, then B fails on the
            // network: the loop stops with sent = 1 and one scan still pending.
            if (step.networkError || step.outcomePending) break
            sent++
            when {
                // Duplicates and rejections still count as sent, because they have left the queue.
                step.duplicate -> messages += "${scan.barcode}: повторный скан проигнорирован"
                !step.ok -> messages += "${scan.barcode}: ${step.message}"
            }
        }
        return FlushReport(sent, pendingCount(), messages)
    }
}
