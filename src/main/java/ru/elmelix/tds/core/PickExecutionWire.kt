/*
 * Turns a PickExecutionPlan and session id into JSON with a fixed key order, and parses that JSON
 * back. decode reads fields through JsonCodec, rebuilds the plan and checks it. It then re-encodes
 * the plan and requires the result to equal the payload exactly, so reordered keys, extra keys or
 * different formatting are all rejected. body builds the JSON for one step's request. encode, body
 * and decode all rely on the same quote helper for escaping strings.
 */
package ru.elmelix.tds.core

import java.util.UUID

object PickExecutionWire {
    /**
     * Escapes quotes, backslashes and control characters below 32; all other characters, including
     * non-ASCII ones, are copied unchanged.
     */
    private fun String.quote(): String = buildString {
        append('"')
        for (ch in this@quote) when (ch) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> if (ch.code < 32) append("\\u%04x".format(ch.code)) else append(ch)
        }
        append('"')
    }
    fun encode(plan: PickExecutionPlan, sessionId: String): String = buildString {
        append("{\"cardKey\":").append(plan.cardKey.quote()).append(",\"requestedQty\":").append(plan.requestedQty)
        append(",\"actorId\":").append(plan.actorId).append(",\"clientId\":").append(plan.clientId)
        append(",\"sheetId\":").append(plan.sheetId).append(",\"warehouseCode\":").append(plan.warehouseCode.quote())
        append(",\"sessionId\":").append(sessionId.quote()).append(",\"steps\":[")
        // simplePacking is written only when true, and decode treats a missing key as false, so a
        // plan encoded here re-encodes to the same text.
        append(plan.steps.joinToString(",") { "{\"orderId\":${it.target.orderId},\"lineId\":${it.target.lineId.quote()},\"stockId\":${it.target.stockId},\"productId\":${it.target.productId.quote()},\"barcode\":${it.target.barcode.quote()},\"remaining\":${it.target.remaining}${if (it.target.simplePacking) ",\"simplePacking\":true" else ""},\"qty\":${it.qty},\"operationId\":${it.operationId.quote()}}" })
        append("]}")
    }
    /**
     * method and manualPick are fixed values; expectedStockId carries the target's stockId.
     */
    fun body(step: PickExecutionStep, sessionId: String, cardKey: String): String =
        "{\"summaryCardKey\":${cardKey.quote()},\"barcode\":${step.target.barcode.quote()},\"qty\":${step.qty},\"method\":\"manual_done\",\"manualPick\":true,\"operationId\":${step.operationId.quote()},\"sessionInstanceId\":${sessionId.quote()},\"lineId\":${step.target.lineId.quote()},\"expectedStockId\":${step.target.stockId}}"
    fun decode(payload: String, json: JsonCodec): Pair<PickExecutionPlan, String> {
        val sessionId = json.string(payload, "sessionId") ?: error("Missing session")
        // Missing or non-numeric numbers become 0 and missing strings become empty, so the checks
        // below reject them rather than failing here.
        val steps = json.objects(payload, "steps").map { m -> PickExecutionStep(PickExecutionTarget(
            m["orderId"]?.toIntOrNull() ?: 0, m["lineId"].orEmpty(), m["stockId"]?.toIntOrNull() ?: 0, m["productId"].orEmpty(), m["barcode"].orEmpty(), m["remaining"]?.toIntOrNull() ?: 0, m["simplePacking"] == "true"), m["qty"]?.toIntOrNull() ?: 0, m["operationId"].orEmpty()) }
        val plan = PickExecutionPlan(json.string(payload, "cardKey").orEmpty(), json.int(payload, "requestedQty") ?: 0, steps,
            json.int(payload, "actorId") ?: 0, json.int(payload, "clientId"), json.int(payload, "sheetId"), json.string(payload, "warehouseCode").orEmpty())
        require(plan.cardKey.isNotBlank() && plan.requestedQty > 0 && steps.isNotEmpty() && plan.actorId > 0)
        // The sum is taken as Long so it cannot overflow; for example, steps of 2 and 3 require
        // requestedQty 5.
        require(steps.sumOf { it.qty.toLong() } == plan.requestedQty.toLong())
        // Each (orderId, lineId) pair may appear in only one step.
        require(steps.map { it.target.orderId to it.target.lineId }.distinct().size == steps.size)
        require(steps.map { it.operationId }.distinct().size == steps.size)
        // qty must lie between 1 and remaining. operationId must already be a lowercase canonical
        // UUID; a malformed one makes fromString throw.
        require(steps.all { it.target.orderId > 0 && it.target.lineId.isNotBlank() && it.target.hasValidSource && it.target.productId.isNotBlank() && it.target.barcode.isNotBlank() && it.qty in 1..it.target.remaining && UUID.fromString(it.operationId).toString() == it.operationId })
        // The payload must be exactly the canonical encoding of the decoded plan.
        require(encode(plan, sessionId) == payload) { "Pending plan changed" }
        return plan to sessionId
    }
}
