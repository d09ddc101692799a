/*
 * Sends a partial pick-shortage report to a tenant's cabinet, or polls its status, and judges the
 * reply. Both calls run through safe, which turns any thrown exception into status 0 with an empty
 * body. They then run through answer, which marks the result terminal only when the server echoed
 * this request's identity, card context and quantities consistently. Each result is derived from a
 * single response, with no state kept between calls.
 */
package ru.elmelix.tds.core

class PartialShortageClient(
    private val http: HttpClient,
    private val json: JsonCodec,
) {
    private fun base(t: TenantAddress) = "${t.baseUrl}/api/v1/fbs/pick/partial-shortage"
    private fun auth(token: String) = mapOf("Authorization" to "Bearer $token")

    /**
     * The admit gate runs inside safe just before posting. When it returns false, nothing is sent
     * and the reply is treated as a failed call with status 0, so the result is never terminal.
     */
    fun submit(
        tenant: TenantAddress,
        token: String,
        request: PartialShortageRequest,
        admit: () -> Boolean = { true },
    ): PartialShortageResult =
        answer(request, safe {
            if (admit()) http.postJson(base(tenant), request.body, auth(token))
            else HttpResult(0, "")
        })

    fun status(
        tenant: TenantAddress,
        token: String,
        request: PartialShortageRequest,
    ): PartialShortageResult =
        answer(
            request,
            safe { http.getJson("${base(tenant)}/${request.operationId}", auth(token)) },
        )

    /**
     * Status 0 fails the httpAccepted check in answer, so a thrown call always yields a
     * non-terminal result.
     */
    private fun safe(call: () -> HttpResult): HttpResult =
        try { call() } catch (_: Exception) { HttpResult(0, "") }

    private fun answer(request: PartialShortageRequest, response: HttpResult): PartialShortageResult {
        val body = response.body
        val state = json.string(body, "state").orEmpty().ifBlank { "unknown" }
        val code = json.string(body, "code").orEmpty()
        val echoedOperation = json.string(body, "operationId")
        val echoedHash = json.string(body, "requestFingerprint")
        // Both echoes must be present and equal. A missing echo fails this match but does not
        // count as a payload mismatch below.
        val operationMatches = echoedOperation == request.operationId &&
            echoedHash == request.requestFingerprint
        val cardVersion = json.int(body, "cardContextVersion")
        val cardHash = json.string(body, "cardContextFingerprint")
        val echoedReason = json.string(body, "reportedReason")
        val expectedCard = request.cardContext
        // Without card context this check passes. With one, the reply must echo context version 1,
        // the same fingerprint and the same reason.
        val cardContextMatches = expectedCard == null || (
            cardVersion == 1 &&
                cardHash == expectedCard.fingerprint &&
                echoedReason == expectedCard.reason
            )
        // Unlike the match checks, this flags only echoed values that contradict the request, plus
        // an explicit operation_payload_mismatch code. Absent fields never set it.
        val payloadMismatch = expectedCard != null && (
            (cardVersion != null && cardVersion != 1) ||
                !cardHash.isNullOrBlank() && cardHash != expectedCard.fingerprint ||
                echoedReason != null && echoedReason != expectedCard.reason
            ) || code == "operation_payload_mismatch" ||
            !echoedOperation.isNullOrBlank() && echoedOperation != request.operationId ||
            !echoedHash.isNullOrBlank() && echoedHash != request.requestFingerprint
        // Missing counts become -1, so a missing placedQty fails quantitiesOk through the
        // non-negative check.
        val requestedQty = json.int(body, "requestedQty") ?: -1
        val placed = json.int(body, "placedQty") ?: -1
        val remaining = json.int(body, "remainingQty") ?: -1
        // For example, missingQty 5 with requestedQty 5, placedQty 3 and remainingQty 2 passes,
        // because 2 equals 5 minus 3.
        val quantitiesOk = requestedQty == request.missingQty &&
            placed >= 0 && placed <= requestedQty && remaining == requestedQty - placed
        // The state must agree with the counts. Partial with 3 of 5 placed passes because 3 lies
        // in 1 until 5, and refused with a card context also needs noEffect true.
        val stateOk = when (state) {
            "applied" -> placed == requestedQty && remaining == 0
            "partial" -> placed in 1 until requestedQty
            "refused" -> placed == 0 && (
                expectedCard == null || json.bool(body, "noEffect") == true
                )
            else -> false
        }
        // A 4xx status other than 404 is accepted only as an explicit refusal. A 404 is reported
        // separately as routeMissing.
        val httpAccepted = response.status in 200..299 ||
            (response.status in 400..499 && response.status != 404 && state == "refused")
        // Terminal needs every check above plus terminal true and pending false in the body. Any
        // failure leaves the operation open for reconcile.
        val cabinetAccepted = httpAccepted &&
            operationMatches &&
            cardContextMatches &&
            !payloadMismatch &&
            quantitiesOk &&
            stateOk &&
            json.bool(body, "terminal") == true &&
            json.bool(body, "pending") == false
        return PartialShortageResult(
            httpStatus = response.status,
            state = state,
            requestedQty = requestedQty,
            placedQty = placed,
            remainingQty = remaining,
            message = json.string(body, "text").orEmpty().ifBlank { json.string(body, "detail").orEmpty() },
            terminal = cabinetAccepted,
            bindingMismatch = payloadMismatch,
            routeMissing = response.status == 404,
            cardDoborVersion = json.int(body, "partialShortageCardDoborVersion") ?: 0,
        )
    }
}
