/*
 * Fetches a whole-box-missing preview for one order line, then posts to the UI thread to decide
 * whether to offer a confirmation dialog. confirmWholeBoxMissingSameWholeContext runs twice, once
 * when the preview arrives and again when the user confirms, so a change of operator, order or
 * line in between stops the flow. On confirm, the request is refused while any other operation is
 * pending. Otherwise the request is built from the preview and prepared on a worker, and
 * runWholeBox is called after that. wholeBoxBusy is set while a network step is in flight and
 * cleared on the UI thread when that step ends.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import ru.elmelix.tds.core.PickOrder
import ru.elmelix.tds.core.PickOrderLine
import ru.elmelix.tds.core.TenantAddress
import ru.elmelix.tds.core.WholeBoxMissingPreview
import ru.elmelix.tds.core.WholeBoxMissingRequest

internal class ConfirmWholeBoxMissingTask(
    private val activity: PickingOrderActivity,
    private val address: TenantAddress,
    private val token: String,
    private val current: PickOrder,
    private val line: PickOrderLine,
    private val cardWhole: Boolean,
    private val owner: String?,
    private val key: String,
    private val generation: Int,
) : () -> Unit {
    override fun invoke() {
        // Any exception from the preview call becomes null. The UI step below reports that as a
        // failed check, so the exception never escapes this task.
        val preview = runCatching {
            activity.createWholeBoxMissingClient().preview(
                address, token, current.id, line.lineId,
            )
        }.getOrNull()
        activity.runOnUiThread(Runnable {
            // Cleared before the destroyed and context checks, so no early return can leave the
            // busy flag set.
            activity.wholeBoxBusy = false
            if (activity.isDestroyed) return@Runnable
            // The order, line or operator may have changed while the preview loaded. If so, the
            // result is dropped without any message.
            if (!confirmWholeBoxMissingSameWholeContext(
                    cardWhole = cardWhole,
                    owner = owner,
                    activity = activity,
                    key = key,
                    generation = generation,
                    address = address,
                    current = current,
                    line = line,
                )
            ) return@Runnable
            // A null preview shows the fallback text, and a preview with canFreezeWholeBox false
            // shows its own detail. Either way, nothing is sent.
            if (preview == null || !preview.canFreezeWholeBox) {
                activity.result.text =
                    "${preview?.detail ?: "Не удалось проверить физический короб"}. " +
                        "Запрос не создан; отметки не отправлены"
                return@Runnable
            }
            // For a card-selected whole box, the server's source stock and box barcode must match
            // the line exactly. A stockId of zero or less, or a blank box, also fails here, and
            // pending state is cleared.
            if (cardWhole && (
                    line.stockId <= 0 || preview.sourceStockId != line.stockId ||
                        line.box.isBlank() || preview.boxBarcode != line.box
                    )
            ) {
                activity.showNotFoundMessage(
                    "Сервер не подтвердил исходный физический короб выбранной карточки. " +
                        "Обновите заказ; отметки не отправлены",
                    clearPending = true,
                )
                return@Runnable
            }
            AlertDialog.Builder(activity)
                .setTitle("Целиком отсутствует физический короб?")
                .setMessage(
                    "Короб ${preview.boxBarcode} · ${preview.plannedStocks} товарных остатков · " +
                        "${preview.address}. Подтвердить физическое отсутствие целого короба со всем " +
                        "содержимым? Уже собранное сохраняется.",
                )
                .setPositiveButton("Подтвердить отсутствие короба") { _, _ ->
                    if (!confirmWholeBoxMissingSameWholeContext(
                            cardWhole = cardWhole,
                            owner = owner,
                            activity = activity,
                            key = key,
                            generation = generation,
                            address = address,
                            current = current,
                            line = line,
                        )
                    ) {
                        // Re-checked at tap time because the dialog can stay open while the
                        // selection or operator changes.
                        activity.showNotFoundMessage(
                            "Выбранный источник или оператор изменились. Отметки не отправлены",
                        )
                        return@setPositiveButton
                    }
                    // Only one operation may be in progress. Any of these blocks the request: a
                    // pending partial-shortage or execution record, a pending dobor, an active
                    // send or order change, or a non-empty queue.
                    if (PrefsPartialShortageStore.hasPending(activity) ||
                        PrefsPickExecutionStore.hasPending(activity) ||
                        DoborPending.read(activity) != null || activity.sending ||
                        activity.changingOrder || activity.queue.pendingCount() > 0
                    ) {
                        activity.result.setText(
                            "Сначала завершите предыдущую операцию",
                        )
                        return@setPositiveButton
                    }
                    // The request carries the box barcode and storage place taken from the preview
                    // the user just confirmed.
                    val request = WholeBoxMissingRequest.create(
                        orderId = current.id,
                        lineId = line.lineId,
                        expectedBoxBarcode = preview.boxBarcode,
                        expectedStoragePlaceId = preview.storagePlaceId,
                    )
                    // Set again because the first busy period ended when the preview result
                    // arrived.
                    activity.wholeBoxBusy = true
                    activity.launchNotFoundWorker {
                        // An exception in prepare is treated the same as a false result.
                        val prepared = runCatching {
                            activity.wholeBoxFlow().prepare(address, token, request, preview)
                        }.getOrDefault(false)
                        activity.runOnUiThread(Runnable {
                            activity.wholeBoxBusy = false
                            if (!activity.isDestroyed) {
                                // Only a successful prepare leads to runWholeBox with refreshAfter
                                // set. Otherwise, a message says nothing was sent.
                                if (prepared) activity.runWholeBox(refreshAfter = true) else
                                    activity.result.setText(
                                        "Не удалось сохранить проверенный запрос короба " +
                                            "или оператор изменился. Отметки не отправлены",
                                    )
                            }
                        })
                    }
                }
                .setNegativeButton("Отмена", null)
                .show()
        })
    }
}
