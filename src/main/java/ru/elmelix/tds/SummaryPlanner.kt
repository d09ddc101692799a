/*
 * Pages through the catalog of the request's summary card until the collector reports no next
 * cursor, then plans quantity steps from the collected lines. It reads order details once per
 * distinct order in the plan and builds the queued requests from them. The requests come back
 * paired with a flag that says whether to send them as a group. budget.checkActive() runs around
 * each network call, so an inactive budget is noticed right after each call.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PickExecutionClient
import ru.elmelix.tds.core.PickExecutionCollector
import ru.elmelix.tds.core.PickQuantityPlan
import ru.elmelix.tds.core.PickQuantityReads
import ru.elmelix.tds.core.QueuedPickScan
import ru.elmelix.tds.core.ScanQueueCapacity
import ru.elmelix.tds.core.TenantAddress

/** Plans the queued quantity requests for a summary card from its full catalog of pickable lines. */
internal class SummaryPlanner(
    private val request: QueuedPickScan,
    private val filter: Int?,
    private val address: TenantAddress,
    private val token: String,
    private val total: Int,
    private val productId: String,
    private val useBatch: Boolean,
    private val activity: PickingActivity,
) : (PickQuantityReads.Budget) -> Pair<List<QueuedPickScan>, Boolean> {
    override fun invoke(budget: PickQuantityReads.Budget): Pair<List<QueuedPickScan>, Boolean> {
        val collector = PickExecutionCollector(request.summaryCardKey, filter)
        val catalogClient = PickExecutionClient(HttpUrlClient(), AndroidJson())
        var cursor: String? = null
        // The do-while fetches the first page with a null cursor, and the loop ends once
        // nextCursor is null.
        do {
            budget.checkActive()
            val response = catalogClient.page(address, token, request.summaryCardKey, cursor, filter)
            collector.append(response)
            budget.checkActive()
            cursor = collector.nextCursor
        } while (cursor != null)
        // The plan uses total - 1, while the requests below receive the full total. With total 5,
        // the plan is built for 4.
        val plan = collector.plan(total - 1)
        // A plan with more steps than the queue can hold is rejected before any order is read.
        if (plan.steps.size > ScanQueueCapacity.MAX_PENDING) {
            throw IllegalStateException("Очередь заполнена · отправьте накопленное. Код остался в поле")
        }
        // Each order is read once. Steps on orders A, A and B give two reads, limited by the
        // budget's remaining time.
        val orders = PickQuantityReads.readAll(
            plan.steps.map { it.target.orderId }.distinct(),
            budget.remainingMillis(),
        ) { orderId ->
            budget.checkActive()
            activity.client.queueOrderDetail(address, token, orderId, request.summaryCardKey, filter).also {
                budget.checkActive()
                // check throws IllegalStateException when the read flag is false, and
                // requireNotNull throws IllegalArgumentException when the detail is null.
                check(it.first)
            }.let { requireNotNull(it.second) }
        }
        budget.checkActive()
        val requests = PickQuantityPlan.requests(request, total, productId, plan, orders)
        // Because && short-circuits, capabilities are fetched only when batching is requested and
        // there are at least two requests. The group also needs quantityBatch and a matching actor
        // id.
        val useGroup = useBatch && requests.size > 1 && activity.client.receiptCapabilities(address, token).let {
            budget.checkActive()
            it.quantityBatch && it.actorId == request.receiptActorId
        }
        return requests to useGroup
    }
}
