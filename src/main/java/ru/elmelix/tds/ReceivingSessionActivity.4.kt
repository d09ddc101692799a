package ru.elmelix.tds

import android.view.View
import android.widget.EditText
import android.widget.TextView
import ru.elmelix.tds.core.QueuedScan
import ru.elmelix.tds.core.ReceivingCaptureContext
import ru.elmelix.tds.core.ReceivingCommand
import ru.elmelix.tds.core.ReceivingCommandScope
import ru.elmelix.tds.core.ReceivingScreen
import ru.elmelix.tds.core.ScanBurstDetector

class ReceivingSessionActivity : TdsActivity() {
    private lateinit var detector: ScanBurstDetector
    private lateinit var buffer: EditText
    private lateinit var qtyField: EditText
    private lateinit var result: TextView
    private var commandScope: ReceivingCommandScope? = null
    private var pendingCapture: ReceivingCommand? = null
    private var captureContext: ReceivingCaptureContext? = null
    private var legacyUnscoped = false
    private var sendingControl = false
    private var finished = false
    @Volatile private var screenResumed = false

    private fun showFinish(finish: ReceivingScreen.Finish) {
        ReceivingScreenCards.bindFinish(
            this,
            findViewById(R.id.receiving_finish_title),
            findViewById(R.id.receiving_finish_note),
            findViewById(R.id.receiving_finish_tiles),
            findViewById(R.id.receiving_finish_discrepancies),
            findViewById(R.id.receiving_finish_back),
            finish,
        )
        // The work area and bottom bar are hidden so only the finish card stays on screen.
        findViewById<View>(R.id.receiving_work).visibility = View.GONE
        findViewById<View>(R.id.receiving_bottom).visibility = View.GONE
        findViewById<View>(R.id.receiving_finish_card).visibility = View.VISIBLE
    }

    /** Quantity for the next command: `null` if it is not an integer in 1..9999. */
    private fun quantity(): Int? {
        // For example, " 12 " gives 12, while "0", "10000" and "1.5" all give null.
        val entered = qtyField.text.toString().trim().toIntOrNull() ?: return null
        return if (entered in 1..9999) entered else null
    }

    private fun scan(code: String) {
        // Scans arriving while the screen is not resumed are dropped without feedback.
        if (!screenResumed) return
        if (finished) {
            result.text = "Приёмка завершена · откройте следующую"
            return
        }
        val currentTenant = tenant
        val currentToken = accessToken
        if (currentTenant == null || currentToken == null || !sameLogin(currentTenant, currentToken)) {
            result.text = getString(R.string.not_logged_in)
            return
        }
        if (commandScope == null) {
            result.text = "Контекст скана не подтверждён · код остался в поле. Обновите состояние приёмки"
            updateQueueLabel()
            return
        }
        if (ownerInterrupted()) {
            result.text = "Исходная запись требует сверки · действие не отправлено, код остался в поле"
            updateQueueLabel()
            return
        }
        // Pallet scans are dispatched before the pending-capture, queue and quantity checks, so
        // they still go through while an item capture waits to be saved.
        if (PALLET_BARCODE.matches(code)) {
            scanPallet(code, currentTenant, currentToken)
            return
        }
        if (pendingCapture != null) {
            result.text = "Сначала повторите сохранение предыдущего скана кнопкой очереди"
            updateQueueLabel()
            return
        }

        val pending = readPending() ?: run {
            updateQueueLabel()
            return
        }
        val context = captureContext
        // Any queued entry without a command blocks new captures.
        val blockedByLegacy = pending.any { it.command == null }
        if (context == null || context.scope != commandScope ||
            sendingControl || legacyUnscoped || blockedByLegacy) {
            result.text = "Контекст скана не подтверждён · код остался в поле. Обновите состояние приёмки"
            updateQueueLabel()
            return
        }
        val qty = quantity()
        if (qty == null) {
            ScanFeedback.show(this, result, "Количество должно быть целым от 1 до 9999 · код сохранён в поле")
            return
        }
        // The queue is capped at 200 entries, and a full queue leaves the code in the field.
        if (pending.size >= 200) {
            result.text = "Очередь заполнена · отправьте накопленное, код остался в поле"
            return
        }
        // Any exception while building the command is treated like an invalid code.
        val command = try {
            context.command(code.trim(), qty)
        } catch (e: Throwable) {
            null
        }
        if (command == null) {
            result.text = "Неверный код или контекст · код остался в поле"
            return
        }
        // Kept until the queue write succeeds, so a failed write leaves it set and blocks further
        // item scans until persistCapture is retried.
        pendingCapture = command
        persistCapture()
    }

    private fun persistCapture() {
        val command = pendingCapture ?: return
        // On a changed login this returns with pendingCapture still set and the field untouched.
        if (!sameLogin()) return
        try {
            queue.enqueue(QueuedScan.captured(command))
        } catch (e: Throwable) {
            result.text = "Не удалось подтвердить запись скана · повторите сохранение, код остался в поле"
            updateQueueLabel()
            return
        }
        // The buffer and detector are reset only after a successful enqueue, so on failure the
        // scanned code stays in the field.
        pendingCapture = null
        buffer.setText("")
        detector.reset()
        ScanFeedback.focus(this)
        pumpScans()
        updateQueueLabel()
    }

    companion object {
        /** Pallet labels: `STR-` followed by at least four digits. */
        private val PALLET_BARCODE = Regex("^STR-[0-9]{4,}$", RegexOption.IGNORE_CASE)
    }
}
