/*
 * Captures one barcode per owner into a durable store, then replays it through caller-supplied
 * calls until it completes or fails. capture derives the phase, kind and expected version from the
 * current board state and saves the scan. resume dispatches on the phase and re-reads the store
 * after every call. It advances the stored copy with compare-and-swap replace, moving open→scan or
 * validate→confirm→scan. The store is the only shared state: a concurrent replay that changes or
 * removes the scan ends this loop or redirects it.
 */
package ru.elmelix.tds.core

/** Single-flight replay of the one captured barcode stored for an owner. */
class PackingScanCycle(
    private val store: PackingScanStore,
    private val uuid: () -> String,
) {
    /**
     * A stored record whose owner differs from the requested one counts as nothing pending.
     */
    fun pending(owner: String): PackingCapturedScan? = store.load(owner)?.takeIf { it.owner == owner }

    fun capture(
        owner: String,
        current: PackingView,
        value: String,
        jobId: String = "",
    ): PackingCapturedScan {
        // A blank owner, session id or value throws before anything is stored, even in the CLOSED
        // state where the session id is replaced.
        require(owner.isNotBlank() && current.sessionId.isNotBlank() && value.isNotBlank())
        // An existing pending scan wins: the new barcode is discarded and the stored scan
        // returned, so at most one scan waits per owner.
        pending(owner)?.let { return it }
        val order = current.order
        val scan = when (current.state) {
            // With no open session a fresh session id is minted, and phase "open" makes resume
            // create that session first, expecting version 0.
            PackingBoard.State.CLOSED -> PackingCapturedScan(
                owner = owner,
                sessionId = uuid(),
                kind = "product",
                value = value,
                phase = "open",
                operationId = uuid(),
                expectedVersion = 0,
            )
            PackingBoard.State.AWAIT_PRODUCT -> PackingCapturedScan(
                owner, current.sessionId, "product", value, "scan", uuid(), current.version,
            )
            PackingBoard.State.AWAIT_MARKING -> PackingCapturedScan(
                owner, current.sessionId, "marking", value, "scan",
                uuid(), current.version, orderId = current.order?.id,
            )
            // CLOSING is handled like waiting for the order QR; the intent id may be blank here,
            // which makes version-conflict reconciliation reject the scan.
            PackingBoard.State.AWAIT_ORDER_QR, PackingBoard.State.CLOSING -> PackingCapturedScan(
                owner, current.sessionId, "order", value, "scan", uuid(), current.version,
                orderId = current.order?.id,
                intentId = current.print.activeIntentId,
            )
            PackingBoard.State.AWAIT_PRINT_RESULT -> {
                // Validating a print result needs an order, an active intent and a printer job id;
                // a separate confirmOperationId is minted alongside the validation operation id.
                require(order != null && current.print.activeIntentId.isNotBlank() && jobId.isNotBlank())
                PackingCapturedScan(
                    owner = owner,
                    sessionId = current.sessionId,
                    kind = "order",
                    value = value,
                    phase = "validate",
                    operationId = uuid(),
                    expectedVersion = current.version,
                    orderId = order.id,
                    intentId = current.print.activeIntentId,
                    printerJobId = jobId,
                    confirmOperationId = uuid(),
                )
            }
            else -> error("Сейчас сканировать нельзя")
        }
        // Unlisted states throw above, so only an accepted scan is ever persisted.
        store.save(scan)
        return scan
    }

    fun resume(
        owner: String,
        validate: (PackingCapturedScan) -> PackingResult,
        create: (String) -> PackingResult,
        confirm: (PackingCapturedScan) -> PackingResult,
        scan: (PackingCapturedScan) -> PackingResult,
        read: ((PackingCapturedScan) -> PackingResult)? = null,
    ): PackingScanProgress {
        // Throws IllegalStateException when nothing is stored for the owner.
        var pendingScan = checkNotNull(pending(owner)) { "Нет сохранённого скана" }
        var reconciledAfterStaleVersion = false
        // Each call, advance or reconciliation uses one of five iterations, so open→scan takes two
        // calls. If no iteration returns, the scan stays pending with reconcile_pending.
        repeat(5) {
            val attempt = when (pendingScan.phase) {
                "open" -> create(pendingScan.sessionId)
                "scan" -> scan(pendingScan)
                "validate" -> validate(pendingScan)
                "confirm" -> confirm(pendingScan)
                else -> error("Неизвестный шаг сохранённого скана")
            }
            // Re-reading after the call detects concurrent replays; null means another replayer
            // finished and removed the scan.
            val stored = pending(owner)
            if (stored == null) {
                return PackingScanProgress(
                    attempt.copy(
                        ok = false,
                        message = "Скан уже обработан — читаем состояние смены",
                        code = "scan_completed_elsewhere",
                    ),
                    pending = false,
                    sessionId = pendingScan.sessionId,
                )
            }
            if (stored != pendingScan) {
                // A different operation id means another scan replaced this one, so this result is
                // reported as failed and the newcomer stays pending.
                if (stored.operationId != pendingScan.operationId) {
                    return PackingScanProgress(attempt.copy(ok = false), pending = true, sessionId = pendingScan.sessionId)
                }
                // The same operation was advanced elsewhere, so the next iteration continues from
                // that stored copy without judging this result.
                pendingScan = stored
                return@repeat
            }
            if (!attempt.ok && attempt.httpStatus == 409 && attempt.code == "version_conflict") {
                // A stale version is re-read once; the scan is retried only if the server view still matches it.
                val reconciliation = read
                    ?.takeIf { !reconciledAfterStaleVersion }
                    ?.invoke(pendingScan)
                    ?.takeIf { result ->
                        val view = result.view
                        // The view must belong to the same session and be strictly newer: expected
                        // version 7 passes with server version 9 but not with 7.
                        result.ok && view != null &&
                            view.sessionId == pendingScan.sessionId &&
                            view.version > pendingScan.expectedVersion &&
                            when {
                                // For confirm, the server must still await the same print result
                                // for the same order and intent, and the scanned value must be
                                // among the expected order codes.
                                pendingScan.phase == "confirm" ->
                                    view.state == PackingBoard.State.AWAIT_PRINT_RESULT &&
                                        view.order?.id == pendingScan.orderId &&
                                        view.print.activeIntentId == pendingScan.intentId &&
                                        pendingScan.value in view.expectedOrderScanCodes
                                pendingScan.phase == "scan" && pendingScan.kind == "product" ->
                                    view.state == PackingBoard.State.AWAIT_PRODUCT && view.order == null
                                pendingScan.phase == "scan" && pendingScan.kind == "marking" ->
                                    view.state == PackingBoard.State.AWAIT_MARKING &&
                                        view.order?.id == pendingScan.orderId
                                pendingScan.phase == "scan" && pendingScan.kind == "order" ->
                                    view.state == PackingBoard.State.AWAIT_ORDER_QR &&
                                        view.order?.id == pendingScan.orderId &&
                                        pendingScan.intentId.isNotBlank() &&
                                        view.print.activeIntentId == pendingScan.intentId
                                else -> false
                            }
                    }
                // A match stores the scan under the server's newer version and retries; the flag
                // limits this to one reconciliation per resume.
                if (reconciliation?.view != null) {
                    reconciledAfterStaleVersion = true
                    val reconciled = pendingScan.copy(expectedVersion = requireNotNull(reconciliation.view).version)
                    if (!store.replace(pendingScan, reconciled)) {
                        // On a lost replace, continue with the stored copy if it has the same
                        // operation id; otherwise the next iteration finds the mismatch and
                        // returns.
                        pending(owner)?.takeIf { it.operationId == pendingScan.operationId }?.let { pendingScan = it }
                        return@repeat
                    }
                    pendingScan = reconciled
                    return@repeat
                }
                // No read function, a second conflict or a mismatching view keeps the scan pending
                // and reports the conflict.
                return PackingScanProgress(
                    attempt.copy(ok = false, message = "Смена изменилась. Сохранённый скан не перенаправлен"),
                    pending = true,
                    sessionId = pendingScan.sessionId,
                )
            }
            // Success counts only for the captured session and, when the scan carries an order id,
            // the same order; otherwise it falls through with ok forced false and the scan kept.
            if (attempt.ok && attempt.view?.sessionId == pendingScan.sessionId) {
                val viewOrderId = attempt.view.order?.id
                if (pendingScan.orderId == null || viewOrderId == pendingScan.orderId) {
                    // "scan" is the final step; removal is conditional, and pending reports
                    // whether any scan is still stored afterwards.
                    if (pendingScan.phase == "scan") {
                        store.remove(pendingScan)
                        return PackingScanProgress(attempt, pending = pending(owner) != null, sessionId = pendingScan.sessionId)
                    }
                    // Intermediate phases advance only when the view shows the state the next step
                    // needs; validate also requires code order_code_matches.
                    val advanced = when (pendingScan.phase) {
                        "open" -> attempt.view.state == PackingBoard.State.AWAIT_PRODUCT
                        "validate" -> attempt.code == "order_code_matches" &&
                            attempt.view.state == PackingBoard.State.AWAIT_PRINT_RESULT &&
                            attempt.view.print.activeIntentId == pendingScan.intentId
                        else -> attempt.view.state == PackingBoard.State.AWAIT_ORDER_QR &&
                            attempt.view.print.activeIntentId == pendingScan.intentId
                    }
                    if (advanced) {
                        val next = pendingScan.copy(
                            phase = if (pendingScan.phase == "validate") "confirm" else "scan",
                            expectedVersion = attempt.view.version,
                        )
                        // On a lost race the loop stops if the scan was removed or replaced by
                        // another operation, or else continues from the concurrently stored copy.
                        if (!store.replace(pendingScan, next)) {
                            val latest = pending(owner) ?: return PackingScanProgress(
                                attempt.copy(
                                    ok = false,
                                    message = "Скан уже обработан — читаем состояние смены",
                                    code = "scan_completed_elsewhere",
                                ),
                                pending = false,
                                sessionId = pendingScan.sessionId,
                            )
                            if (latest.operationId != pendingScan.operationId) {
                                return PackingScanProgress(attempt.copy(ok = false), pending = true, sessionId = pendingScan.sessionId)
                            }
                            pendingScan = latest
                            return@repeat
                        }
                        pendingScan = next
                        return@repeat
                    }
                    // A successful call that reached an unexpected state keeps the scan and is
                    // reported as failure.
                    return PackingScanProgress(
                        attempt.copy(ok = false, message = "Состояние изменилось — сохранённый скан не перенаправлен"),
                        pending = true,
                        sessionId = pendingScan.sessionId,
                    )
                }
            }
            // Non-retryable client errors drop the stored scan; everything else keeps it pending.
            val terminal = !attempt.ok && attempt.code.isNotBlank() &&
                attempt.httpStatus in 400..499 &&
                attempt.httpStatus !in setOf(401, 403, 408, 429) &&
                attempt.code !in setOf("operation_in_progress", "transition_race", "operation_payload_mismatch")
            // For example, a 422 with a non-blank code outside the listed set removes the scan. A
            // 429, a 5xx, a transition_race, or any 4xx with a blank code keeps it.
            if (terminal) store.remove(pendingScan)
            return PackingScanProgress(attempt.copy(ok = false), pending = !terminal, sessionId = pendingScan.sessionId)
        }
        // Reached only when all five iterations continued the loop.
        return PackingScanProgress(
            PackingResult(
                ok = false,
                message = "Скан сохранён: смена меняется параллельно",
                code = "reconcile_pending",
            ),
            pending = true,
            sessionId = pendingScan.sessionId,
        )
    }
}
