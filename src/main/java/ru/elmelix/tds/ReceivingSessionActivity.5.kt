package ru.elmelix.tds

import android.widget.TextView
import ru.elmelix.tds.core.ReceivingCard
import ru.elmelix.tds.core.ReceivingCommandScope
import ru.elmelix.tds.core.ReceivingCommandState

open class ReceivingSessionActivity : TdsActivity() {

    companion object

    private lateinit var result: TextView
    private val journal = ReceivingCard.Journal()
    private var commandScope: ReceivingCommandScope? = null
    private var sessionId = ""
    private var sending = false
    private var sendingControl = false
    private var sentCount = 0
    private var totalsStale = false
    @Volatile private var screenResumed = false
    private var retryMessage: String? = null

    /**
     * Sends the next queued scan of this session, or hands it to recovery or completion,
     * or schedules another attempt and explains in the queue label why the queue waits.
     */
    private fun pumpScans() {
        // Any pending retry timer is cancelled first, so at most one scheduled pump exists; an
        // early return that does not reschedule leaves the queue waiting for the next call.
        cancelRetryTimer()
        // Only one send runs at a time: a pump while a scan or control send is in flight, while
        // paused, or after destroy does nothing.
        if (screenResumed && !sending && !sendingControl && !isDestroyed) {
            if (!sameLogin()) return
            val address = getTenant() ?: return
            val token = getAccessToken() ?: return
            val scope = commandScope ?: return
            val queued = readPending()
            if (queued == null) {
                updateQueueLabel(); return
            }
            val gate = retryGate(address, scope)
            // Only commands of the current tenant, actor and cabinet scope take part; queued scans
            // of other accounts are neither reconciled nor sent here.
            val commands = queued.mapNotNull { it.command }.filter {
                it.tenantBaseUrl == address.baseUrl &&
                    it.actorId == scope.actorId &&
                    it.cabinetScope == scope.cabinetScope
            }
            // Reconcile runs before picking a recovery candidate; if either throws, the pump stops
            // without rescheduling and the scans stay queued.
            runCatching { gate.reconcile(commands); gate.recoveryCandidate(commands) }
                .onFailure {
                    retryMessage = "Запись повторной отправки требует проверки · сканы сохранены"
                    updateQueueLabel(); return
                }
                .getOrThrow()
                .let { recovery ->
                    // An unreadable owner record counts as interrupted, so nothing is sent twice.
                    if (runCatching { gate.hasInterruptedOwner() }.getOrDefault(true)) {
                        retryMessage = "Исходная запись предыдущей отправки не найдена · нужна сверка, " +
                            "отправка остановлена"
                        updateQueueLabel(); return
                    }
                    // A delay lookup that throws yields null, so that candidate is not acted on
                    // and adds no repair delay.
                    val recoveryDelay = recovery?.let { runCatching { gate.recoveryDelay(it) }.getOrNull() }
                    // Recovery goes before completion, and both go before new scans; only a delay
                    // of exactly 0 acts now.
                    if (recovery != null && recoveryDelay == 0L) {
                        recoverScan(gate, recovery, address, token, scope); return
                    }
                    val completion = runCatching { gate.completionCandidate(commands) }.getOrNull()
                    val completionDelay = completion?.let { runCatching { gate.completionDelay(it) }.getOrNull() }
                    if (completion != null && completionDelay == 0L) {
                        completeReceipt(gate, completion, address, token, scope); return
                    }
                    // Smallest positive repair wait, e.g. recovery 3000 and completion 500 give
                    // 500.
                    val repairDelay = listOfNotNull(
                        recoveryDelay,
                        completionDelay,
                    ).filter { it > 0L }.minOrNull()
                    // Only the first command of this session is sent; other sessions' commands
                    // serve only recovery and completion.
                    val command = commands.firstOrNull { it.sessionId == sessionId }
                    if (command == null) {
                        repairDelay?.let { scheduleScanPump(it, address, token, scope) }
                        if (completion != null) {
                            retryMessage = completionMessage(gate, completion)
                        } else if (recovery != null) {
                            retryMessage = "Сохранённый скан требует сверки исходного " +
                                "результата"
                        }
                        updateQueueLabel(); return
                    }
                    runCatching { gate.delay(command) }.fold(
                        onSuccess = { delay ->
                            if (delay == null) {
                                retryMessage = if (runCatching { gate.completionPhase(command) }
                                    .getOrNull() != null) {
                                    completionMessage(gate, command)
                                } else {
                                    if (recovery?.operationId == command.operationId) {
                                        "Скан сохранён · нужна сверка исходного результата без " +
                                            "повторной записи"
                                    } else {
                                        "Автоотправка приостановлена · сканы сохранены, нужна " +
                                            "сверка или ручная проверка"
                                    }
                                }
                                repairDelay?.let { scheduleScanPump(it, address, token, scope) }
                                updateQueueLabel(); return
                            }
                            if (delay > 0L) {
                                retryMessage = "Сканы сохранены · повторная отправка после паузы"
                                // The shorter wait wins, e.g. delay 5000 and repairDelay 2000 give
                                // 2000, so a due repair is not held back by this scan's pause.
                                scheduleScanPump(minOf(delay, repairDelay ?: delay), address, token, scope)
                                updateQueueLabel(); return
                            }
                            val lease = runCatching { gate.begin(command) }.getOrNull() ?: run {
                                retryMessage = "Не удалось подтвердить запись повторной отправки · " +
                                    "сканы сохранены"
                                updateQueueLabel(); return
                            }
                            retryMessage = null
                    sending = true
                    updateQueueLabel()
                    launchWorker {
                        val outcome = runCatching {
                            // Rechecked on the worker because the screen or login may change
                            // before it runs; the unsent lease is then cancelled and no attempt is
                            // returned.
                            if (screenResumed && sameLogin(address, token)) {
                                gate.sendNext(
                                    lease,
                                    command,
                                    queue,
                                    address,
                                    token,
                                    scope,
                                    sessionId,
                                    commandClient,
                                )
                            } else {
                                gate.cancelUnsent(lease, command)
                                null
                            }
                        }
                    runOnUiThread {
                        // A result arriving after pause or a login change is dropped without
                        // feedback; clearing both flags lets the next resume pump again.
                        if (!screenResumed || !sameLogin(address, token)) {
                            sending = false
                            sendingControl = false
                            return@runOnUiThread
                        }
                        sending = false
                        val attempt = outcome.getOrNull()
                        if (attempt == null) {
                            retryMessage = "Отправка требует проверки · скан сохранён с прежним ID"
                            ScanFeedback.show(
                                this,
                                result,
                                "Нет подтверждения · скан сохранён с прежним ID",
                                canRetry = true,
                            )
                            updateQueueLabel()
                            // A null result with no thrown error leads to another pump, but after
                            // an exception the queue waits instead of retrying in a loop.
                            if (outcome.isSuccess) pumpScans()
                            return@runOnUiThread
                        }
                        val scan = attempt.scan
                        val step = attempt.reply.step
                        // Only a retired command in DONE state is counted; any retired result
                        // still marks the totals stale.
                        val accepted = attempt.retired &&
                            attempt.reply.state == ReceivingCommandState.DONE
                        if (attempt.retired) totalsStale = true
                        if (accepted) {
                            sentCount += step.acceptedQty
                            journal.add(step.scan(scan.barcode, step.acceptedQty), step.acceptedQty)
                            bindParity()
                        }
                        val message = when {
                            !attempt.reply.terminal ->
                                "Нет подтверждения · скан сохранён с прежним ID"

                            !attempt.retired -> "Результат уже учтён · обновите состояние приёмки"
                            accepted -> describe(step)

                            else ->
                                "Нужна сверка ${scan.barcode}: ${
                                    step.message.ifBlank { "результат не принят" }
                                }"
                        }
                        ScanFeedback.show(
                            this,
                            result,
                            message,
                            success = accepted,
                            canRetry = !accepted,
                        )
                        // Retired commands change the server totals, so the session is reloaded.
                        if (attempt.retired) restoreSession()
                        updateQueueLabel()
                        pumpScans()
                    }
                    }
                    },
                        onFailure = {
                            retryMessage = "Запись повторной отправки требует проверки · " +
                                "сканы сохранены"
                            updateQueueLabel()
                        },
                    )
                }
        }
    }

}
