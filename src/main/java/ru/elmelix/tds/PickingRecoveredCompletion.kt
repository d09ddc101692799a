/*
 * Holds single-line pick scans until the server confirms them, then keeps each confirmed order
 * visible after the server's fresh list drops it. The calls go in order: remember stores the
 * request, receipt checks the server outcome against it, and reconcile turns the stored receipt
 * into a completion. After that, keep merges completed orders back into fresh lists for the same
 * scope. Four insertion-ordered collections share this state, and clear empties all of them.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PickOrder
import ru.elmelix.tds.core.PickScanOutcome
import ru.elmelix.tds.core.QueuedPickScan

internal class PickingRecoveredCompletion {
    /**
     * Returned by reconcile; order is the remembered order with its only line marked fully picked.
     */
    internal data class Done(
        val operationId: String,
        val key: String,
        val order: PickOrder,
        val clientId: Int,
        val confirmedAt: Long,
    )

    private data class Original(
        val scope: String,
        val request: QueuedPickScan,
        val order: PickOrder,
        val clientId: Int,
    )

    /**
     * Keyed by operationId and capped at 200 entries, dropping the oldest first.
     */
    private val originals = LinkedHashMap<String, Original>()
    private val receipts = LinkedHashMap<String, Done>()
    /**
     * Keyed by the length-prefixed scope plus key; the pair keeps the scope so keep can filter on
     * it.
     */
    private val completed = LinkedHashMap<String, Pair<String, Done>>()
    /**
     * Operation ids already reconciled, so a repeat is refused by both receipt and reconcile.
     */
    private val seen = LinkedHashSet<String>()

    fun clear() {
        originals.clear()
        receipts.clear()
        completed.clear()
        seen.clear()
    }

    fun remember(scope: String, request: QueuedPickScan, order: PickOrder, clientId: Int) {
        // The first remember for an operationId wins; later calls with the same id are ignored.
        if (scope.isBlank() || request.operationId.isBlank() || request.operationId in originals) return
        // Orders with zero lines or with more than one line are never remembered.
        val line = order.lines.singleOrNull() ?: return
        if (request.summaryCardKey.isBlank() ||
            line.summaryCardKey != request.summaryCardKey ||
            request.lineId.isBlank() ||
            (request.expectedStockId ?: 0) <= 0 ||
            request.qty <= 0 ||
            line.remaining != request.qty ||
            line.productId.isBlank()
        ) return
        originals[request.operationId] = Original(scope, request, order, clientId)
        // Insertion order makes the first key the oldest, so storing a 201st entry evicts the
        // earliest one.
        while (originals.size > 200) originals.remove(originals.keys.first())
    }

    fun receipt(
        scope: String,
        request: QueuedPickScan,
        outcome: PickScanOutcome,
        at: Long,
    ): Boolean {
        // An id that was never remembered, or was already evicted, gets no receipt.
        val original = originals[request.operationId] ?: return false
        // The request must equal the remembered one exactly, and the outcome must be an idempotent
        // success reporting this line fully picked.
        if (scope != original.scope ||
            request != original.request ||
            request.operationId in seen ||
            !outcome.ok ||
            !outcome.idempotent ||
            outcome.networkError ||
            outcome.stale ||
            outcome.needsRepeatConfirmation ||
            outcome.receiptOperationId != request.operationId ||
            outcome.receiptOrderId != request.orderId ||
            outcome.lineId != request.lineId ||
            !outcome.lineComplete ||
            outcome.lineQuantity <= 0 ||
            outcome.linePickedQty != outcome.lineQuantity ||
            at <= 0L
        ) return false
        val authoritative = outcome.lines ?: return false
        // Exactly one server line must match lineId; none or duplicates reject the receipt.
        val authoritativeLine = authoritative
            .filter { it.lineId == request.lineId }
            .singleOrNull() ?: return false
        val local = original.order.lines.single()
        if (authoritativeLine.stockId != request.expectedStockId ||
            authoritativeLine.productId != local.productId ||
            authoritativeLine.required != outcome.lineQuantity ||
            authoritativeLine.picked != authoritativeLine.required ||
            !authoritativeLine.done
        ) return false
        // The locally remembered line is marked as fully picked.
        val confirmedLine = local.copy(picked = local.required)
        val confirmedOrder = original.order.copy(
            lines = listOf(confirmedLine),
            serverRequired = confirmedLine.required,
            serverPicked = confirmedLine.required,
        )
        // A later valid receipt for the same operationId overwrites this one.
        receipts[request.operationId] = Done(
            operationId = request.operationId,
            key = request.summaryCardKey,
            order = confirmedOrder,
            clientId = original.clientId,
            confirmedAt = at,
        )
        return true
    }

    fun reconcile(
        scope: String,
        key: String,
        authoritativeComplete: Boolean,
        freshKeys: Set<String>,
        queueEmpty: Boolean,
    ): Done? {
        // Completes only when the server reports completion, nothing is queued, and the key has
        // left the fresh list.
        if (!authoritativeComplete || !queueEmpty || key in freshKeys) return null
        val receipt = receipts.values.firstOrNull { candidate ->
            candidate.key == key && originals[candidate.operationId]?.scope == scope
        } ?: return null
        // Both entries are removed before the seen check, so even a repeat discards its receipt.
        receipts.remove(receipt.operationId)
        originals.remove(receipt.operationId)
        if (!seen.add(receipt.operationId)) return null
        while (seen.size > 200) seen.remove(seen.first())
        // The length prefix keeps scope "ab" with key "c" ("2:abc") apart from scope "a" with key
        // "bc" ("1:abc").
        completed["${scope.length}:$scope$key"] = scope to receipt
        while (completed.size > 100) completed.remove(completed.keys.first())
        return receipt
    }

    fun keep(scope: String, fresh: List<PickOrder>): List<PickOrder> {
        val freshKeys = fresh.flatMap { it.lines }.map { it.summaryCardKey }.toSet()
        // Completed orders are appended only while no fresh line carries their key, so the
        // server's version takes over once it reappears.
        return fresh + completed.values
            .filter { it.first == scope && it.second.key !in freshKeys }
            .map { it.second.order }
    }
}
