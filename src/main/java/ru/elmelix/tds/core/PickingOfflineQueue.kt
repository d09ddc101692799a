package ru.elmelix.tds.core

/**
 * Очередь неотправленных скан-событий сборки поверх [PickScanStore].
 *
 * Порядок FIFO (сборка строка за строкой), проверка вместимости, отправка по одному
 * событию или пачкой количества, идемпотентная отправка по `operation_id`, удаление
 * принятого события и пауза строки на постоянной 4xx (кроме 429) для ручного разбора.
 */
class PickingOfflineQueue(private val store: PickScanStore) {
    fun pending(): List<QueuedPickScan> = store.load()

    fun pendingCount(): Int = pending().size

    fun indicator(): QueueIndicator = QueueIndicator(pendingCount())

    /** Ставит сборочное событие в очередь (порядок — FIFO). */
    @Synchronized
    fun enqueue(scan: QueuedPickScan, requireDisjoint: Boolean = false) {
        store.update { pending ->
            ScanQueueCapacity.requireRoom(pending.size)
            require(pending.none { it.operationId == scan.operationId }) { "Scan operation already queued" }
            if (requireDisjoint) {
                require(
                    pending.none { queued -> PickQueueAdmission.overlaps(queued, scan) }
                ) { "Эта строка уже ожидает подтверждения · для сверки вернитесь в список сборки" }
            }
            pending + store.capture(scan)
        }
    }

    /**
     * Ставит пачку событий в пустую очередь. Пачка не может быть пустой, а её
     * операции не должны повторяться.
     */
    @Synchronized
    fun enqueueBatch(scans: List<QueuedPickScan>) {
        require(scans.isNotEmpty())
        require(scans.map { it.operationId }.distinct().size == scans.size)
        store.update { pending ->
            check(pending.isEmpty()) { "Finish the existing scans before entering a batch" }
            // The queue is empty, so this checks room for slots 0 through n-1, one per event in
            // the batch.
            repeat(scans.size) { index ->
                ScanQueueCapacity.requireRoom(pending.size + index)
            }
            require(scans.all { scan -> pending.none { it.operationId == scan.operationId } })
            pending + scans.map { scan -> store.capture(scan) }
        }
    }

    /**
     * Отправляет голову очереди (порядок сборки — строго по одному).
     *
     * [operationId], если задан, ограничивает отправку строкой с этой операцией.
     */
    fun sendNext(
        tenant: TenantAddress,
        token: String,
        sessionInstanceId: String,
        sender: PickScanSender,
        operationId: String? = null,
        admit: () -> Boolean = { true }
    ): Pair<QueuedPickScan, PickScanOutcome>? = synchronized(SEND_LOCK) {
        // Only rows without a quantity batch label are picked here, since batch rows go through
        // sendQuantityBatch. The queue monitor is held just for the selection, so enqueue is not
        // blocked for the whole network send.
        val scan = synchronized(this@PickingOfflineQueue) { pending().firstOrNull { candidate ->
            candidate.quantityBatchId.isBlank() &&
                (operationId == null || candidate.operationId == operationId) &&
                store.permitsSend(candidate)
        } } ?: return@synchronized null
        // admit and permitsSend are checked again because the queue monitor was released after
        // selection and the row may have changed since.
        if (!admit() || !store.permitsSend(scan)) return@synchronized null
        // Строка v0 с владельцем перед отправкой помечается в хранилище; если её там
        // уже нет, отправка не выполняется.
        val reservedScan = if (scan.receiptVersion == 0 && scan.ownerKey.isNotBlank()) {
            scan.copy(
                firstAttemptStarted = true
            )
        } else scan
        // A different reference means a v0 row with an owner got a marked copy, and that copy must
        // be written to the store before sending.
        if (reservedScan !== scan) {
            var persisted = false
            store.update { pending ->
                pending.map { candidate ->
                    if (candidate == scan) { persisted = true; reservedScan } else candidate
                }
            }
            // If no row equal to the selected one remained, nothing was replaced and nothing is
            // sent.
            if (!persisted) return@synchronized null
        }
        // The store write may have taken time, so admission is checked once more right before the
        // network call.
        if (!admit()) return@synchronized null
        // The sender re-evaluates this guard, so the send can still be skipped if admission or
        // ownership changes during it.
        val outcome = sender.sendQueuedPickScanGuarded(
            tenant,
            token,
            reservedScan,
            sessionInstanceId
        ) { admit() && store.sameOwner(reservedScan) }
        // Постоянная 4xx (кроме 429) ставит строку на паузу; при 401 запоминается хэш токена.
        if (
            outcome.retainPending && !outcome.networkError &&
            outcome.httpStatus in 400..499 && outcome.httpStatus != 429
        ) {
            // A 401 pause records the hash of the current token, so resumePausedOnce refuses to
            // resume with the same token.
            val paused = reservedScan.copy(
                pauseStatus = outcome.httpStatus,
                pauseCode = outcome.code,
                pauseTokenHash = if (outcome.httpStatus == 401) {
                    PickReceiptProtocol.barcodeHash(token)
                } else ""
            )
            store.update { pending ->
                pending.map { candidate -> if (candidate == reservedScan) paused else candidate }
            }
        }
        // Removal matches by equality with the sent copy, so only the row that was sent is
        // removed.
        if (!outcome.retainPending) {
            // Точное удаление только отправленной строки.
            store.update { it.filterNot { candidate -> candidate == reservedScan } }
        }
        reservedScan to outcome
    }

    /**
     * Отправляет пачку количества целиком, если все её строки всё ещё допущены.
     */
    fun sendQuantityBatch(
        tenant: TenantAddress,
        token: String,
        operations: List<String>,
        client: PickingClient,
        admit: () -> Boolean
    ): PickQuantityBatchResult? = synchronized(SEND_LOCK) {
        // A batch holds 1 to 32 operations; any other size is rejected before the store is read.
        if (operations.size !in 1..PickQuantityBatch.MAX_COMMANDS || !admit()) return@synchronized null
        val pending = store.load()
        val seed = pending.firstOrNull { it.operationId == operations.first() }
            ?: return@synchronized null
        if (seed.quantityBatchId.isBlank()) return@synchronized null
        // Пачка берётся из строк с той же batch-меткой и должна совпасть с [operations]
        // по составу и порядку.
        val batch = pending
            .filter { it.quantityBatchId == seed.quantityBatchId }
            .take(operations.size)
        // The labelled rows, cut to the requested count, must list exactly the given operation ids
        // in the same order. For example, [a, b] does not match [b, a].
        if (batch.map { it.operationId } != operations) return@synchronized null
        if (!PickQuantityBatch.valid(batch) || !stillAdmitted(admit, batch)) return@synchronized null
        // Пачка не отправляется, если хотя бы одна её строка не допущена к отправке.
        if (batch.any { !store.permitsSend(it) }) return@synchronized null
        val result = client.sendQueuedQuantityBatch(tenant, token, batch) {
            stillAdmitted(admit, batch)
        }
        // Admission lost during the call discards the result without touching the store.
        if (!stillAdmitted(admit, batch)) return@synchronized null
        // Хранилище обновляется, только если есть подтверждённые строки или ответ
        // требует ручного разбора.
        if (result.confirmed.isNotEmpty() || result.unconfirmed?.second?.holdForReview == true) {
            var committed = false
            store.update { current ->
                if (!stillAdmitted(admit, batch) || !batch.all { it in current }) return@update current
                val accepted = result.confirmed.map { it.first }.toSet()
                val paused = result.unconfirmed?.takeIf { (_, outcome) ->
                    outcome.retainPending && !outcome.networkError &&
                        outcome.httpStatus in 400..499 && outcome.httpStatus != 429
                }
                committed = true
                current.filter { it !in accepted }.map { candidate ->
                    if (candidate == paused?.first) candidate.copy(
                        pauseStatus = paused.second.httpStatus,
                        pauseCode = paused.second.code,
                        pauseTokenHash = if (paused.second.httpStatus == 401) {
                            PickReceiptProtocol.barcodeHash(token)
                        } else ""
                    ) else candidate
                }
            }
            // A result is returned only if the store write actually happened.
            if (committed) return@synchronized result
            return@synchronized null
        }
        result
    }

    private fun stillAdmitted(admit: () -> Boolean, batch: List<QueuedPickScan>): Boolean =
        admit() && batch.all { store.sameOwner(it) }

    /**
     * Снимает паузу строки, остановленной на 4xx (кроме 429); после 401 — только при
     * токене, отличном от того, на котором случилась пауза. Строка не отправляется,
     * меняются только поля паузы.
     */
    fun resumePausedOnce(
        scan: QueuedPickScan,
        token: String,
        admit: () -> Boolean = { true },
    ): Boolean {
        // Only v1 rows with a ready identity and a 4xx pause other than 429 can resume. A 401
        // pause also needs a recorded hash and a different token.
        if (
            scan.receiptVersion != 1 || !PickReceiptProtocol.identityReady(scan) ||
            scan.pauseStatus !in 400..499 || scan.pauseStatus == 429 ||
            (
                scan.pauseStatus == 401 && (
                    scan.pauseTokenHash.isBlank() ||
                        scan.pauseTokenHash == PickReceiptProtocol.barcodeHash(token)
                    )
                )
        ) return false
        var resumed = false
        store.update { pending ->
            if (!admit() || !store.sameOwner(scan)) return@update pending
            pending.map { candidate ->
                if (candidate == scan) {
                    resumed = true
                    candidate.copy(
                        pauseStatus = 0,
                        pauseCode = "",
                        pauseTokenHash = "",
                    )
                } else candidate
            }
        }
        return resumed
    }

    /** Удаляет только эту строку, если её владелец совпадает с [owner]. */
    fun retireProven(
        scan: QueuedPickScan,
        owner: String,
        admit: () -> Boolean = { true },
    ): Boolean {
        // A blank owner never matches, so a row without an owner cannot be removed here.
        if (owner.isBlank() || scan.ownerKey != owner) return false
        var retired = false
        store.update { pending ->
            if (!admit()) return@update pending
            val index = pending.indexOf(scan)
            if (index < 0 || pending[index].ownerKey != owner) return@update pending
            retired = true
            pending.toMutableList().apply { removeAt(index) }
        }
        return retired
    }

    /** Удаляет только эту строку v0 без владельца; [owner] при этом не должен быть пустым. */
    fun retireProvenOwnerlessLegacy(
        scan: QueuedPickScan,
        owner: String,
        admit: () -> Boolean = { true },
    ): Boolean {
        // This path covers only v0 rows without an owner, and still requires a non-blank owner
        // from the caller.
        if (owner.isBlank() || scan.ownerKey.isNotBlank() || scan.receiptVersion != 0) return false
        var retired = false
        store.update { pending ->
            if (!admit()) return@update pending
            val index = pending.indexOf(scan)
            // The row is removed only if it is still found and still has no owner.
            if (index < 0 || pending[index].ownerKey.isNotBlank()) return@update pending
            retired = true
            pending.toMutableList().apply { removeAt(index) }
        }
        return retired
    }

    /** Очищает очередь. */
    fun clear() = store.save(emptyList())

    /**
     * Отправляет всё подряд, пока голова уходит из очереди. Событие, оставленное в
     * очереди, останавливает отправку. Ошибки обработчика [onReceipt] подавляются.
     */
    fun flush(
        tenant: TenantAddress,
        token: String,
        sessionInstanceId: String,
        sender: PickScanSender,
        onReceipt: (QueuedPickScan, PickScanOutcome) -> Unit = { _, _ -> }
    ): PickFlushReport {
        var delivered = 0
        val errors = mutableListOf<String>()
        var idempotent = 0
        while (true) {
            val (scan, outcome) = sendNext(tenant, token, sessionInstanceId, sender) ?: break
            // A retained row ends the loop before onReceipt runs or the row is counted, so the
            // report never counts a row that is still queued.
            if (outcome.retainPending) break
            runCatching { onReceipt(scan, outcome) }
            delivered++
            when {
                outcome.idempotent -> idempotent++
                !outcome.ok -> errors += describe(scan, outcome)
            }
        }
        // The remaining count is read after the loop and includes paused rows and rows that were
        // never eligible.
        return PickFlushReport(delivered, pendingCount(), errors, idempotent)
    }

    private fun describe(scan: QueuedPickScan, outcome: PickScanOutcome): String {
        val ref = "«${scan.barcode}» на заказ #${scan.orderId}"
        return "$ref: ${outcome.message.ifBlank { "скан не принят" }}"
    }

    /**
     * The lock lives in the companion object, so all queue instances share it and only one send
     * runs at a time.
     */
    private companion object { val SEND_LOCK = Any() }
}
