/*
 * Keeps an abort request for a packing order in a store before anything is sent, then reconciles
 * it with the server. prepare checks the view and saves a new request or returns the matching
 * saved one. run reads the session, confirms the saved binding, marks the request attempted and
 * sends abort. The store is cleared only when the server shows a terminal ABORTED state at a newer
 * version. The context is checked before and after each network call, and any change stops the
 * step while keeping the request.
 */
package ru.elmelix.tds.core

import java.util.concurrent.locks.ReentrantLock

class PackingPostpone(
    private val client: PackingClient,
    private val store: PackingPostponeStore,
) {
    fun prepare(
        tenant: TenantAddress,
        view: PackingView,
        operationId: String,
        reason: String,
    ): PackingPostponeRequest {
        // Only non-terminal views that carry an order id are accepted; anything else fails with
        // IllegalArgumentException.
        require(!view.terminal && view.order?.id != null)
        val stages = setOf(
            PackingBoard.State.AWAIT_PRODUCT,
            PackingBoard.State.AWAIT_MARKING,
            PackingBoard.State.AWAIT_PRINT,
            PackingBoard.State.AWAIT_PRINT_RESULT,
            PackingBoard.State.AWAIT_ORDER_QR,
        )
        require(view.state in stages)
        val ownerKey = store.currentOwnerKey()
        require(ownerKey.isNotBlank())
        // A saved request is returned unchanged when owner, tenant, station, session and order all
        // match, so operationId and reason from a repeated call are ignored; a mismatch throws
        // rather than overwriting it.
        store.read()?.let { saved ->
            require(saved.ownerKey == ownerKey && saved.tenantBaseUrl == tenant.baseUrl &&
                saved.stationId == view.stationId && saved.sessionId == view.sessionId &&
                view.order?.id?.let { saved.orderId == it } == true
            )
            return saved
        }
        // The new request is stored with replace(null, request), and check throws if that fails,
        // so nothing is sent without a stored record.
        return PackingPostponeRequest(
            ownerKey, tenant.baseUrl, view.stationId, view.sessionId,
            requireNotNull(view.order?.id), view.stateRaw, operationId,
            view.version, reason.trim(),
        ).also { request ->
            check(store.replace(null, request)) { "Не удалось сохранить откладывание; запрос не отправлен" }
        }
    }

    fun run(
        tenant: TenantAddress,
        token: String,
        submit: Boolean,
        admit: (PackingPostponeRequest) -> Boolean = { true },
    ): PackingPostponeOutcome {
        val saved = requireNotNull(store.read())
        // tryLock does not wait, so a concurrent run gets a non-ok outcome at once; LOCK lives in
        // the companion object and is shared by all instances.
        if (!LOCK.tryLock()) return pending(saved, "Сверка откладывания уже выполняется")
        try {
            return runLocked(tenant, token, submit, saved, admit)
        } finally {
            LOCK.unlock()
        }
    }

    private fun runLocked(
        tenant: TenantAddress,
        token: String,
        submit: Boolean,
        saved: PackingPostponeRequest,
        admit: (PackingPostponeRequest) -> Boolean,
    ): PackingPostponeOutcome {
        var command = saved

        // The request still belongs to this tenant and owner, is unchanged in the store and is admitted by the caller.
        fun current(): Boolean =
            tenant.baseUrl == command.tenantBaseUrl &&
                store.currentOwnerKey() == command.ownerKey && store.read() == command && admit(command)

        if (!current()) return pending(command, "Контекст изменился; запрос сохранён", true)
        val read = safe { client.session(tenant, token, command.sessionId) }
        if (!current()) return pending(command, "Контекст изменился; запрос сохранён", true)
        val view = read.view
        if (!read.ok) return held(command, read)
        // bound also requires view.version >= expectedVersion, so a server view older than the
        // saved version does not confirm the request.
        if (!bound(view, command)) return pending(command, "Сервер не подтвердил сохранённую смену/заказ", true)
        // bound already proved view non-null here.
        if (aborted(view!!, command)) return settle(command, read)
        if (view.terminal || view.stateRaw != command.stateRaw ||
            view.state == PackingBoard.State.CLOSING || view.state == PackingBoard.State.PREPARING_PRINT
        ) return pending(command, "Шаг заказа изменился; проверьте сохранённое откладывание", review = true)
        // Without submit, only reconciliation runs; the outcome carries the fresh read and no
        // abort is sent.
        if (!submit) {
            return PackingPostponeOutcome(command, read, pending = true)
        }
        // Before the first attempt the expected version follows the server, e.g. saved 7 and
        // server 9 re-saves the request with 9; once attempted is set it stays fixed for retries.
        if (!command.attempted && command.expectedVersion != view.version) {
            val nextVersion = command.copy(expectedVersion = view.version)
            if (!store.replace(command, nextVersion)) return pending(command, "Не удалось сохранить состояние")
            command = nextVersion
        }
        // attempted is stored before abort is sent, so the record shows the request may have
        // reached the server even if the call then fails.
        if (!command.attempted) {
            val pendingAttempt = command.copy(attempted = true)
            if (!store.replace(command, pendingAttempt)) {
                return pending(command, "Запрос не отправлен: сохранение не подтверждено")
            }
            command = pendingAttempt
        }
        if (!current()) return pending(command, "Контекст изменился; запрос сохранён", true)
        val answer = safe {
            client.abort(tenant, token, command.sessionId, PackingBoard.mutationBody(command.operationId, command.expectedVersion), command.reason)
        }
        if (!current()) return pending(command, "Контекст изменился; запрос сохранён", true)
        if (answer.ok && !bound(answer.view, command)) return pending(
            command, "Ответ относится к другой смене/заказу", true,
        )
        if (answer.ok && aborted(answer.view!!, command)) return settle(command, answer)
        // On a 409 version_conflict the session is read again: an aborted session settles, and a
        // same-step session saves its newer version and returns pending so a later run retries
        // with it.
        if (answer.httpStatus == 409 && answer.code == "version_conflict") {
            val fresh = safe { client.session(tenant, token, command.sessionId) }
            if (current() && fresh.ok && bound(fresh.view, command)) {
                if (aborted(fresh.view!!, command)) return settle(command, fresh)
                if (!fresh.view.terminal && fresh.view.stateRaw == command.stateRaw && fresh.view.version > 0) {
                    val nextVersion = command.copy(expectedVersion = fresh.view.version)
                    if (store.replace(command, nextVersion)) {
                        return PackingPostponeOutcome(nextVersion, answer, pending = true)
                    }
                }
            }
        }
        return held(command, answer)
    }

    /**
     * Any exception becomes a non-ok network-error result with status 0, which held reports as
     * pending, not as review.
     */
    private fun safe(call: () -> PackingResult): PackingResult = runCatching(call)
        .getOrElse { _ ->
            PackingResult(
                ok = false, message = "Нет подтверждённого ответа; запрос сохранён",
                networkError = true, httpStatus = 0,
            )
        }

    private fun bound(view: PackingView?, saved: PackingPostponeRequest): Boolean =
        view != null && view.version >= saved.expectedVersion && view.sessionId == saved.sessionId &&
            view.stationId == saved.stationId && view.order?.id?.let { it == saved.orderId } == true

    /**
     * The version must be strictly above expectedVersion, so an ABORTED view at 9 with expected 9
     * is not counted for this request.
     */
    private fun aborted(view: PackingView, saved: PackingPostponeRequest): Boolean =
        view.terminal && view.state == PackingBoard.State.ABORTED && view.version > saved.expectedVersion

    /**
     * If clearing the store fails, the outcome stays not completed even though the server
     * confirmed the abort.
     */
    private fun settle(saved: PackingPostponeRequest, result: PackingResult): PackingPostponeOutcome =
        if (store.replace(saved, null)) PackingPostponeOutcome(saved, result, completed = true, pending = false)
        else pending(saved, "Сервер подтвердил остановку; сохранение сверки не подтверждено")

    /**
     * Network errors and 5xx give pending, and 4xx gives needsReview; an ok answer that did not
     * show the abort is turned into ok = false.
     */
    private fun held(saved: PackingPostponeRequest, result: PackingResult): PackingPostponeOutcome =
        PackingPostponeOutcome(
            saved,
            if (result.ok) result.copy(ok = false, message = "Остановка ещё не подтверждена") else result,
            pending = result.networkError || result.httpStatus >= 500,
            needsReview = result.httpStatus in 400..499,
        )

    private fun pending(
        saved: PackingPostponeRequest,
        message: String,
        review: Boolean = false,
    ): PackingPostponeOutcome = PackingPostponeOutcome(
        saved,
        PackingResult(ok = false, message = message),
        needsReview = review,
    )

    companion object {
        private val LOCK = ReentrantLock()
    }
}
