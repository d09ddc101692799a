/*
 * Posts the steps of a pending pick plan to the server one scan at a time, resuming from a stored
 * cursor. prepare stores the encoded plan; run reloads it, checks tenant, operator and card, then
 * sends each remaining step. The store is advanced after each confirmed response, and any
 * rejection or storage failure returns early with a message, keeping the cursor for a later run.
 */
package ru.elmelix.tds.core

/** Durable sequential executor: each confirmed scan is persisted before the cursor advances. */
class PickExecutionRunner(
    private val http: HttpClient,
    private val json: JsonCodec,
    private val store: PickExecutionStore
) {
    companion object {
        /**
         * Shared by every runner instance, so only one plan executes at a time.
         */
        private val RUN_LOCK = Any()
    }

    fun prepare(tenant: TenantAddress, plan: PickExecutionPlan, sessionId: String): Boolean {
        val encoded = PickExecutionWire.encode(plan, sessionId)
        // Decoding right away fails early on a plan that could not be read back.
        PickExecutionWire.decode(encoded, json)
        // Returns false without saving when another plan is already pending.
        return store.read() == null && store.save(SavedPickExecution(tenant.baseUrl, encoded))
    }

    fun run(
        tenant: TenantAddress, token: String, progress: (PickExecutionProgress) -> Unit = {}
    ): PickExecutionProgress = synchronized(RUN_LOCK) { runLocked(tenant, token, progress) }

    private fun runLocked(
        tenant: TenantAddress, token: String, progress: (PickExecutionProgress) -> Unit
    ): PickExecutionProgress {
        var saved = requireNotNull(store.read())
        require(saved.tenantBaseUrl == tenant.baseUrl) { "Pending plan belongs to another cabinet" }
        val (plan, sessionId) = PickExecutionWire.decode(saved.payload, json)
        // next equals steps.size when every step is done but the plan was not yet cleared.
        require(saved.next in 0..plan.steps.size) { "Failed requirement." }
        // Check that the current page still belongs to the same operator and card before resuming.
        PickExecutionClient(http, json).page(
            tenant, token, plan.cardKey, clientId = plan.clientId, sheetId = plan.sheetId,
            warehouseCode = plan.warehouseCode
        ).also {
            require(it.actorId == plan.actorId && it.cardKey == plan.cardKey) { "Pending plan belongs to another operator" }
        }
        while (saved.next < plan.steps.size) {
            val step = plan.steps[saved.next]
            val result = try {
                http.postJson(
                    tenant.baseUrl + "/api/v1/fbs/orders/${step.target.orderId}/pick/scan",
                    PickExecutionWire.body(step, sessionId, plan.cardKey),
                    mapOf("Authorization" to "Bearer $token")
                )
            } catch (e: Exception) {
                // Transport errors become status 0, which the check below rejects.
                HttpResult(0, "")
            }
            // A step counts only when the server echoes the same lineId; otherwise the cursor
            // stays and this step is retried next run.
            if (result.status !in 200..299 || json.bool(result.body, "ok") != true || json.string(
                    result.body, "lineId"
                ) != step.target.lineId
            ) {
                return state(
                    plan, saved, "Сборка не подтверждена для заказа #${step.target.orderId}. План сохранён; повтор использует тот же ключ"
                )
            }
            if (!store.advance(saved.payload, saved.next)) return state(
                plan, saved, "Ответ получен; сохранение прогресса не подтверждено. Повтор безопасен с тем же ключом"
            )
            saved = saved.copy(next = saved.next + 1)
            progress(state(plan, saved))
        }
        if (!store.clear(saved.payload)) return state(
            plan, saved, "Сборка подтверждена; сохранённый план ещё не очищен"
        )
        return state(plan, saved, complete = true)
    }

    /**
     * Confirmed qty sums the first next steps: with quantities 2, 3, 5 and next 2 it reports 5.
     */
    private fun state(
        plan: PickExecutionPlan, saved: SavedPickExecution, message: String = "", complete: Boolean = false
    ) = PickExecutionProgress(
        saved.next, plan.steps.size, plan.steps.take(saved.next).sumOf { it.qty }, plan.requestedQty, complete, message
    )
}
