package ru.elmelix.tds.core

import java.util.HashSet
import java.util.LinkedHashMap

/**
 * Состояние сканирования в рамках выбранной карточки. Исключает три расхождения:
 *
 * - прочитанный снимок не пишет в другое окно, открытое за время HTTP-вызова;
 * - завершённую карточку нельзя потерять между страницами;
 * - ретрай одного `operationId` не двигает счётчик повторно.
 */
class PickSelectedScanSession {
    /**
     * Grows on a scope change and on each applied confirmation. snapshotStillCurrent compares it
     * with the value read before a call.
     */
    var revision: Long = 0L
        private set

    private var scope: String? = null
    private val acknowledged = HashSet<String>()
    private val completed = LinkedHashMap<String, PickOrder>()

    fun enterScope(value: String) {
        // Re-entering the same scope keeps the completed cards and the revision.
        if (scope == value) return
        scope = value
        // Completed cards belong to one scope and are dropped when it changes.
        completed.clear()
        revision += 1L
    }

    /** Цель скана — выделенная карточка, если код входит в её штрихкоды. */
    fun selectedTarget(cards: List<PickBoard.Card>, key: String, code: String): PickBoard.Card? {
        val card = PickSelecting.scanTarget(cards, key) ?: return null
        return if (PickBarcodes.codes(card.barcode, card.mpBarcodes, card.cardBarcodes)
                .any { PickBarcodes.same(it.value, code) }) card else null
    }

    /**
     * Применяет подтверждённый скан. Повторный `operationId` второй прибавки
     * не даёт.
     */
    fun applyConfirmed(
        orders: List<PickOrder>,
        key: String,
        qty: Int,
        operationId: String,
    ): List<PickOrder> {
        if (qty <= 0 || key.isBlank() || operationId.isBlank()) return orders
        // acknowledged is never cleared, even on a scope change, so an operationId counts once per
        // session object.
        if (!acknowledged.add(operationId)) return orders
        // Bumped only after the checks, so rejected input and duplicates leave earlier snapshots
        // current.
        revision += 1L
        var next = PickSummaryBoard.applyScannedUnits(orders, key, qty)
        for (order in next) {
            // Only the first line decides the card key and done state. Orders without lines are
            // skipped.
            val line = order.lines.firstOrNull() ?: continue
            if (line.summaryCardKey == key && line.done) {
                // A later done order with the same key replaces the earlier one.
                completed[key] = order
            }
        }
        return next
    }

    /**
     * Исходы, после которых локальное состояние могло разойтись с сервером
     * и его нужно сверить заново.
     */
    fun needsReconcile(outcome: PickScanOutcome): Boolean =
        outcome.networkError || outcome.idempotent || outcome.stale ||
            outcome.code in setOf(
                "target_source_changed",
                "target_card_changed",
                "target_line_disputed",
                "target_line_completed",
                "target_line_unavailable",
            )

    fun snapshotStillCurrent(startedRevision: Long): Boolean = revision == startedRevision

    fun mergePage(current: List<PickOrder>, page: List<PickOrder>): List<PickOrder> {
        val visible = current.mapNotNull { it.lines.firstOrNull()?.summaryCardKey }.filter { it.isNotBlank() }.toSet()
        // Page orders whose card key is already shown are dropped. Orders without lines or with a
        // blank key are always appended.
        val appended = page.filter { order ->
            val key = order.lines.firstOrNull()?.summaryCardKey ?: return@filter true
            key !in visible
        }
        return keepCompleted(current + appended)
    }

    fun keepCompleted(fresh: List<PickOrder>): List<PickOrder> {
        val present = fresh.mapNotNull { it.lines.firstOrNull()?.summaryCardKey }.filter { it.isNotBlank() }.toSet()
        // A completed card is re-added only when the fresh list lacks its key, so the server copy
        // wins. Local copies go at the end.
        val local = completed.filterKeys { it !in present }.values.toList()
        return fresh + local
    }
}
