/*
 * Sends receiving scan commands to a tenant's mobile endpoints, reads their status and posts
 * receipt repairs, then turns each server reply into a typed result. Every reply passes through
 * receipt, which accepts an outcome only when the body echoes the command's binding fields and
 * carries consistent terminal flags; anything else becomes a pending reply with retry advice.
 * readStatus and completeReceipt then combine that reply with the HTTP status and error code to
 * pick a kind, checking a terminal reply first. In this class a completion capability is built
 * only from a status read classified PENDING, and completeReceipt rejects one that does not match
 * its command.
 */
package ru.elmelix.tds.core

/**
 * Boundary client for the per-scan receiving protocol.
 *
 * The client never reconstructs an operation from lifecycle fields. It only
 * relays the fingerprint + payload produced by ReceivingCommand.body.
 */
class ReceivingCommandClient(
    private val http: HttpClient,
    private val json: JsonCodec,
) : ReceivingCommandSender, ReceivingCommandStatusReader, ReceivingReceiptCompleter {
    /**
     * All four endpoints share this prefix under the tenant's base URL.
     */
    private fun base(tenant: TenantAddress) = "${tenant.baseUrl}/api/v1/receiving/mobile"
    private fun headers(token: String) = mapOf("Authorization" to "Bearer $token")

    /**
     * Returns null for a non-200 status, a body that exactJsonFields cannot read, or a missing
     * actorId or cabinetScope, and otherwise also requires ok true and scanProtocol 2.
     */
    fun scope(tenant: TenantAddress, token: String): ReceivingCommandScope? {
        val result = http.getJson("${base(tenant)}/scan-scope", headers(token))
        if (result.status != 200) return null
        val root = json.exactFields(result.body) ?: return null
        val actorId = root.exactLong("actorId") ?: return null
        val cabinetScope = root.exactText("cabinetScope") ?: return null
        return if (root.exactFlag("ok") == true && root.exactLong("scanProtocol") == 2L &&
            actorId in 1..9_007_199_254_740_991L &&
            cabinetScope.matches(Regex("[0-9a-f]{64}"))
        ) ReceivingCommandScope(actorId, cabinetScope) else null
    }

    override fun send(
        tenant: TenantAddress,
        token: String,
        command: ReceivingCommand,
    ): ReceivingCommandReply {
        // A command created under another cabinet is never posted; the caller gets a pending reply
        // asking for the original sign-in, and no request is made.
        if (tenant.baseUrl != command.tenantBaseUrl) {
            return pending(command, "Войдите в исходный кабинет")
        }
        val result = http.postJson("${base(tenant)}/scan-commands", command.body(), headers(token))
        // On 403 the post reply is not trusted: the status is re-read, advice is forced to MANUAL
        // and the larger Retry-After wins, e.g. 5000 from the post and 2000 from the status gives
        // 5000, or null when both are null.
        if (result.status == 403) {
            val current = status(tenant, token, command)
            return current.copy(
                retryAdvice = ReceivingRetryAdvice.MANUAL,
                retryAfterMs = listOfNotNull(result.retryAfterMs, current.retryAfterMs).maxOrNull(),
            )
        }
        return receipt(result, command)
    }

    /**
     * Convenience form of readStatus that drops the kind and any completion capability.
     */
    fun status(
        tenant: TenantAddress,
        token: String,
        command: ReceivingCommand,
    ): ReceivingCommandReply = readStatus(tenant, token, command).reply

    override fun readStatus(
        tenant: TenantAddress,
        token: String,
        command: ReceivingCommand,
    ): ReceivingCommandStatus {
        if (tenant.baseUrl != command.tenantBaseUrl) {
            return ReceivingCommandStatus(
                ReceivingStatusKind.AUTH,
                pending(command, "Войдите в исходный кабинет"),
            )
        }
        val result = http.getJson(
            "${base(tenant)}/scan-commands/${command.operationId}",
            headers(token),
        )
        val reply = receipt(result, command)
        val root = json.exactFields(result.body)
        // A terminal reply wins over the HTTP status, so a bound 403 body with a verified outcome
        // still counts as TERMINAL.
        val kind = if (reply.terminal) {
            ReceivingStatusKind.TERMINAL
        } else when {
            result.status in setOf(401, 403) -> ReceivingStatusKind.AUTH
            // MISSING needs a body with exactly the keys ok and code; any extra key falls through
            // to RETRYABLE or UNVERIFIED.
            result.status == 404 &&
                root?.keys == setOf("ok", "code") &&
                root.exactFlag("ok") == false &&
                root.exactText("code") == "scan_command_not_found" ->
                ReceivingStatusKind.MISSING
            // receipt returns a pending reply for commandState "pending", so this branch is
            // reached with a non-terminal reply and re-checks every flag and the binding strictly
            // before offering completion.
            result.status == 200 &&
                root != null &&
                root.binding(command) &&
                root.exactText("commandState") == "pending" &&
                root.exactFlag("ok") == true &&
                root.exactFlag("accepted") == false &&
                root.exactFlag("terminal") == false &&
                root.exactFlag("retryable") == true &&
                root.exactText("code") == "scan_outcome_pending" ->
                ReceivingStatusKind.PENDING
            reply.retryAdvice != ReceivingRetryAdvice.MANUAL -> ReceivingStatusKind.RETRYABLE
            else -> ReceivingStatusKind.UNVERIFIED
        }
        return ReceivingCommandStatus(
            kind = kind,
            reply = reply,
            completion = if (kind == ReceivingStatusKind.PENDING) {
                // checkNotNull cannot fail here, because the PENDING branch required root != null.
                ReceivingReceiptCompletionCapability.fromValidatedPending(checkNotNull(root), command)
            } else null,
        )
    }

    override fun completeReceipt(
        tenant: TenantAddress,
        token: String,
        command: ReceivingCommand,
        capability: ReceivingReceiptCompletionCapability,
    ): ReceivingReceiptCompletionResult {
        if (tenant.baseUrl != command.tenantBaseUrl) {
            return ReceivingReceiptCompletionResult(
                ReceivingReceiptCompletionKind.AUTH,
                pending(command, "Войдите в исходный кабинет"),
            )
        }
        // A capability taken from a different command is refused locally as HELD, without a
        // request.
        if (!capability.matches(command)) {
            return ReceivingReceiptCompletionResult(
                ReceivingReceiptCompletionKind.HELD,
                pending(command, "Подтверждение относится к другому скану"),
            )
        }
        // The repair body nests the command's own body unchanged, with repairProtocol 1 and the
        // plan digest the capability recorded.
        val body = """{"repairProtocol":1,"command":${command.body()},""" +
            """"expectedPlanDigest":"${capability.planDigest}"}"""
        val result = http.postJson(
            "${base(tenant)}/scan-commands/${command.operationId}/repair",
            body,
            headers(token),
        )
        val reply = receipt(result, command)
        val root = json.exactFields(result.body)
        // An error code is read only from an exact {ok, code} body with ok false, so a bound
        // outcome body never supplies one.
        val code = if (root?.keys == setOf("ok", "code") && root.exactFlag("ok") == false) {
            root.exactText("code")
        } else null
        return ReceivingReceiptCompletionResult(
            kind = when {
                // Order matters: a verified terminal outcome is reported even when the status is
                // 401, 403, 404 or 409.
                reply.terminal -> ReceivingReceiptCompletionKind.TERMINAL
                result.status in setOf(401, 403) -> ReceivingReceiptCompletionKind.AUTH
                result.status == 404 && code == "scan_repair_evidence_missing" ->
                    ReceivingReceiptCompletionKind.EVIDENCE_MISSING
                result.status == 409 && code == "scan_repair_plan_changed" ->
                    ReceivingReceiptCompletionKind.PLAN_CHANGED
                (result.status == 409 && code in setOf(
                    "scan_repair_evidence_unavailable",
                    "scan_cabinet_changed",
                )) || (result.status == 422 && code == "invalid_scan_repair") ->
                    ReceivingReceiptCompletionKind.HELD
                // Unrecognised failures are RETRYABLE only when receipt gave transient or
                // rate-limit advice.
                reply.retryAdvice != ReceivingRetryAdvice.MANUAL ->
                    ReceivingReceiptCompletionKind.RETRYABLE
                else -> ReceivingReceiptCompletionKind.UNVERIFIED
            },
            reply = reply,
        )
    }

    /**
     * Builds a non-terminal PENDING reply that echoes the command's operationId and fingerprint,
     * so callers can still match it to the stored scan.
     */
    private fun pending(
        command: ReceivingCommand,
        message: String = "Результат не подтверждён. Скан сохранён",
        networkError: Boolean = false,
    ): ReceivingCommandReply = ReceivingCommandReply(
        operationId = command.operationId,
        fingerprint = command.fingerprint,
        state = ReceivingCommandState.PENDING,
        step = ReceivingStep(ok = false, message = message, networkError = networkError),
    )

    /**
     * Yields a DONE, SUPERSEDED or REJECTED reply only when every check below passes; any failed
     * check falls back to unknown, which keeps the scan pending.
     */
    private fun receipt(
        result: HttpResult,
        command: ReceivingCommand,
    ): ReceivingCommandReply {
        fun unknown(root: Map<String, ExactJsonField>? = null): ReceivingCommandReply {
            val pendingReply = pending(command, networkError = result.status == 0)
            // Advice uses receivedStatus when it is non-null and status otherwise; a status of 0
            // also marks the step as a network error.
            val outcomeStatus = result.receivedStatus ?: result.status
            val advice = when {
                outcomeStatus == 0 -> ReceivingRetryAdvice.TRANSIENT
                outcomeStatus == 429 -> ReceivingRetryAdvice.RATE_LIMIT
                // A 503 counts as transient only with a positive Retry-After and a body that is
                // exactly the single detail message; a bare 503 gets MANUAL.
                outcomeStatus == 503 && result.status == 503 && (result.retryAfterMs ?: 0L) > 0L &&
                    root?.keys == setOf("detail") &&
                    root.exactText("detail") == "Сервер обновляется, повторите через несколько секунд" ->
                    ReceivingRetryAdvice.TRANSIENT
                outcomeStatus in setOf(502, 504) -> ReceivingRetryAdvice.TRANSIENT
                else -> ReceivingRetryAdvice.MANUAL
            }
            // Retry-After is copied through even when the advice is MANUAL.
            return pendingReply.copy(retryAdvice = advice, retryAfterMs = result.retryAfterMs)
        }

        val root = json.exactFields(result.body) ?: return unknown()
        if (!root.binding(command)) return unknown(root)
        val state = root.exactText("commandState") ?: return unknown(root)
        if (state == "pending") return unknown(root)
        val terminal = root.exactFlag("terminal") == true &&
            root.exactFlag("retryable") == false
        if (!terminal) return unknown(root)
        val outcomeCode = root.exactLong("outcomeHttpCode") ?: return unknown(root)
        // The HTTP status must be 200 or equal outcomeHttpCode, e.g. 409 with outcome 409 passes,
        // while 500 with outcome 409 falls back to unknown.
        if (result.status != 200 && result.status.toLong() != outcomeCode) {
            return unknown(root)
        }
        val ok = root.exactFlag("ok") ?: return unknown(root)
        val accepted = root.exactFlag("accepted") ?: return unknown(root)
        val optionalFlags = listOf("stockApplied", "targetDeleted", "countSuperseded")
        // An optional flag may be absent, but when present it must read as a flag.
        if (optionalFlags.any { it in root && root.exactFlag(it) == null }) {
            return unknown(root)
        }
        // The message comes from error, then message, then an empty string.
        val error = root.exactText("error") ?: root.exactText("message").orEmpty()
        // Success requires done with outcome 200, ok and accepted, acceptedQty equal to
        // command.qty, a positive productId, a productName, and both counts within
        // 0..2_147_483_647 so the later toInt calls keep their values.
        val successState = state == "done" && outcomeCode == 200L &&
            ok && accepted &&
            root.exactLong("acceptedQty") == command.qty.toLong() &&
            (root.exactLong("productId") ?: 0L) > 0L &&
            root.exactText("productName") != null &&
            root.exactLong("currentScanCount") in 0..2_147_483_647L &&
            root.exactLong("totalScanned") in 0..2_147_483_647L &&
            root.exactFlag("targetDeleted") != true &&
            when (command.mode) {
                // Inventory success must apply stock, state whether the count was superseded, and
                // use count mode first, add or new; other modes must not set any optional flag.
                ReceivingCommandMode.INVENTORY ->
                    root.exactFlag("stockApplied") == true &&
                        root.exactFlag("countSuperseded") != null &&
                        root.exactText("inventoryCountMode") in setOf("first", "add", "new")
                else -> optionalFlags.all { root.exactFlag(it) != true }
            }
        // An accepted inventory scan whose count a newer one replaced resolves to SUPERSEDED
        // rather than DONE.
        val newerCountKept = successState && root.exactFlag("countSuperseded") == true
        val resolvedState = if (successState) {
            if (newerCountKept) ReceivingCommandState.SUPERSEDED else ReceivingCommandState.DONE
        } else when {
            // A rejection must deny everything: no flag set and acceptedQty absent or zero.
            state == "rejected" &&
                outcomeCode in setOf(400L, 404L, 409L, 422L) &&
                !ok && !accepted &&
                optionalFlags.all { root.exactFlag(it) != true } &&
                (!root.containsKey("acceptedQty") || root.exactLong("acceptedQty") == 0L) ->
                ReceivingCommandState.REJECTED
            // Only an inventory command can come back superseded with 409, and then stock must
            // have been applied and the target deleted.
            state == "superseded" &&
                command.mode == ReceivingCommandMode.INVENTORY &&
                outcomeCode == 409L &&
                !ok && !accepted &&
                root.exactFlag("stockApplied") == true &&
                root.exactFlag("targetDeleted") == true ->
                ReceivingCommandState.SUPERSEDED
            else -> return unknown(root)
        }
        // Only DONE reports ok and command.qty as accepted, so a SUPERSEDED reply shows
        // acceptedQty 0 even after stock was applied.
        return ReceivingCommandReply(
            operationId = command.operationId,
            fingerprint = command.fingerprint,
            state = resolvedState,
            step = ReceivingStep(
                ok = resolvedState == ReceivingCommandState.DONE,
                message = error,
                acceptedQty = if (resolvedState == ReceivingCommandState.DONE) command.qty else 0,
                productId = root.exactLong("productId")?.toString().orEmpty(),
                productName = root.exactText("productName").orEmpty(),
                productImage = root.exactText("productImage").orEmpty(),
                currentScanCount = (root.exactLong("currentScanCount") ?: 0L).toInt(),
                totalScanned = (root.exactLong("totalScanned") ?: 0L).toInt(),
            ),
            retryAfterMs = result.retryAfterMs,
        )
    }

    /**
     * Checks that the body echoes every identifying field of the command; a null locationId
     * requires an explicit JSON null, so a missing key fails the binding.
     */
    private fun Map<String, ExactJsonField>.binding(command: ReceivingCommand): Boolean =
        exactLong("scanProtocol") == 2L &&
            exactText("operationId") == command.operationId &&
            exactText("fingerprint") == command.fingerprint &&
            exactText("cabinetScope") == command.cabinetScope &&
            exactText("scanMode") == command.mode.wire &&
            exactLong("actorId") == command.actorId &&
            exactText("sessionId") == command.sessionId &&
            exactLong("palletId") == command.palletId.toLong() &&
            if (command.locationId == null) this["locationId"] == ExactJsonField.Null
            else exactLong("locationId") == command.locationId.toLong()
}
