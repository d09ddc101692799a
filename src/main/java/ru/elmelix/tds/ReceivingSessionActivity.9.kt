package ru.elmelix.tds

import android.app.AlertDialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import ru.elmelix.tds.core.QueuedScan
import ru.elmelix.tds.core.ReceivingCaptureContext
import ru.elmelix.tds.core.ReceivingCommand
import ru.elmelix.tds.core.ReceivingCommandCodec
import ru.elmelix.tds.core.ReceivingCommandScope
import ru.elmelix.tds.core.ScanBurstDetector

open class ReceivingSessionActivity : TdsActivity() {
    private lateinit var result: TextView
    private lateinit var queueLabel: TextView
    private lateinit var buffer: EditText
    private lateinit var detector: ScanBurstDetector
    private var retryMessage: String? = null

    private var sessionId: String = ""; private var sending = false; private var finished = false
    /** Number of items confirmed on this screen. */
    private var sentCount: Int = 0
    private var pendingCapture: ReceivingCommand? = null
    private var commandScope: ReceivingCommandScope? = null
    private var captureContext: ReceivingCaptureContext? = null
    private var legacyUnscoped = false
    private var viewBaseUrl: String? = null
    private var viewToken: String? = null
    private var storageProblem: String? = null

    private fun updateQueueLabel() {
        updateScreenAwake()
        val pending = readPending()
        val saved = pending?.size
        // Queued commands that belong to this actor, cabinet and session.
        val sessionCount = commandScope?.let { scope ->
            pending?.count { scan ->
                val command = scan.command
                command != null && command.actorId == scope.actorId &&
                    command.cabinetScope == scope.cabinetScope && command.sessionId == sessionId
            }
        } ?: 0
        // Notices are counted only under the same login. A failed lookup shows 0 instead of an
        // error.
        val noticeCount = if (sameLogin()) {
            commandScope?.let { scope ->
                getTenant()?.let { tenant ->
                    runCatching { getQueue().notices(tenant, scope).size }.getOrDefault(0)
                }
            } ?: 0
        } else 0
        val interrupted = sameLogin() && ownerInterrupted()
        // Unreadable queue, legacy scans without a command, or an interrupted owner block new scans.
        val blocked = pending == null || legacyUnscoped || pending.any { it.command == null } || interrupted
        val active = !finished && sameLogin()
        // New scans stay blocked until the previous capture is saved.
        findViewById<Button>(R.id.accept).isEnabled = active && !blocked && pendingCapture == null
        buffer.isEnabled = active
        val problem = storageProblem
        // A storage problem replaces the counters completely.
        queueLabel.text = problem
            ?: ("Подтверждено на этой странице: $sentCount шт · сохранено: ${saved ?: "?"}" +
                " · этой сессии: $sessionCount · к сверке: $noticeCount")
        val flush = findViewById<Button>(R.id.flush)
        flush.text = "Проверить запись и отправить · ${saved ?: "?"} · сверка: $noticeCount"
        flush.visibility = View.VISIBLE
        flush.isEnabled = active && !sending
        val repairTarget = if (active && pending != null) {
            commandScope?.let { scope ->
                getTenant()?.let { tenant ->
                    val owned = pending.mapNotNull { it.command }.filter { command ->
                        command.tenantBaseUrl == tenant.baseUrl && command.actorId == scope.actorId &&
                            command.cabinetScope == scope.cabinetScope
                    }
                    // If the renewal target cannot be worked out, the repair button stays hidden.
                    runCatching { receiptRenewalTarget(retryGate(tenant, scope), owned) }.getOrNull()
                }
            }
        } else null
        val repair = findViewById<Button>(R.id.receiving_repair)
        repair.visibility = if (repairTarget != null) View.VISIBLE else View.GONE
        repair.isEnabled = active && !sending && !blocked && repairTarget != null
        // Session-level actions are only allowed while nothing of this session is still queued.
        val idle = active && !sending && !blocked && pendingCapture == null && pending != null &&
            pending.none { it.sessionId == sessionId }
        listOf(R.id.closePallet, R.id.finish, R.id.receiving_pallet_change).forEach {
            findViewById<Button>(it).isEnabled = idle
        }
        val retry = retryMessage
        // The first matching state wins, so a login change or a finished session hides every queue
        // or storage message.
        findViewById<TextView>(R.id.scanState).text = when {
            !sameLogin() -> "Вход изменился · откройте приёмку заново"
            finished -> "Приёмка завершена"
            problem != null -> problem
            legacyUnscoped || pending?.any { it.command == null } == true -> "Сканы прежней версии сохранены · нужна сверка"
            pendingCapture != null -> "Сохранение не подтверждено · повторите запись прежнего скана"
            sending -> "Ожидается подтверждение · сканы сохранены"
            interrupted -> "Исходная запись предыдущей отправки требует сверки · отправка остановлена"
            retry != null -> retry
            captureContext == null -> "Обновите состояние · место нового скана не подтверждено"
            sessionCount > 0 -> "Сохранены и ждут подтверждения: $sessionCount"
            else -> "Сканер готов · один скан = ${quantity() ?: "?"} шт"
        }
    }

    private fun confirmAction(title: String, action: () -> Unit) {
        if (!controlsReady()) return
        AlertDialog.Builder(this).setTitle(title)
            .setMessage("Изменение подтвердит сервер. Принято на этой странице: $sentCount шт.")
            .setPositiveButton("Подтвердить") { _, _ -> action() }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { ScanFeedback.focus(this) }
            .show()
    }

    override fun onBackPressed() {
        // If the login changed, back is not held for the pending send.
        if (sending && sameLogin()) {
            result.text = "Дождитесь ответа сервера · сканы сохранены"
            return
        }
        if (!preserveCaptureForExit()) return
        super.onBackPressed()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            val code = scannedCode(buffer)
            if (code.isNotEmpty()) scan(code)
            // Enter is consumed even with an empty buffer, so it never reaches the default key
            // handling.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /** Moves an unconfirmed capture into the durable queue; false keeps the screen open. */
    private fun preserveCaptureForExit(): Boolean {
        // With no unconfirmed capture there is nothing to lose, so leaving the screen is allowed.
        val capture = pendingCapture ?: return true
        val saved = runCatching {
            // The queue's persistence is retried before enqueueing, and any exception from either
            // call counts as "not saved".
            getQueue().retryPersistence()
            getQueue().enqueue(QueuedScan.captured(capture))
        }.isSuccess
        if (saved) {
            pendingCapture = null
        } else if (this::result.isInitialized) {
            // This can run before the views are set up, so the message is only shown when result
            // exists.
            result.text = "Запись скана не подтверждена · повторите сохранение перед выходом"
        }
        // On failure pendingCapture is kept, so the capture is not dropped and the exit is
        // refused.
        return saved
    }

    override fun finish() {
        // Every exit path goes through here, so the screen closes only after the capture is queued
        // or there was none.
        if (preserveCaptureForExit()) super.finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The unconfirmed capture survives recreation only through this encoded string.
        pendingCapture?.let { outState.putString(STATE_PENDING_CAPTURE, ReceivingCommandCodec.encode(it)) }
        // The login the view was opened with is saved next to the capture.
        outState.putString(STATE_LOGIN_BINDING, loginBinding(viewBaseUrl, viewToken))
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        cancelRetryTimer()
        super.onDestroy()
        // The detector may not exist yet if the screen is destroyed during setup.
        if (this::detector.isInitialized) detector.destroy()
    }

    companion object {
        private const val STATE_PENDING_CAPTURE = "pendingReceivingCommand"
        private const val STATE_LOGIN_BINDING = "receivingLoginBinding"
    }
}
