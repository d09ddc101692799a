/*
 * A client for a packing-session HTTP API, with one session per path under a tenant's base URL.
 * Each mutating call posts a JSON map and passes the response through viewResult. viewResult turns
 * either an error status or a session-view body into a PackingResult. validateOrderLabel is the
 * only method that does not send a mutation: it reloads the session and checks a captured label
 * scan against it locally. productQueue is separate and builds a PackingQueue summary from a
 * product-queue lookup.
 */
package ru.elmelix.tds.core

import java.net.URLEncoder

/**
 * Holds no mutable state, so the tenant and token are passed into every call.
 */
class PackingClient(private val http: HttpClient, private val json: JsonCodec) {
    /**
     * Every endpoint path is built from this root, so it is the one place to change the API
     * prefix.
     */
    private fun base(tenant: TenantAddress) = "${tenant.baseUrl}/api/v1/fbs/packing-v2"
    private fun auth(token: String) = mapOf("Authorization" to "Bearer $token")

    /**
     * A sessionId of " S1 " is trimmed and sent with operationId "create-S1". claimOrderId is
     * added only when it is positive, so null, 0 or -3 leave the key out of the body.
     */
    fun createSession(tenant: TenantAddress, token: String, sessionId: String, stationId: String, stationName: String, claimOrderId: Int? = null): PackingResult =
        viewResult(http.postJson("${base(tenant)}/sessions", json.obj(linkedMapOf<String, Any?>("sessionId" to sessionId.trim(), "stationId" to stationId.trim(), "stationName" to stationName.trim(), "operationId" to "create-${sessionId.trim()}") + (claimOrderId?.takeIf { it > 0 }?.let { mapOf("claimOrderId" to it) }.orEmpty())), auth(token)))

    fun session(tenant: TenantAddress, token: String, sessionId: String): PackingResult =
        viewResult(http.getJson("${base(tenant)}/sessions/${encode(sessionId)}", auth(token)))

    // Checks a scanned order label against the session state freshly loaded from the server.
    fun validateOrderLabel(tenant: TenantAddress, token: String, request: PackingCapturedScan): PackingResult {
        // The session is always fetched fresh, so the check runs against the server's current
        // version and not a cached one.
        val view = session(tenant, token, request.sessionId)
        if (!view.ok) return view
        val current = view.view
        // Structural sanity check. It rejects a missing view, a blank id or a non-positive
        // version. In the print-wait state it also rejects a view without an order id or an active
        // intent. This result keeps the fetch's HTTP status, while the later rejections report
        // 409.
        if (
            current == null ||
            current.sessionId.isBlank() ||
            current.version <= 0 ||
            (
                current.state == PackingBoard.State.AWAIT_PRINT_RESULT &&
                    (current.order?.id == null || current.print.activeIntentId.isBlank())
                )
        ) {
            return PackingResult(
                ok = false,
                message = "Сервер не подтвердил состояние смены",
                code = "invalid_response",
                httpStatus = view.httpStatus,
            )
        }
        // The order of checks matters: binding is tested before state, so a scan for another
        // session, order or intent is reported as binding_changed even when the state also
        // differs.
        if (
            current.sessionId != request.sessionId ||
            current.order?.id != request.orderId ||
            current.print.activeIntentId != request.intentId
        ) {
            return PackingResult(ok = false, message = "Этикетка относится к другой смене", code = "binding_changed", httpStatus = 409)
        }
        if (current.state != PackingBoard.State.AWAIT_PRINT_RESULT) {
            return PackingResult(ok = false, message = "Шаг печати изменился — обновите смену", code = "binding_changed", httpStatus = 409)
        }
        // With no expected codes there is nothing to compare against, so the caller is steered to
        // manual print confirmation and no match is assumed.
        if (current.expectedOrderScanCodes.isEmpty()) {
            return PackingResult(
                ok = false,
                message = "Сервер не подтвердил коды этикетки — используйте кнопку подтверждения печати",
                code = "expected_codes_unavailable",
                httpStatus = 409,
            )
        }
        // This is an exact, case-sensitive membership test, and request.value is not trimmed here.
        if (!current.expectedOrderScanCodes.contains(request.value)) {
            return PackingResult(ok = false, message = "Это не код этикетки выбранного заказа", code = "wrong_order_qr", httpStatus = 409)
        }
        // On success the loaded view is returned unchanged, with only its code replaced, so
        // callers also receive the fresh session state.
        return view.copy(code = "order_code_matches")
    }

    fun heartbeat(tenant: TenantAddress, token: String, sessionId: String, body: Map<String, Any?>): PackingResult =
        viewResult(http.postJson("${base(tenant)}/sessions/${encode(sessionId)}/heartbeat", json.obj(body), auth(token)))

    /**
     * The mutation body from PackingBoard.mutationBody carries the operation id and expected
     * version, and the trimmed station id is merged on top.
     */
    fun takeover(tenant: TenantAddress, token: String, sessionId: String, expectedVersion: Int, operationId: String, stationId: String): PackingResult =
        viewResult(http.postJson("${base(tenant)}/sessions/${encode(sessionId)}/takeover", json.obj(PackingBoard.mutationBody(operationId, expectedVersion) + mapOf("stationId" to stationId.trim())), auth(token)))

    fun scanProduct(tenant: TenantAddress, token: String, sessionId: String, body: Map<String, Any?>): PackingResult = scan("product-scans", tenant, token, sessionId, body)
    fun scanMarking(tenant: TenantAddress, token: String, sessionId: String, body: Map<String, Any?>): PackingResult = scan("marking-scans", tenant, token, sessionId, body)
    fun scanOrderQr(tenant: TenantAddress, token: String, sessionId: String, body: Map<String, Any?>): PackingResult = scan("order-qr-scans", tenant, token, sessionId, body)

    /**
     * Shared by the three scan endpoints, which differ only in the last path segment.
     */
    private fun scan(path: String, tenant: TenantAddress, token: String, sessionId: String, body: Map<String, Any?>): PackingResult =
        viewResult(http.postJson("${base(tenant)}/sessions/${encode(sessionId)}/$path", json.obj(body), auth(token)))

    fun requestMarking(tenant: TenantAddress, token: String, sessionId: String, body: Map<String, Any?>): PackingResult =
        viewResult(http.postJson("${base(tenant)}/sessions/${encode(sessionId)}/marking-intents", json.obj(body), auth(token)))

    fun skipMarking(
        tenant: TenantAddress,
        token: String,
        sessionId: String,
        body: Map<String, Any?>,
        finishWithoutKiz: Boolean = false,
        finishWithoutKizReason: String? = null,
    ): PackingResult {
        // With finishWithoutKiz set, both keys are added even when the reason is null, so a null
        // reason is still sent. Otherwise the caller's body goes out unchanged.
        val effective = if (finishWithoutKiz) {
            body + mapOf("finishWithoutKiz" to true, "finishWithoutKizReason" to finishWithoutKizReason)
        } else body
        return viewResult(http.postJson("${base(tenant)}/sessions/${encode(sessionId)}/marking-skips", json.obj(effective), auth(token)))
    }

    fun printIntent(
        tenant: TenantAddress,
        token: String,
        sessionId: String,
        body: Map<String, Any?>,
        reprintReason: String? = null,
    ): PackingResult {
        // The body is copied before the optional key is added, so the caller's map is not
        // modified. A blank reason is dropped, and "  jam " is sent as "jam".
        val effective = body.toMutableMap().apply {
            reprintReason?.takeIf { it.isNotBlank() }?.let { put("reprintReason", it.trim()) }
        }
        return viewResult(http.postJson("${base(tenant)}/sessions/${encode(sessionId)}/print-intents", json.obj(effective), auth(token)))
    }

    fun printResult(
        tenant: TenantAddress,
        token: String,
        sessionId: String,
        intentId: String,
        body: Map<String, Any?>,
        result: String,
        failureCode: String? = null,
        printerJobId: String? = null,
    ): PackingResult {
        // result is always written and overrides any "result" key in body. failureCode and
        // printerJobId are added trimmed, and only when they are not blank.
        val effective = body.toMutableMap().apply {
            put("result", result)
            failureCode?.takeIf { it.isNotBlank() }?.let { put("failureCode", it.trim()) }
            printerJobId?.takeIf { it.isNotBlank() }?.let { put("printerJobId", it.trim()) }
        }
        return viewResult(http.postJson("${base(tenant)}/sessions/${encode(sessionId)}/print-intents/${encode(intentId)}/result", json.obj(effective), auth(token)))
    }

    fun closeWithoutLabel(tenant: TenantAddress, token: String, sessionId: String, body: Map<String, Any?>): PackingResult =
        viewResult(http.postJson("${base(tenant)}/sessions/${encode(sessionId)}/close-without-label", json.obj(body), auth(token)))

    fun abort(tenant: TenantAddress, token: String, sessionId: String, body: Map<String, Any?>, reason: String): PackingResult =
        viewResult(http.postJson("${base(tenant)}/sessions/${encode(sessionId)}/abort", json.obj(body + ("reason" to reason.trim())), auth(token)))

    /**
     * limit defaults to QUEUE_LIMIT and is sent as given.
     */
    fun productQueue(tenant: TenantAddress, token: String, barcode: String, limit: Int = QUEUE_LIMIT): PackingQueue {
        val value = barcode.trim()
        // A blank barcode returns early without a network call.
        if (value.isEmpty()) return PackingQueue(found = false, message = "Отсканируйте товар")
        val response = http.getJson("${base(tenant)}/product-queue?barcode=${encode(value)}&limit=$limit", auth(token))
        // found must be literally true; a missing or false flag counts as not found. The message
        // falls back from message to detail to a fixed text.
        if (json.bool(response.body, "found") != true) {
            return PackingQueue(found = false, message = json.string(response.body, "message") ?: json.string(response.body, "detail") ?: "Товар с таким штрихкодом не найден в ФБС")
        }
        val counts = json.objectFields(response.body, "counts")
        return PackingQueue(
            found = true,
            productName = json.string(response.body, "productName").orEmpty(),
            article = json.string(response.body, "article").orEmpty(),
            barcode = value,
            counts = PackingQueueCounts(
                packable = counts.int("packable"),
                marking = counts.int("marking"),
                upstream = counts.int("upstream"),
                blocked = counts.int("blocked"),
            ),
            orders = json.objects(response.body, "orders").size,
            truncated = json.bool(response.body, "truncated") == true,
            message = "",
        )
    }

    /**
     * The view is parsed before the status check but used only on the success branch.
     */
    private fun viewResult(res: HttpResult): PackingResult {
        val view = view(res.body)
        // Status 0 is treated as a network failure and also fails the 200..299 range. In that case
        // detail supplies the no-connection message.
        return if (res.status !in 200..299) {
            PackingResult(
                ok = false,
                message = detail(res),
                code = json.string(res.body, "code").orEmpty(),
                retryable = json.bool(res.body, "retryable") == true,
                note = json.string(res.body, "note").orEmpty(),
                whatToDo = json.string(res.body, "whatToDo").orEmpty(),
                networkError = res.status == 0,
                httpStatus = res.status,
            )
        } else {
            // A 2xx body without a "state" field gives ok=false with an empty message. intentId
            // prefers the top-level field and falls back to the view's active intent.
            PackingResult(
                ok = view != null,
                view = view,
                label = label(res.body),
                intentId = json.string(res.body, "intentId") ?: view?.print?.activeIntentId.orEmpty(),
                note = json.string(res.body, "note").orEmpty(),
                whatToDo = json.string(res.body, "whatToDo").orEmpty(),
                httpStatus = res.status,
            )
        }
    }

    private fun view(body: String): PackingView? {
        // "state" is the marker for a session view, so its absence makes the whole body unusable
        // as one.
        val state = json.string(body, "state") ?: return null
        val supply = json.objectFields(body, "supply")
        val marking = json.objectFields(body, "marking")
        val print = json.objectFields(body, "print")
        // print.lastError is read as a nested path because objectFields only reaches one level.
        val lastError = json.pathFields(body, listOf("print", "lastError"))
        return PackingView(
            sessionId = json.string(body, "sessionId").orEmpty(),
            stationId = json.string(body, "stationId").orEmpty(),
            stateRaw = state,
            version = json.int(body, "version") ?: 0,
            terminal = json.bool(body, "terminal") == true,
            order = order(json.objectFields(body, "order"), json.pathFields(body, listOf("order", "deadline"))),
            marking = PackingMarking(
                marking["required"]?.toBooleanStrictOrNull() ?: false,
                marking["captured"]?.toBooleanStrictOrNull() ?: false,
                marking["categoryLabel"].orEmpty(),
                marking["categoryUncertain"]?.toBooleanStrictOrNull() ?: false,
                marking["wbOptional"]?.toBooleanStrictOrNull() ?: false,
                marking["operatorRequested"]?.toBooleanStrictOrNull() ?: false,
                marking["gtinMismatch"]?.toBooleanStrictOrNull() ?: false,
                marking["canFinishWithoutKiz"]?.toBooleanStrictOrNull() ?: false,
            ),
            print = PackingPrint(
                attempt = print.int("attempt"),
                activeIntentId = print["activeIntentId"].orEmpty(),
                intents = json.pathObjects(body, listOf("print", "intents")).map { PackingPrintIntent(it["intentId"].orEmpty(), it["status"].orEmpty()) },
                lastErrorMessage = lastError["message"].orEmpty(),
                lastErrorRetryable = lastError["retryable"]?.toBooleanStrictOrNull() ?: false,
            ),
            boxHint = json.string(body, "boxHint").orEmpty(),
            supplyWarehouse = supply["warehouseName"].orEmpty(),
            supplyBasket = basket(supply),
            handover = json.objects(body, "handover").map { PackingHandover(it["sessionId"].orEmpty(), it["version"]?.toIntOrNull() ?: 0, it["state"].orEmpty(), it["orderNumber"].orEmpty(), it["productName"].orEmpty(), it["userName"].orEmpty()) },
            skippedEarlier = json.string(body, "skippedEarlier").orEmpty(),
            expectedOrderScanCodes = json.pathStrings(body, listOf("expectedOrderScanCodes")),
            closedAt = json.string(body, "closedAt").orEmpty(),
        )
    }

    // Prefers the numeric supply id; falls back to the external id.
    private fun basket(supply: Map<String, String>): String {
        val id = supply["id"]?.trim().orEmpty()
        // Example: an id of "42" gives "№42". An id that is blank or the text "null" falls back to
        // externalId, which may be empty.
        return if (id.isEmpty() || id == "null") supply["externalId"].orEmpty() else "№$id"
    }

    private fun order(fields: Map<String, String>, deadline: Map<String, String>): PackingOrder? {
        // An order object with neither a product name nor any identifier is treated as absent.
        if (fields.isEmpty()) return null
        val name = fields["productName"].orEmpty()
        // This concatenation is used only to test blankness. The three ids are stored separately
        // below.
        val number = fields["wbOrderId"].orEmpty() + fields["externalId"].orEmpty() + fields["id"].orEmpty()
        if (name.isBlank() && number.isBlank()) return null
        // id is null when the field is missing or not an integer, and validateOrderLabel then
        // treats the order as unidentified.
        val id = fields["id"]?.trim()?.toIntOrNull()
        // A wbOrderId or externalId equal to "null" becomes empty. A missing or non-positive
        // quantity defaults to 1.
        return PackingOrder(id, fields["wbOrderId"].orEmpty().takeIf { it != "null" }.orEmpty(), fields["externalId"].orEmpty().takeIf { it != "null" }.orEmpty(), name, fields["article"].orEmpty(), fields["sellerArticle"].orEmpty(), fields["imageUrl"].orEmpty(), fields.int("quantity").takeIf { it > 0 } ?: 1, PackingDeadline(deadline["label"].orEmpty(), deadline["level"].orEmpty()))
    }

    private fun label(body: String): PackingLabel? {
        val label = json.objectFields(body, "label")
        val data = label["data"].orEmpty()
        // A label is returned only when its data is not blank; the type alone is not enough.
        return if (data.isBlank()) null else PackingLabel(label["type"].orEmpty(), data)
    }

    /**
     * The server's detail wins over message, and the generic text names the status, e.g. "Ошибка
     * 503".
     */
    private fun detail(res: HttpResult): String =
        json.string(res.body, "detail") ?: json.string(res.body, "message")
            ?: if (res.status == 0) "Нет связи с кабинетом" else "Ошибка ${res.status}"

    /**
     * Values like "3.0" become 3, because numbers may arrive in float form. "3.5", a non-number or
     * a missing key give 0.
     */
    private fun Map<String, String>.int(key: String): Int =
        this[key]?.trim()?.removeSuffix(".0")?.toIntOrNull() ?: 0

    /**
     * URLEncoder produces form encoding, so spaces become "+", which this step rewrites to "%20".
     * For example, "a b" becomes "a%20b". A literal plus is already "%2B" and is left alone.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * This is the default maximum number of queue orders requested per lookup.
     */
    companion object { const val QUEUE_LIMIT: Int = 300 }
}
