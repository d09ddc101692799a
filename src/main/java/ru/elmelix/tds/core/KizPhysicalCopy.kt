/*
 * Saves one request to print a physical copy of a marking code, then checks it with the server and
 * submits it, clearing the saved request only once a reply shows a final outcome. prepare must run
 * first, because run fails when nothing is saved. run rechecks the tenant, the login scope and the
 * saved request before each network call and again after it. A single companion lock lets only one
 * run proceed at a time across all instances. The status query always comes before a submit, so a
 * repeat run continues the same operation.
 */
package ru.elmelix.tds.core

import java.security.NoSuchAlgorithmException
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONException

class KizPhysicalCopy(private val client: KizDuplicateClient, private val store: KizPhysicalStore) {
    @Throws(JSONException::class)
    fun prepare(scope: KizPhysicalScope, operationId: String, code: String, printerId: String): KizPhysicalRequest {
        check(store.currentScope() == scope) { "Вход сотрудника изменился" }
        store.read()?.let {
            // An unresolved saved request blocks any different code or printer, and its own
            // operationId is kept whatever is passed in.
            check(it.scope == scope && it.code == code && it.printerId == printerId) { "Сначала проверьте сохранённую марку" }
            return it
        }
        val request = KizPhysicalRequest(scope, operationId, code, printerId)
        // Nothing is returned unless the store reports the save succeeded.
        check(store.replace(null, request)) { "Запрос не сохранён — ничего не отправлено" }
        return request
    }

    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    fun run(tenant: TenantAddress, token: String, submit: Boolean, admit: (KizPhysicalRequest) -> Boolean = { true }): KizPhysicalAttempt {
        // Throws when prepare has saved nothing.
        val saved = requireNotNull(store.read())
        // tryLock does not wait, so a concurrent caller gets a held result at once; unlock in
        // finally is reached only after the lock was taken.
        if (!LOCK.tryLock()) return KizPhysicalAttempt(saved, null, false, "Проверка сохранённой марки уже выполняется")
        try {
            // Rechecked after each remote call because the login or the saved request may change
            // while it is in flight.
            fun current() = tenant.baseUrl == saved.scope.tenantBaseUrl && store.currentScope() == saved.scope && store.read() == saved && admit(saved)
            fun held(message: String, reply: KizPhysicalReply? = null) = KizPhysicalAttempt(saved, reply, false, message, false)
            // Clears the saved request once the reply shows a final outcome for it; null while the outcome is still open.
            fun settle(reply: KizPhysicalReply): KizPhysicalAttempt? {
                if (reply.result.status !in 200..299 || !reply.matches(saved)) return null
                val replyJob = reply.result.job
                val matchingJob = replyJob != null && replyJob.printerId == saved.printerId && replyJob.jobId.isNotBlank()
                val failedJob = matchingJob && replyJob?.state in setOf("failed", "expired", "cancelled")
                // For example, ok with a job on the saved printer and printed true settles as
                // success, while job state "expired" settles with the failure flag set.
                val settled = (reply.result.ok && matchingJob && replyJob?.printed == true) || failedJob || (reply.terminal && reply.noEffect)
                if (!settled) return null
                // The saved request is cleared only if the scope still matches and the store
                // accepts the replace.
                return if (current() && store.replace(saved, null)) KizPhysicalAttempt(saved, reply, true, "", failedJob) else held("Итог получен, но сохранение сверки не подтверждено", reply)
            }
            if (!current()) return held("Вход или кабинет изменился; запрос сохранён")
            val supported = runCatching { client.physicalCopySupported(tenant, token, saved.scope.actorId) }.getOrDefault(false)
            if (!current()) return held("Вход или кабинет изменился; запрос сохранён")
            if (!supported) return held("Сервер не подтвердил физическую печать. Проверьте связь, вход и права ФБС. Запрос сохранён.")
            val prior = runCatching { client.physicalCopyStatus(tenant, token, saved.operationId) }.getOrNull()
                ?: return held("Нет подтверждения сервера. Сохранённая марка и запрос не изменены.")
            if (!current()) return held("Вход или кабинет изменился; запрос сохранён")
            settle(prior)?.let { return it }
            // A 404 passes on toward submission; any other non-2xx status holds.
            if (prior.result.status !in 200..299 && prior.result.status != 404) return held(prior.message.ifBlank { "Сверка недоступна; запрос сохранён" }, prior)
            if (prior.result.status != 404 && !prior.matches(saved)) {
                return held("Не удалось подтвердить сохранённую операцию; ничего нового не отправлено", prior)
            }
            // With submit false, run only checks the status and never sends.
            if (!submit) return held(prior.message.ifBlank { "Итог ещё не подтверждён. Проверьте принтер; повтор продолжит тот же запрос." }, prior)
            if (!current()) return held("Вход или кабинет изменился; запрос сохранён")
            // If the send fails, the request stays saved so a later run queries its status first.
            val reply = runCatching { client.duplicatePhysical(tenant, token, saved) }.getOrNull()
                ?: return held("Ответ потерян. Запрос сохранён; не сканируйте эту марку заново.")
            if (!current()) return held("Вход или кабинет изменился; запрос сохранён")
            settle(reply)?.let { return it }
            return held(reply.message.ifBlank { "Печать не подтверждена. Проверьте итог сохранённого запроса." }, reply)
        } finally {
            LOCK.unlock()
        }
    }

    companion object {
        private val LOCK = ReentrantLock()
    }
}
