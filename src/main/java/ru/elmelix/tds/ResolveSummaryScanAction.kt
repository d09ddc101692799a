/*
 * Resolves a barcode scanned on a summary card to one concrete pick target and queues the scan for
 * that target. invoke first searches pages of execution targets over HTTP through
 * PickDisjointTargets.first on the calling thread, passing it the pending queue, and then moves to
 * the UI thread. There it checks again every snapshot taken when the action was built: the load
 * generation, the selected key, the client filter and the retry scope. Any mismatch, a resolver
 * failure, a missing target or a failed enqueue is reported and stops the action; otherwise the
 * scan is enqueued and sending is triggered.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PickBarcodes
import ru.elmelix.tds.core.PickBoard
import ru.elmelix.tds.core.PickDisjointTargets
import ru.elmelix.tds.core.PickExecutionClient
import ru.elmelix.tds.core.PickRetryController
import ru.elmelix.tds.core.QueuedPickScan
import ru.elmelix.tds.core.TenantAddress

// Resolve the scanned barcode to a current target of the tapped card's product, then enqueue the
// scan for that target. No edits from any failure branch.
internal class ResolveSummaryScanAction(
    private val activity: PickingActivity,
    private val card: PickBoard.Card,
    private val code: String,
    private val key: String,
    private val clientSnapshot: Int?,
    private val generation: Int,
    private val selectedSnapshot: String,
    private val ownerSnapshot: PickRetryController.Scope?,
    private val address: TenantAddress,
    private val token: String,
    private val qty: Int,
    private val method: String,
    private val confirmRepeat: Boolean,
) : () -> Unit {
    override fun invoke() {
        // Snapshot of the pending scans, handed to the resolver and used for the feedback below.
        val pending = activity.queue.pending()
        // True when the scanned code is one of the card's own barcodes.
        val sameProductCodeOnCard = PickBarcodes.codes(
            card.barcode,
            card.mpBarcodes,
            card.cardBarcodes,
        ).any { PickBarcodes.same(it.value, code) }
        // Any exception, including a null capabilityActor failing the !! below, is caught in
        // resolved and reported on the UI thread as a failure.
        val resolved = runCatching {
            val client = PickExecutionClient(HttpUrlClient(), AndroidJson())
            val actor = activity.capabilityActor!!
            PickDisjointTargets.first(
                key = key,
                clientId = clientSnapshot,
                actorId = if (activity.durableSupported()) {
                    actor
                } else {
                    null
                },
                pending = pending,
                stillWanted = {
                    !activity.isDestroyed &&
                        generation == activity.loadGeneration &&
                        activity.selectedKey == selectedSnapshot &&
                        activity.retryScope() == ownerSnapshot
                },
                accepts = { target ->
                    target.remaining > 0 &&
                        target.hasValidSource &&
                        target.productId ==
                            card.entries.firstOrNull()?.line?.productId &&
                        (
                            PickBarcodes.same(target.barcode, code) ||
                                sameProductCodeOnCard
                            )
                },
            ) { pageToken ->
                client.page(address, token, key, pageToken, clientSnapshot)
            }
        }
        activity.runOnUiThread {
            // The flag is cleared and the feedback redrawn before any early return, so a destroyed
            // or stale screen does not stay marked as resolving.
            activity.resolvingScan = false
            activity.renderWorkFeedback()
            if (activity.isDestroyed) return@runOnUiThread
            // Resolution can finish after the user has changed the card, client or owner, so the
            // scan is dropped if any snapshot no longer matches.
            if (generation != activity.loadGeneration ||
                activity.selectedKey != selectedSnapshot ||
                activity.clientFilter?.clientId != clientSnapshot ||
                activity.retryScope() != ownerSnapshot
            ) {
                ScanFeedback.show(
                    activity,
                    activity.answer,
                    "Карточка изменилась — скан не отправлен. Отсканируйте выбранную позицию заново",
                    persistent = true,
                )
                return@runOnUiThread
            }
            resolved.onFailure {
                activity.scanNotice = "Скан не отправлен · не удалось вовремя подтвердить точную цель"
                activity.renderWorkFeedback()
                ScanFeedback.show(
                    activity,
                    activity.answer,
                    "Не удалось подтвердить цель: проверьте связь и обновите данные. Скан не сохранён и не отправлен",
                    persistent = true,
                )
                return@runOnUiThread
            }
            val target = resolved.getOrNull()
            // A null target means no page offered an acceptable target. The message depends on
            // whether scans are pending, and the card is reloaded with pendingSummaryKey set to
            // this key.
            if (target == null) {
                ScanFeedback.show(
                    activity,
                    activity.answer,
                    if (pending.isNotEmpty()) {
                        "Все проверенные цели заняты сохранёнными сканами · выберите другой товар или дождитесь сверки"
                    } else {
                        "Для выбранной карточки нет текущей цели · обновляю данные. Скан не отправлен"
                    },
                    persistent = true,
                )
                activity.pendingSummaryKey = key
                activity.load(false, key)
                return@runOnUiThread
            }
            // Building and enqueuing are wrapped, so a failing operation id, owner check or queue
            // write shows an error rather than crashing.
            val enqueued = runCatching {
                val scan = QueuedPickScan(
                    target.orderId,
                    code,
                    qty,
                    method,
                    activity.client.newOperationId(),
                    activity.sessionInstanceId,
                    confirmRepeat,
                    false,
                    target.lineId,
                    target.stockId,
                    key,
                    target.simplePacking,
                )
                activity.queue.enqueue(
                    if (activity.isDemonstration) {
                        scan
                    } else {
                        // Non-demo scans are wrapped with the card, the owner and the resolved
                        // product; requireNotNull throws into enqueued if the owner snapshot is
                        // null.
                        activity.ownedScan(
                            scan,
                            card = card,
                            owner = requireNotNull(ownerSnapshot),
                            resolvedProductId = target.productId,
                        )
                    },
                    requireDisjoint = true,
                )
            }
            if (enqueued.isFailure) {
                ScanFeedback.show(
                    activity,
                    activity.answer,
                    "Не удалось сохранить скан · отметка не сделана",
                    persistent = true,
                )
                return@runOnUiThread
            }
            // The input is cleared, the sending message shown and pumpScan called only after a
            // successful enqueue.
            activity.clearScanInput()
            activity.answer.text = activity.getString(
                R.string.receiving_sending,
                code,
            )
            activity.updateFlushButton()
            activity.pumpScan()
        }
    }
}
