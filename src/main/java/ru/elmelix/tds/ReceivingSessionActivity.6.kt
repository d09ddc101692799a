package ru.elmelix.tds

import android.widget.TextView
import ru.elmelix.tds.core.Cancelable
import ru.elmelix.tds.core.ReceivingCommand
import ru.elmelix.tds.core.ReceivingCommandScope
import ru.elmelix.tds.core.ReceivingCommandState
import ru.elmelix.tds.core.ReceivingRetryGate
import ru.elmelix.tds.core.TenantAddress

class ReceivingSessionActivity : TdsActivity() {
  companion object {
    // Верхняя граница задержки перед повторным запуском отправки сканов.
    private const val MAX_RETRY_SCHEDULE_DELAY_MS = 120_000L
  }

  private var commandScope: ReceivingCommandScope? = null
  private lateinit var result: TextView
  private var retryMessage: String? = null
  private var retryTimer: Cancelable? = null
  /**
   * Volatile because worker threads read it in the checks before they call the gate.
   */
  @Volatile private var screenResumed = false
  private var sending = false
  private var sessionId = ""
  private var totalsStale = false
  private val retryScheduler = HandlerScheduler()

  private fun scheduleScanPump(wait: Long, address: TenantAddress, token: String, scope: ReceivingCommandScope) {
    // The wait is capped, so a wait of 300000 ms fires after 120000 ms. The callback then
    // re-checks before pumping.
    retryTimer = retryScheduler.schedule(minOf(wait, MAX_RETRY_SCHEDULE_DELAY_MS)) {
      retryTimer = null
      // К моменту срабатывания экран, вход или область команд могли смениться.
      if (screenResumed && sameLogin(address, token) && scope == commandScope) pumpScans()
    }
  }

  private fun recoverScan(
    gate: ReceivingRetryGate,
    command: ReceivingCommand,
    address: TenantAddress,
    token: String,
    scope: ReceivingCommandScope,
  ) {
    // If beginRecovery throws or returns null, nothing is started and the sending flag and message
    // stay as they were.
    val lease = runCatching { gate.beginRecovery(command) }.getOrNull() ?: return
    sending = true
    retryMessage = "Сверяем исходный результат · повторная запись не выполняется"
    updateQueueLabel()
    launchWorker {
    val attempt = runCatching {
      // The worker re-checks screen, login and scope because they may have changed since the
      // launch. If they did, the lease is cancelled instead of being used.
      if (screenResumed && sameLogin(address, token) && scope == commandScope) {
        gate.recover(
          lease,
          command,
          queue,
          address,
          token,
          scope,
          commandClient,
        )
      } else {
        gate.cancelRecovery(lease, command)
        null
      }
    }.getOrNull()
    runOnUiThread {
      sending = false
      // Sending is cleared first. The outcome is then dropped if the screen, login or command
      // scope changed while the worker ran.
      if (screenResumed && sameLogin(address, token) && scope == commandScope) {
        if (attempt?.retired == true) {
          retryMessage = null
          // Session totals are only reloaded for a command from the current session. Notices are
          // shown either way.
          if (command.sessionId == sessionId) {
            totalsStale = true
            restoreSession()
            val applied = attempt.reply.state == ReceivingCommandState.DONE
            // Here error follows the step's ok flag, not whether the command reached DONE.
            ScanFeedback.show(
              activity = this,
              result = result,
              text = if (applied) {
                "Исходный скан подтверждён"
              } else {
                "Результат скана требует сверки"
              },
              error = !attempt.reply.step.ok,
            )
          }
          showNotices()
        } else {
          retryMessage = "Скан сохранён · исходный результат ещё не подтверждён"
        }
        updateQueueLabel()
        pumpScans()
      }
    }}
  }

  /**
   * A phase lookup that throws counts as null and falls to the else branch.
   */
  private fun completionMessage(gate: ReceivingRetryGate, command: ReceivingCommand): String = when (runCatching { gate.completionPhase(command) }.getOrNull()) {
    ReceivingRetryGate.CompletionPhase.PLAN_CHANGED -> "План обработки изменён · скан сохранён, нужна сверка"
    ReceivingRetryGate.CompletionPhase.RECOVERY -> when (runCatching { gate.recoveryPhase(command) }.getOrNull()) {
      ReceivingRetryGate.RecoveryPhase.PREFLIGHT ->
        "Не подтверждены права · скан сохранён, проверьте вход"
      ReceivingRetryGate.RecoveryPhase.ORIGIN_FAILED ->
        "Исходный результат не найден · скан сохранён, нужна сверка"
      else -> "Завершение остановлено · скан сохранён, нужна сверка"
    }
    ReceivingRetryGate.CompletionPhase.ATTEMPTS_EXHAUSTED ->
      "Попытки завершения исчерпаны · скан сохранён"
    else -> if (runCatching { gate.recoveryDelay(command) }.getOrNull() != null ||
      runCatching { gate.completionDelay(command) }.getOrNull() != null) {
      "Скан сохранён · ожидается подтверждение исходного результата"
    } else {
      "Скан сохранён · нажмите «Проверить запись и отправить» для новой сверки"
    }
  }

  private fun completeReceipt(
    gate: ReceivingRetryGate,
    command: ReceivingCommand,
    address: TenantAddress,
    token: String,
    scope: ReceivingCommandScope,
  ) {
    val lease = runCatching { gate.beginCompletion(command) }.getOrNull()
    // Without a lease no worker is launched, so the sending flag is left unchanged.
    if (lease == null) {
      retryMessage = "Запись завершения не подтверждена · скан сохранён"
      updateQueueLabel()
      return
    }
    sending = true
    retryMessage = "Завершаем обработку сохранённого скана · ожидается подтверждение"
    updateQueueLabel()
    launchWorker {
    val attempt = runCatching {
      if (screenResumed && sameLogin(address, token) && scope == commandScope) {
        gate.completeReceipt(
          lease,
          command,
          queue,
          address,
          token,
          scope,
          commandClient,
        )
      } else {
        gate.cancelCompletion(lease, command)
        null
      }
    }.getOrNull()
    runOnUiThread {
      sending = false
      if (screenResumed && sameLogin(address, token) && scope == commandScope) {
        if (attempt?.retired == true) {
          retryMessage = null
          if (command.sessionId == sessionId) {
            totalsStale = true
            restoreSession()
            val applied = attempt.reply.state == ReceivingCommandState.DONE
            ScanFeedback.show(
              activity = this,
              result = result,
              text = if (applied) "Сохранённый скан подтверждён"
                else "Результат скана требует сверки",
              warning = applied,
              error = !applied,
            )
          }
          showNotices()
        } else retryMessage = completionMessage(gate, command)
        updateQueueLabel()
        pumpScans()
      }
    }}
  }

}
