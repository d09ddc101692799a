/*
 * Retries confirmation of a stored source switch with an unknown outcome. It first makes sure the
 * pending record carries a card key, repeating the switch and saving the key when blank. It then
 * loads the order detail for that key and compares it with the record. A runOnUiThread block then
 * clears the record and re-renders the order on a full match, or marks the switch unverified.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PickOrder
import ru.elmelix.tds.core.PickSourceSwitch
import ru.elmelix.tds.core.TenantAddress

/** Re-checks a saved source switch with an unknown outcome and confirms the new card with the server. */
class ResumeSourceSwitchCheck internal constructor(
    private val pending: PrefsSourceSwitchPending.Pending,
    private val activity: PickingOrderActivity,
    private val address: TenantAddress,
    private val token: String,
    private val generation: Int,
) : () -> Unit {
    override fun invoke() {
        // Starts as the saved record and becomes the copy with the resolved key, so the detail
        // request and the final clear use that key.
        var current = pending
        var switchedOrder: PickOrder? = null
        val unverified = "Перенос мог примениться, но сервер не подтвердил область нового короба. " +
            "Ничего не переписываю: обновите заказ и сверьте, откуда брать."
        // Stays the generic message unless a repeated switch yields no card key and has its own
        // message.
        var error = unverified
        // An exception anywhere in the block is treated as not materialized.
        val materialized = runCatching {
            if (PrefsSourceSwitchPending.owner(activity) != current.owner) return@runCatching false
            if (current.newCardKey.isBlank()) {
                // No card key saved yet: repeat the switch and store the card key it resolves to.
                val sourceSwitch = activity.client.sourceSwitch(
                    address,
                    token,
                    current.orderId,
                    current.lineId,
                    current.toStockId,
                    current.fromStockId,
                )
                val rebound = PickSourceSwitch.reboundCardKey(
                    sourceSwitch,
                    current.orderId,
                    current.lineId,
                    current.clientId,
                    current.productId,
                    current.warehouse,
                    current.fromStockId,
                    current.toStockId,
                    current.qty,
                )
                if (rebound == null) {
                    error = sourceSwitch.message.ifBlank { error } + " · сохранённый запрос не удалён"
                    return@runCatching false
                }
                val bound = current.copy(newCardKey = rebound)
                if (!PrefsSourceSwitchPending.save(activity, bound)) return@runCatching false
                current = bound
            }
            // Checked again after the possible switch and save, stopping if another owner's record
            // is now stored.
            if (PrefsSourceSwitchPending.owner(activity) != current.owner) return@runCatching false
            val queued = activity.client.queueOrderDetail(
                address,
                token,
                current.orderId,
                current.newCardKey,
                current.clientId,
                current.sheetId,
                current.warehouseFilter,
            )
            val detail = queued.second
            // Null when the line is absent or listed more than once; both fail the match.
            val line = detail?.lines?.singleOrNull { it.lineId == current.lineId }
            // Every saved field must agree, down to the line's card key equalling the new key.
            val materialized = queued.first &&
                detail != null &&
                detail.id == current.orderId &&
                detail.clientId == current.clientId &&
                detail.warehouseCode == current.warehouse &&
                line != null &&
                line.productId == current.productId &&
                line.stockId == current.toStockId &&
                line.required == current.qty &&
                line.summaryCardKey == current.newCardKey
            if (materialized) switchedOrder = detail
            materialized
        }.getOrDefault(false)
        activity.runOnUiThread {
            // A newer load or a destroyed activity makes this result stale, so it is dropped.
            if (activity.isDestroyed || generation != activity.loadGeneration) return@runOnUiThread
            if (PrefsSourceSwitchPending.owner(activity) != pending.owner) return@runOnUiThread
            activity.changingOrder = false
            // If clearing the stored record fails, the else branch runs and the switch stays
            // unverified.
            if (materialized && switchedOrder != null && PrefsSourceSwitchPending.clear(activity, current)) {
                activity.summaryCardKey = current.newCardKey
                activity.rememberPickingContext()
                activity.intent.putExtra("summaryCardKey", activity.summaryCardKey)
                activity.switchUnverified = false
                activity.result.text = "Новый короб подтверждён сервером. Продолжайте сборку"
                activity.renderOrder(true, switchedOrder!!, false)
            } else {
                activity.switchUnverified = true
                activity.result.text = error
            }
            activity.updateFlushButton()
        }
    }
}
