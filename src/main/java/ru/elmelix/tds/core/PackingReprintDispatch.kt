/*
 * Runs a reprint of an owner's last label through one persisted request, so retries reuse its
 * operation id. prepare validates and stores the request. attempt reloads it, rechecks access
 * through verifyLabel, then submits or polls and saves what it learns, so prepare must run first
 * for that owner.
 */
package ru.elmelix.tds.core

import org.json.JSONException

class PackingReprintDispatch(private val client: PackingPrinterClient, private val store: PackingReprintStore, private val sessions: PackingClient) {
    /**
     * True only when the session call succeeds, the session and order match the label, the session
     * is closed or awaiting an order QR, and the label's intent succeeded; any exception counts as
     * false.
     */
    fun verifyLabel(t: TenantAddress, token: String, owner: String, label: PackingLastLabel): Boolean {
        if (label.owner != owner) return false
        val result = runCatching { sessions.session(t, token, label.sessionId) }.getOrNull() ?: return false
        val view = result.view ?: return false
        return result.ok && view.sessionId == label.sessionId && view.order?.id == label.orderId && view.state in setOf(PackingBoard.State.CLOSED, PackingBoard.State.AWAIT_ORDER_QR) &&
            view.print.intents.any { it.intentId == label.intentId && it.status == "succeeded" }
    }

    @Throws(JSONException::class)
    fun prepare(owner: String, label: PackingLastLabel, operationId: String, reason: String): PackingReprint {
        require(owner.isNotBlank() && label.owner == owner && label.orderId > 0)
        require(label.sessionId.isNotBlank() && label.intentId.isNotBlank() && label.printerId.isNotBlank())
        require(operationId.isNotBlank() && operationId.length <= 120 && reason.length in 5..240 && reason.isNotBlank())
        // Each owner has one stored request: a new operation id is allowed only once the previous
        // request is no longer pending.
        store.load(owner)?.let {
            require(it.label.owner == owner)
            if (it.operationId != operationId) {
                require(!it.pending) { "Исход предыдущей печати неизвестен — сначала проверьте её задание" }
            } else {
                // The same operation id replays the stored request, but only for an identical
                // label and reason.
                require(it.label == label && it.reason == reason) { "Ключ повторной печати уже связан с другой этикеткой" }
                return it
            }
        }
        return PackingReprint(label, operationId, reason).also(store::save)
    }

    @Throws(JSONException::class)
    fun attempt(t: TenantAddress, token: String, owner: String): PackingReprint {
        val saved = store.load(owner) ?: error("Нет сохранённого запроса повторной печати")
        require(saved.label.owner == owner)
        // Without confirmed access nothing is sent; only the message changes, and it is persisted.
        if (!verifyLabel(t, token, owner, saved.label)) return saved.copy(message = "Нет подтверждения доступа к прежнему заказу. Повторная печать не отправлена").also(store::save)
        // Submits the reprint only while no job id is known, otherwise polls that job; a thrown
        // call becomes a no-connection reply.
        val reply = runCatching {
            if (saved.jobId.isBlank()) client.reprint(t, token, saved.label.printerId, saved.label.sessionId, saved.label.intentId, saved.operationId, saved.reason) else client.job(t, token, saved.jobId)
        }.getOrNull() ?: PackingPrintReply(message = "Нет связи; сохранён тот же запрос повторной печати")
        // A returned job is accepted only for the label's printer and, once a job id is saved, the
        // same id; not_admitted is recorded only before any job exists.
        val updated = reply.job?.takeIf { it.printerId == saved.label.printerId && (saved.jobId.isBlank() || it.jobId == saved.jobId) }?.let { saved.copy(jobId = it.jobId, state = it.state, message = "") }
            ?: if (reply.notAdmitted && saved.jobId.isBlank()) saved.copy(state = "not_admitted", message = reply.message) else saved.copy(message = reply.message.ifBlank { "Ответ не относится к повторной печати" })
        store.save(updated)
        return updated
    }
}
