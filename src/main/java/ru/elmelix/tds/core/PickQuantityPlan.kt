/*
 * Decides whether a first single-unit scan may open quantity entry, then turns the rest of the
 * quantity into one manual_qty request per plan step. canOpen checks the first scan against its
 * server outcome. requests checks the plan, the loaded orders and each target line against that
 * scan, then copies the scan once per step. Any mismatch throws from require instead of returning
 * a partial list.
 */
package ru.elmelix.tds.core

/** Разбивает количественный скан на набор ручных операций по плану исполнения. */
object PickQuantityPlan {
    /** Можно ли открыть ввод количества после первого скана; idempotent-ответ принимается только для той же операции и строки. */
    fun canOpen(
        mode: PickScanMode,
        first: QueuedPickScan,
        outcome: PickScanOutcome,
        aggregateRemaining: Int,
        expectedProductId: String? = null,
    ): Boolean {
        // Only a plain scan of exactly one unit in QTY mode with units still remaining qualifies;
        // for example, aggregateRemaining 0 or a first qty of 2 returns false.
        if (mode != PickScanMode.QTY || first.method != "scan" || first.qty != 1 || aggregateRemaining <= 0) return false
        if (!outcome.ok || outcome.networkError || outcome.stale || outcome.needsRepeatConfirmation) return false
        if (!outcome.idempotent) return true
        // A null lines list gives false through the == true comparison; the product is matched
        // only when expectedProductId is given.
        return outcome.receiptOperationId == first.operationId && outcome.receiptOrderId == first.orderId &&
            outcome.lineId == first.lineId &&
            outcome.lines?.any { l ->
                l.lineId == first.lineId && l.stockId == first.expectedStockId &&
                    (expectedProductId == null || l.productId == expectedProductId)
            } == true
    }

    /**
     * The first unit is already counted, so total 5 needs steps summing to 4. For example, steps
     * of 3 and 1 on two orders yield two requests, and every other field comes from first.
     */
    fun requests(
        first: QueuedPickScan,
        total: Int,
        productId: String,
        plan: PickExecutionPlan,
        details: List<PickOrder>,
    ): List<QueuedPickScan> {
        require(first.method == "scan" && first.qty == 1 && total > 1)
        require(first.summaryCardKey.isNotBlank() && first.summaryCardKey == plan.cardKey)
        // Первая единица уже учтена сканом, план покрывает остальные.
        require(plan.requestedQty == total - 1 && plan.steps.sumOf { it.qty.toLong() } == (total - 1).toLong())
        // There must be one detail per distinct target order. Duplicate ids fail the size check
        // after associateBy, and a missing order fails at requireNotNull.
        require(plan.steps.isNotEmpty() && details.size == plan.steps.map { it.target.orderId }.distinct().size)
        require(productId.isNotBlank() && first.expectedStockId != null)
        val ordersById = details.associateBy { it.id }
        require(ordersById.size == details.size)
        return plan.steps.map { step ->
            val target = step.target
            require(target.stockId == first.expectedStockId && target.productId == productId)
            val order = requireNotNull(ordersById[target.orderId])
            require(plan.clientId == null || (order.clientId == plan.clientId))
            val line = order.lines.single { it.lineId == target.lineId }
            require(line.summaryCardKey == plan.cardKey && line.stockId == target.stockId && line.productId == productId)
            // A step may take at most the line's remaining quantity, and only from an open line
            // that allows manual quantity; single above throws if the line is absent or repeated.
            require(!line.done && line.manualQtyAllowed && step.qty > 0 && step.qty <= line.remaining)
            require(PickBarcodes.codes(line.barcode, line.mpBarcodes, line.cardBarcodes).any { it.value == target.barcode })
            first.copy(
                orderId = target.orderId,
                barcode = target.barcode,
                qty = step.qty,
                method = "manual_qty",
                operationId = step.operationId,
                lineId = target.lineId,
                expectedStockId = target.stockId,
                simplePacking = target.simplePacking,
            )
        }.also { operations ->
            require(operations.map { it.operationId }.distinct().size == operations.size)
        }
    }
}
