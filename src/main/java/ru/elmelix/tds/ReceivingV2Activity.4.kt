package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import ru.elmelix.tds.core.ReceivingScanOptions
import ru.elmelix.tds.core.ReceivingV2Board
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.TenantAddress

class ReceivingV2Activity : TdsActivity() {
    private lateinit var session: Session
    private lateinit var result: TextView
    private lateinit var buffer: EditText

    private var dealId = 0
    private var currentBarcode = ""
    private var inFlight = false
    private var qtyMode = ReceivingV2Board.QtyMode.ONE
    private lateinit var detector: ScanBurstDetector
    private var pendingScanDialog: AlertDialog? = null

    private fun scanItem(code: String, quantity: Int, quantityConfirmed: Boolean) {
        // A saved scan whose result is unchecked blocks every new scan, so one item is never sent
        // twice.
        if (PrefsReceivingScanIntentStore.hasPending(this)) {
            showPendingScan()
            return
        }
        if (currentBarcode.isBlank()) {
            ScanFeedback.show(this, result, "Сначала выберите короб / паллету", error = true)
            return
        }
        // In ASK mode no request is made until the quantity has been confirmed.
        if (qtyMode == ReceivingV2Board.QtyMode.ASK && !quantityConfirmed) {
            askQuantity(code)
            return
        }

        val tenant = getTenant() ?: return
        val token = session.accessToken ?: return
        // Deal and pallet are copied before the thread starts so the answer can be checked against
        // what was asked.
        val scannedDealId = dealId
        val scannedBarcode = currentBarcode
        inFlight = true
        Thread {
            val options = runCatching {
                getClient().scanOptions(tenant, token, scannedDealId, scannedBarcode, code)
            }.getOrElse {
                ReceivingScanOptions(false, message = "Не удалось проверить товар. Ничего не принято")
            }
            runOnUiThread {
                // Cleared before the destroyed check, so it is reset on every path.
                inFlight = false
                if (isDestroyed) return@runOnUiThread
                if (!options.ok) {
                    ScanFeedback.show(this, result, options.message, error = true)
                    return@runOnUiThread
                }
                // The answer only counts if tenant, deal and pallet are still the ones it was asked for.
                val currentTenant = getTenant()
                val sameContext = currentTenant?.baseUrl == tenant.baseUrl &&
                    dealId == scannedDealId &&
                    currentBarcode == scannedBarcode &&
                    options.dealId == scannedDealId &&
                    options.palletBarcode == scannedBarcode
                if (!sameContext) {
                    ScanFeedback.show(
                        this,
                        result,
                        "Контекст изменился. Ничего не принято; повторите скан",
                    )
                    return@runOnUiThread
                }
                // A missing actor, a truncated candidate list or an empty list all reject the
                // scan. The truncation message wins when both apply.
                if (
                    options.actorId <= 0 ||
                    options.hasMore ||
                    options.candidates.isEmpty()
                ) {
                    val message = if (options.hasMore) {
                        "Слишком много карточек с этим штрихкодом. Уточните товар у руководителя"
                    } else {
                        "Товар не найден в каталоге клиента. Ничего не принято"
                    }
                    ScanFeedback.show(this, result, message, error = true)
                    return@runOnUiThread
                }
                // A single match is chosen without asking.
                if (options.candidates.size == 1) {
                    choose(tenant, options, quantity, options.candidates.single().id)
                } else {
                    AlertDialog
                        .Builder(this)
                        .setTitle("Выберите товар · $quantity шт")
                        .setItems(
                            options.candidates
                                .map { it.label as CharSequence }
                                .toTypedArray(),
                        ) { _, which ->
                            choose(
                                tenant,
                                options,
                                quantity,
                                options.candidates[which].id,
                            )
                        }
                        .setNegativeButton("Отмена", null)
                        .show()
                }
            }
        }.start()
    }

    private fun choose(
        tenant: TenantAddress,
        options: ReceivingScanOptions,
        quantity: Int,
        productId: Int,
    ) {
        // An exception from prepare counts the same as a failed save: nothing is sent.
        val saved = runCatching {
            getScanIntentFlow().prepare(tenant, options, productId, quantity)
        }.getOrDefault(false)
        if (!saved) {
            ScanFeedback.show(
                this,
                result,
                "Не удалось сохранить скан. Ничего не отправлено",
                error = true,
            )
            return
        }
        // The scan is saved before anything is sent. If sending fails, it stays pending and the
        // check at the top blocks new scans.
        buffer.setText("")
        detector.reset()
        showPendingScan()
        sendPendingScan()
    }

    private fun showPendingScan() {
        // Prevents a second dialog from stacking on the one already shown.
        pendingScanDialog?.let { if (it.isShowing) return }
        val intent = runCatching { getScanIntentFlow().pending() }.getOrNull()
        val message = intent
            ?.let { "${it.productBarcode} · ${it.quantity} шт · короб ${it.palletBarcode}" }
            ?: "Сохранённый скан не удалось прочитать. Он не удалён; обратитесь к руководителю"
        // Not cancelable: the only ways out are checking the result or leaving the screen.
        pendingScanDialog = AlertDialog
            .Builder(this)
            .setTitle("Есть сохранённый скан")
            .setMessage("$message\nНовый скан не отправляется до проверки результата")
            .setCancelable(false)
            .setPositiveButton("Проверить результат", null)
            .setNegativeButton("Вернуться") { _, _ ->
                finish()
            }
            .create()
            .also { dialog ->
                dialog.show()
                // The listener is set after show() so a click retries without dismissing the
                // dialog. An unreadable intent cannot be retried.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
                    isEnabled = intent != null
                    setOnClickListener {
                        sendPendingScan()
                    }
                }
            }
    }

    companion object {
        fun intent(activity: Activity, dealId: Int): Intent =
            Intent(activity, ReceivingV2Activity::class.java)
                .putExtra("dealId", dealId)
    }

}
