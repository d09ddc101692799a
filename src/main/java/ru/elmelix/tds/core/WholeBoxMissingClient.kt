/*
 * Calls the tenant's whole-box-missing HTTP endpoints and turns their JSON answers into preview
 * and result objects. preview and actor read server state before anything changes. submit posts a
 * saved request, and status reads it back by operation id; both pass the response to the same
 * answer routine. safe turns transport exceptions into status 0 with an empty body, so callers get
 * a non-2xx result instead of an exception. The success flags that answer builds require the
 * response to echo the request's operation id, fingerprint and actor.
 */
package ru.elmelix.tds.core

import java.net.URLEncoder

class WholeBoxMissingClient(
    private val http: HttpClient,
    private val json: JsonCodec,
) {
    private fun base(tenant: TenantAddress): String =
        "${tenant.baseUrl}/api/v1/fbs/pick/whole-box-missing"

    private fun auth(token: String): Map<String, String> = mapOf("Authorization" to "Bearer $token")

    fun preview(
        tenant: TenantAddress,
        token: String,
        orderId: Int,
        lineId: String,
    ): WholeBoxMissingPreview {
        // Rejects a non-positive order id or a blank line id with IllegalArgumentException before
        // any network call.
        require(orderId > 0 && lineId.isNotBlank())
        val response = safe {
            // lineId is free text placed in the query string, so it is URL-encoded as UTF-8;
            // orderId is an Int and needs no encoding.
            http.getJson("${base(tenant)}/preview?orderId=$orderId&lineId=${
                URLEncoder.encode(
                    lineId,
                    "UTF-8"
                )
            }", auth(token))
        }
        val box = json.objectFields(response.body, "box")
        // A missing or non-numeric actor or place becomes 0, which then fails the positivity
        // checks in canFreeze.
        val actor = json.objectFields(response.body, "scope")["actorId"]?.toIntOrNull() ?: 0
        val place = box["storagePlaceId"]?.toIntOrNull() ?: 0
        val barcode = box["barcode"].orEmpty()
        val planned = json.int(response.body, "plannedStocks") ?: 0
        val type = box["type"].orEmpty()
        val volume = box["volume"].orEmpty()
        // The container must be marked box in type or volume, neither field may say pallet, and it
        // must not be a direct cell; for example, type=box with volume=pallet is rejected.
        val containerOk = (type.equals("box", true) || volume.equals("box", true)) &&
                !type.equals("pallet", true) && !volume.equals("pallet", true) &&
                box["isCellDirect"] != "true"
        // Every condition must hold: a 2xx status, ok and canFreezeWholeBox both true, a positive
        // actor, place and planned count, and a barcode. The status 0 that safe produces makes
        // this false.
        val canFreeze =
            response.status in 200..299 && json.bool(response.body, "ok") == true && json.bool(
                response.body,
                "canFreezeWholeBox"
            ) == true && actor > 0 && place > 0 && barcode.isNotBlank() && planned > 0 && containerOk
        // A non-blank server detail always wins; the fixed explanation is used only when freezing
        // is refused.
        val detail = json.string(response.body, "detail").orEmpty().ifBlank {
            if (!canFreeze) "Целый физический короб не подтверждён. Паллета, ячейка и неизвестный источник не подходят" else ""
        }
        return WholeBoxMissingPreview(
            orderId, lineId, canFreeze, actor, barcode, place, planned,
            type, volume, box["address"].orEmpty(),
            json.string(response.body, "code").orEmpty(), detail,
            json.int(response.body, "sourceStockId") ?: 0
        )
    }

    /**
     * Unlike preview, this call is not wrapped in safe, so transport errors propagate. A non-2xx
     * status fails check with IllegalStateException, and a missing actor fails require.
     */
    fun actor(tenant: TenantAddress, token: String): Int {
        val response = http.getJson("${base(tenant)}/scope", auth(token))
        check(response.status in 200..299) { "Whole-box scope unavailable" }
        val actor =
            json.objectFields(response.body, "scope")["actorId"]?.toIntOrNull() ?: 0
        require(actor > 0)
        return actor
    }

    /**
     * Posts the request body. The result is judged against the actor the caller passes in, not one
     * read here.
     */
    fun submit(
        t: TenantAddress,
        token: String,
        r: WholeBoxMissingRequest,
        actor: Int
    ): WholeBoxMissingResult =
        answer(r, actor, safe { http.postJson(base(t), r.body, auth(token)) })

    /**
     * Reads the operation back by its id without resending the body, so an earlier submit can be
     * checked.
     */
    fun status(
        t: TenantAddress,
        token: String,
        r: WholeBoxMissingRequest,
        actor: Int
    ): WholeBoxMissingResult =
        answer(
            r,
            actor,
            safe { http.getJson("${base(t)}/${r.operationId}", auth(token)) })

    /**
     * Any exception becomes status 0 with an empty body, so every 2xx check downstream fails.
     */
    private fun safe(call: () -> HttpResult): HttpResult =
        try {
            call()
        } catch (_: Exception) {
            HttpResult(0, "")
        }

    private fun answer(
        req: WholeBoxMissingRequest,
        actor: Int,
        res: HttpResult
    ): WholeBoxMissingResult {
        val opId = json.string(res.body, "operationId")
        val fp = json.string(res.body, "requestFingerprint")
        val responseActor = json.objectFields(res.body, "scope")["actorId"]?.toIntOrNull()
        val code = json.string(res.body, "code").orEmpty()
        // && binds tighter than ||. A mismatch is flagged when the server reports a payload
        // mismatch, or when it echoes an operation id, fingerprint or actor that differs from the
        // request's; absent or blank echoes do not count.
        val mismatch =
            code == "operation_payload_mismatch" || opId?.isNotBlank() == true && opId != req.operationId || fp?.isNotBlank() == true && fp != req.requestFingerprint || responseActor != null && responseActor != actor
        // same compares the echoes directly, so an absent echo that mismatch ignores still fails
        // same whenever the request holds a value.
        val same = opId == req.operationId && fp == req.requestFingerprint && responseActor == actor && !mismatch
        // -1 marks a missing count, so it can never pass planned > 0.
        val planned = json.int(res.body, "plannedStocks") ?: -1
        val confirmed = json.int(res.body, "confirmedStocks") ?: -1
        val lineState = json.string(res.body, "state").orEmpty()
        val resolution = json.string(res.body, "resolutionStatus").orEmpty()
        // A full freeze needs the server flag and every planned stock confirmed, for example
        // planned 3 and confirmed 3.
        val fullReturned = json.bool(res.body, "boxFrozenComplete") == true &&
                planned > 0 && confirmed == planned
        val appliedAndConfirmed = same && res.status in 200..299 && json.bool(
            res.body,
            "ok"
        ) == true && lineState == "applied" && json.bool(
            res.body,
            "terminal"
        ) == true && json.string(res.body, "selectedLineState") == "confirmed"
        // Terminal once the operation is applied and the box is fully frozen or the shortage is resolved.
        val complete =
            appliedAndConfirmed && (fullReturned || resolution == "resolved" || resolution == "partially_resolved")
        val detail = json.string(res.body, "detail").orEmpty()
        // The partial flag needs 0 < confirmed < planned plus boxPartiallyFrozen, for example 2 of
        // 3. The last flag comes only from HTTP 404, whatever the body says.
        return WholeBoxMissingResult(
            res.status,
            lineState,
            code,
            detail,
            planned,
            confirmed,
            json.objectFields(res.body, "box")["barcode"].orEmpty(),
            appliedAndConfirmed && fullReturned,
            same && res.status in 200..299 && planned > 0 && confirmed in 1..<planned && json.bool(
                res.body,
                "boxPartiallyFrozen"
            ) == true,
            resolution,
            complete,
            mismatch,
            res.status == 404
        )
    }
}
