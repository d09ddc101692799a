/*
 * Wraps the picking endpoints under the tenant's /api/v1/fbs base. Each public method builds a URL
 * or JSON body, calls the injected HttpClient with a bearer header, and maps the JSON reply into
 * result types through the JsonCodec. Scans go through scan, which checks the line and source
 * binding, posts, and hands the reply to parseScan. The queued-scan senders wrap that path with an
 * admit guard, a receipt-capability check and, for receipt version 1, either verification of the
 * returned receipt or a follow-up durable-receipt read. Queue, order and line replies share
 * parseOrder and parseLine, and the summary and page fetches repeat failed tries up to a total
 * attempt count.
 */
package ru.elmelix.tds.core

/**
 * Default total number of HTTP tries for queue pages and summaries, which is one initial request
 * plus at most one repeat.
 */
private const val QUEUE_ATTEMPTS = 2

/**
 * Quantity still missing on a line, used as the manual Done amount. It is floored at zero, so a
 * line with required 3 and picked 5 yields 0, not -2.
 */
internal fun manualDoneQuantity(line: PickOrderLine): Int {
    return maxOf(0, line.required - line.picked)
}

/**
 * Клиент Picking API (/api/v1/fbs/pick/...).
 */
class PickingClient(
    private val http: HttpClient,
    private val json: JsonCodec,
    private val idGenerator: () -> String = { java.util.UUID.randomUUID().toString() },
) : PickScanSender {
    /**
     * Отправляет скан из offline-очереди; для receiptVersion 1 квитанция
     * проверяется перед тем, как скан считается доставленным.
     */
    override fun sendQueuedPickScan(
        tenant: TenantAddress,
        token: String,
        scan: QueuedPickScan,
        fallbackSessionId: String,
    ): PickScanOutcome =
        sendQueuedPickScanGuarded(
            tenant,
            token,
            scan,
            fallbackSessionId,
            { true },
        )

    /**
     * [admit] проверяется до начала работы и ещё раз непосредственно
     * перед POST скана.
     */
    override fun sendQueuedPickScanGuarded(
        tenant: TenantAddress,
        token: String,
        scan: QueuedPickScan,
        fallbackSessionId: String,
        admit: () -> Boolean,
    ): PickScanOutcome {
        // Checks ownership first. If admit fails, the method returns before any network call and
        // reports code owner_changed as a network-style failure, not as a server rejection.
        if (!admit()) {
            return PickScanOutcome(
                ok = false,
                code = "owner_changed",
                networkError = true,
            )
        }
        // A version 1 scan is sent only when the server's current capability actor equals the
        // actor stored on the scan. A null actor, a different actor or a non-positive stored actor
        // all stop here.
        if (scan.receiptVersion == 1) {
            val (status, actor) = receiptCapabilityStatus(tenant, token)
            if (actor != scan.receiptActorId || scan.receiptActorId <= 0) {
                // networkError is false only for 401, 403 and 429. Any other status counts as a
                // network error, including status 0, which receiptCapabilityStatus returns when
                // its request throws. For example, 503 gives networkError true, while 403 gives
                // false with httpStatus 403.
                return PickScanOutcome(
                    ok = false,
                    code = "receipt_protocol_unavailable",
                    message = "Сервер не подтвердил надёжную отправку · скан сохранён",
                    networkError =
                        status !in setOf(401, 403, 429),
                    httpStatus = status,
                )
            }
        }
        // The same guard is passed as beforePost, so scan checks ownership again after building
        // the body and right before the POST.
        val outcome =
            scan(
                tenant,
                token,
                scan.orderId,
                scan.barcode,
                scan.qty,
                method = scan.method,
                operationId = scan.operationId,
                sessionInstanceId =
                    if (scan.receiptVersion == 1) {
                        // Version 1 sends the session id stored with the scan as it is, even when
                        // blank. Other versions fall back to fallbackSessionId when the stored id
                        // is blank.
                        scan.sessionInstanceId
                    } else {
                        scan.sessionInstanceId.ifBlank { fallbackSessionId }
                    },
                confirmRepeat = scan.confirmRepeat,
                manualPick = scan.manualPick,
                lineId = scan.lineId,
                expectedStockId = scan.expectedStockId,
                summaryCardKey = scan.summaryCardKey,
                simplePacking = scan.simplePacking,
                receiptVersion = scan.receiptVersion,
                beforePost = admit,
            )
        // A 4xx on a version 1 scan may still mean the scan was applied earlier. Every 4xx ends
        // with holdForReview set unless an applied durable receipt is found first.
        if (scan.receiptVersion == 1 && !outcome.ok &&
            outcome.httpStatus in 400..499
        ) {
            // For 401, 403 and 429 no receipt is read. For any other 4xx, for example 409, a
            // durable receipt that reads as applied and matches the scan is returned in place of
            // the failure. readDurableReceipt yields null for every other state.
            if (outcome.httpStatus !in setOf(401, 403, 429)) {
                readDurableReceipt(tenant, token, scan)?.let { return it }
            }
            return outcome.copy(
                holdForReview = true,
            )
        }
        // A successful version 1 response counts only if its synchronous receipt passes
        // matchesQueuedReceipt. Otherwise it is turned into a network-style failure with code
        // receipt_unverified, and the other fields from the server are kept.
        if (scan.receiptVersion == 1 && outcome.ok &&
            !matchesQueuedReceipt(scan, outcome)
        ) {
            return outcome.copy(
                ok = false,
                code = "receipt_unverified",
                message = "Нет проверенной квитанции · скан сохранён",
                networkError = true,
            )
        }
        // Scans without receipt version 1 come back unchanged, and so do version 1 failures
        // outside 4xx, such as 5xx or status 0.
        return outcome
    }

    /** Проверяет, что синхронная квитанция соответствует скану из очереди. */
    internal fun matchesQueuedReceipt(
        scan: QueuedPickScan,
        result: PickScanOutcome,
    ): Boolean =
        result.receiptOperationId == scan.operationId &&
            result.receiptOrderId == scan.orderId &&
            result.lineId == scan.lineId &&
            !result.lines.isNullOrEmpty() &&
            result.lines.any { line ->
                line.lineId == scan.lineId &&
                    scan.expectedStockId != null &&
                    line.stockId == scan.expectedStockId &&
                    line.productId == scan.expectedProductId &&
                    PickReceiptProtocol.matches(
                        scan,
                        result.receiptIdentity,
                        result.receiptVersion,
                        result.receiptAcceptedQty,
                        result.receiptFingerprint,
                    )
            }

    /**
     * Пакетная отправка количественных сканов. До POST проверяется, что
     * capability-снимок принадлежит тому же actor-у, что подписал сканы.
     */
    fun sendQueuedQuantityBatch(
        tenant: TenantAddress,
        token: String,
        scans: List<QueuedPickScan>,
        admit: () -> Boolean,
    ): PickQuantityBatchResult {
        // The batch must pass PickQuantityBatch.valid. require runs outside the runCatching below,
        // so an invalid batch throws IllegalArgumentException to the caller before any request is
        // made.
        require(PickQuantityBatch.valid(scans))
        // The first scan's actor is compared with the capability snapshot. The first scan is also
        // the one reported in early exits and in the exception fallback.
        val first = scans.first()
        // First ownership check. It runs before the capability GET, so a lost owner sends no
        // request at all.
        if (!admit()) return PickQuantityBatch.unknown(first, "owner_changed")
        // runCatching is inline, so the returns inside it leave the whole function. Any exception
        // from the GET, the JSON building, the POST or the parsing becomes
        // PickQuantityBatch.unknown for the first scan, with no explicit code.
        return runCatching {
            // Capabilities are fetched again for every batch; the result of receiptCapabilities is
            // not reused here.
            val capabilities =
                http.getJson(
                    "${base(tenant)}/pick/receipt-capabilities",
                    auth(token),
                )
            // The batch is refused unless the strict quantity-batch snapshot names exactly the
            // scans' actor. A non-200 or malformed snapshot gives a null actor, so it always
            // refuses.
            if (quantityBatchActor(capabilities) != first.receiptActorId) {
                // A refusal carries no per-scan results and pins the outcome to the first scan.
                // 401 and 403 also set holdForReview. 429 is neither a network error nor held. For
                // example, a 500 snapshot gives networkError true and holdForReview false.
                return@runCatching PickQuantityBatchResult(
                    emptyList(),
                    first to PickScanOutcome(
                        ok = false,
                        code = "quantity_batch_unavailable",
                        networkError = capabilities.status !in setOf(401, 403, 429),
                        httpStatus = capabilities.status,
                        holdForReview = capabilities.status in setOf(401, 403),
                    ),
                )
            }
            // The body is one JSON object whose commands array holds one entry per scan, in list
            // order, each built by PickQuantityBatch.command.
            val text = json.obj(mapOf("commands" to scans.map(PickQuantityBatch::command)))
            // Second ownership check, made after the capability round trip and just before the
            // POST. A change of owner during that request therefore still stops the send.
            if (!admit()) return PickQuantityBatch.unknown(first, "owner_changed")
            val result =
                http.postJson(
                    "${base(tenant)}/pick/quantity-batch",
                    text,
                    auth(token),
                )
            // Per-item interpretation is left to PickQuantityBatch.parse. It gets this client's
            // scan parser and receipt matcher as function references, together with the scans and
            // the raw response.
            return PickQuantityBatch.parse(
                scans,
                result,
                ::parseScan,
                ::matchesQueuedReceipt,
            )
        }.getOrElse { PickQuantityBatch.unknown(scans.first()) }
    }

    // actorId is the lenient receipt-protocol actor or null. quantityBatch is true only when the
    // strict batch snapshot names that same actor.
    data class ReceiptCapabilities(val actorId: Int?, val quantityBatch: Boolean)

    /**
     * Actor receipt-протокола и поддержка quantity-batch тем же actor-ом;
     * при ошибке запроса — пустой результат.
     */
    fun receiptCapabilities(
        tenant: TenantAddress,
        token: String,
    ): ReceiptCapabilities =
        runCatching {
            /**
             * One GET serves both readings of the same body: the lenient receiptActor and the
             * strict quantityBatchActor.
             */
            val result =
                http.getJson("${base(tenant)}/pick/receipt-capabilities", auth(token))
            /**
             * A null actor here forces quantityBatch to false, whatever the strict reading
             * returns.
             */
            val actor = receiptActor(result)
            /**
             * For example, receipt actor 7 with batch actor 7 gives true. Batch actor null or 8
             * gives false. A thrown request gives null and false through getOrDefault.
             */
            ReceiptCapabilities(
                actor,
                actor != null && quantityBatchActor(result) == actor,
            )
        }.getOrDefault(ReceiptCapabilities(null, false))

    /** Actor из строгого capability-снимка quantity-batch; иначе null. */
    private fun quantityBatchActor(
        result: HttpResult,
    ): Int? {
        // Only a 200 snapshot can name a batch actor.
        if (result.status != 200) return null
        // When exactFields gives null, the check ends with no actor.
        val fields = json.exactFields(result.body) ?: return null
        // The strict snapshot needs quantityBatchVersion exactly 1, then receiptVersion 1 and the
        // three flags below set to true.
        if (fields.exactInt("quantityBatchVersion") != 1) return null
        val receiptVersion = fields.exactInt("receiptVersion") ?: return null
        if (receiptVersion != 1 || fields.exactFlag("enabled") != true ||
            fields.exactFlag("scopedOrdinary") != true ||
            fields.exactFlag("requiresSummaryCard") != true
        ) {
            return null
        }
        // The actor is read from the nested scope object. Without that object there is no actor.
        val scope =
            fields.exactObject("scope") ?: return null
        // The actor must be positive, so 0 or a negative id becomes null.
        return scope.exactInt("actorId")?.takeIf { it > 0 }
    }

    /** Actor receipt-протокола или null. */
    fun receiptCapability(
        tenant: TenantAddress,
        token: String,
    ): Int? = receiptCapabilityStatus(tenant, token).second

    // Returns the HTTP status with the actor so the guarded sender can classify a refusal. Any
    // exception becomes status 0 with no actor, which that sender reports as a network error.
    private fun receiptCapabilityStatus(
        tenant: TenantAddress,
        token: String,
    ): Pair<Int, Int?> = runCatching {
        val result =
            http.getJson("${base(tenant)}/pick/receipt-capabilities", auth(token))
        result.status to receiptActor(result)
    }.getOrDefault(0 to null)

    // Lenient counterpart of quantityBatchActor. It reads the body with the plain json accessors
    // and needs status 200, receiptVersion 1, and enabled, scopedOrdinary and requiresSummaryCard
    // all true.
    private fun receiptActor(res: HttpResult): Int? =
        if (res.status != 200 ||
            json.int(res.body, "receiptVersion") != 1 ||
            json.bool(res.body, "enabled") != true ||
            json.bool(res.body, "scopedOrdinary") != true ||
            json.bool(res.body, "requiresSummaryCard") != true
        ) {
            // Any failed condition means the server has no usable receipt actor.
            null
        } else {
            // actorId is taken as text from the scope field map and must parse to a positive Int.
            // For example, "12" gives 12, while "0" or "abc" give null.
            json.objectFields(res.body, "scope")["actorId"]
                ?.toIntOrNull()
                ?.takeIf { it > 0 }
        }

    /** Исход чтения durable receipt. */
    enum class ReceiptRead { APPLIED, NOT_APPLIED, UNKNOWN, UNREADABLE }

    // Classifies a receipt lookup into four outcomes. A 404 gives UNKNOWN and any other non-200
    // gives UNREADABLE. States not_applied and proven_not_applied give NOT_APPLIED. proven_applied
    // with kind durable is parsed into APPLIED or UNKNOWN. Everything else gives UNKNOWN, and an
    // exception gives UNREADABLE.
    fun readDurableReceiptState(
        tenant: TenantAddress,
        token: String,
        scan: QueuedPickScan,
    ): Pair<ReceiptRead, PickScanOutcome?> = runCatching {
        val result =
            http.getJson(receiptUrl(tenant, scan), auth(token))
        // A 404 is treated as an unknown receipt, kept apart from an unreadable reply.
        if (result.status == 404) return@runCatching ReceiptRead.UNKNOWN to null
        if (result.status != 200) return@runCatching ReceiptRead.UNREADABLE to null
        // Any other state, and proven_applied of any kind but durable (for example legacy_event,
        // which legacyReceiptApplied handles), ends as UNKNOWN here.
        when (json.string(result.body, "state")) {
            "proven_not_applied", "not_applied" -> ReceiptRead.NOT_APPLIED to null
            "proven_applied" ->
                if (json.string(result.body, "kind") == "durable") {
                    // Only this branch can produce an outcome. Every other path pairs its state
                    // with null.
                    parseDurableReceipt(scan, result.body)
                } else ReceiptRead.UNKNOWN to null
            else -> ReceiptRead.UNKNOWN to null
        }
    }.getOrDefault(ReceiptRead.UNREADABLE to null)

    // Keeps only the outcome, which is non-null only when the receipt was read as APPLIED.
    fun readDurableReceipt(
        tenant: TenantAddress,
        token: String,
        scan: QueuedPickScan,
    ): PickScanOutcome? = readDurableReceiptState(tenant, token, scan).second

    /** Разбор proven_applied/durable квитанции и проверка её соответствия скану. */
    private fun parseDurableReceipt(
        scan: QueuedPickScan,
        body: String,
    ): Pair<ReceiptRead, PickScanOutcome?> {
        val result = HttpResult(200, body)
        // Flat field maps of the receipt object and its nested requestIdentity feed the checks
        // below.
        val receipt = json.objectFields(result.body, "receipt")
        val identity =
            json.pathFields(result.body, listOf("receipt", "requestIdentity"))
        // First gate: receipt.ok must be the text "true", and PickReceiptProtocol.matches must
        // accept the identity, version, accepted quantity and fingerprint. Missing numbers default
        // to 0 and a missing fingerprint to an empty string.
        if (receipt["ok"] != "true" ||
            !PickReceiptProtocol.matches(
                scan,
                identity,
                receipt["receiptVersion"]?.toIntOrNull() ?: 0,
                receipt["acceptedQty"]?.toIntOrNull() ?: 0,
                receipt["requestFingerprint"].orEmpty(),
            )
        ) {
            return ReceiptRead.UNKNOWN to null
        }
        // Receipt items become order lines. required takes quantity, then qty, then 0, and stockId
        // defaults to 0.
        val lines =
            json.pathObjects(result.body, listOf("receipt", "items")).map { item ->
                PickOrderLine(
                    lineId = item["lineId"].orEmpty(),
                    productName = item["productName"].orEmpty(),
                    barcode = item["barcode"].orEmpty(),
                    required = item["quantity"]?.toIntOrNull()
                        ?: item["qty"]?.toIntOrNull() ?: 0,
                    picked = item["pickedQty"]?.toIntOrNull() ?: 0,
                    productId = item["productId"].orEmpty(),
                    stockId = item["stockId"]?.toIntOrNull() ?: 0,
                    pickStatus = item["pickStatus"].orEmpty(),
                )
            }
        // Second gate: operationId, orderId and lineId must equal the scan's. At least one item
        // must also carry the scan's line, expected stock and expected product. A scan with a null
        // expectedStockId never passes.
        if (receipt["operationId"] != scan.operationId ||
            receipt["orderId"]?.toIntOrNull() != scan.orderId ||
            receipt["lineId"] != scan.lineId ||
            lines.none {
                it.lineId == scan.lineId &&
                    scan.expectedStockId != null &&
                    it.stockId == scan.expectedStockId &&
                    it.productId == scan.expectedProductId
            }
        ) {
            // A receipt that fails either gate is reported as UNKNOWN, not as NOT_APPLIED.
            return ReceiptRead.UNKNOWN to null
        }
        // Order totals default to -1 when absent and line totals to 0, as in parseScan. The
        // outcome is marked idempotent and carries version 1, the scan's qty as the accepted
        // quantity, and the scan's operation and order ids.
        return ReceiptRead.APPLIED to PickScanOutcome(
            ok = true,
            lineId = scan.lineId,
            linePickedQty =
            receipt["linePickedQty"]?.toIntOrNull() ?: 0,
            lineQuantity =
                receipt["lineQuantity"]?.toIntOrNull() ?: 0,
            lineComplete =
            receipt["lineComplete"] == "true",
            orderPicked =
            receipt["pickedQty"]?.toIntOrNull() ?: -1,
            orderRequired =
            receipt["quantity"]?.toIntOrNull() ?: -1,
            orderRemaining =
            receipt["remaining"]?.toIntOrNull() ?: -1,
            orderComplete =
            receipt["complete"] == "true",
            orderPickStatus = receipt["pickStatus"].orEmpty(),
            idempotent = true,
            lines = lines,
            receiptOperationId = scan.operationId,
            receiptOrderId = scan.orderId,
            httpStatus = 200,
            receiptVersion = 1,
            receiptAcceptedQty = scan.qty,
            receiptFingerprint = receipt["requestFingerprint"].orEmpty(),
            receiptIdentity = identity,
        )
    }

    /** URL чтения квитанции по identity скана. */
    private fun receiptUrl(tenant: TenantAddress, scan: QueuedPickScan): String {
        // Query parameters go in a fixed order, each value URL-encoded as UTF-8. The raw barcode
        // is never sent, only its PickReceiptProtocol hash. A null expectedStockId becomes the
        // text "null" through Kotlin's toString.
        val query = linkedMapOf(
            "operationId" to scan.operationId,
            "lineId" to scan.lineId,
            "expectedStockId" to scan.expectedStockId.toString(),
            "summaryCardKey" to scan.summaryCardKey,
            "qty" to scan.qty.toString(),
            "method" to scan.method,
            "barcodeSha256" to PickReceiptProtocol.barcodeHash(scan.barcode),
            "sessionInstanceId" to scan.sessionInstanceId,
            "confirmRepeat" to scan.confirmRepeat.toString(),
        ).entries.joinToString("&") {
            "${it.key}=${java.net.URLEncoder.encode(it.value, "UTF-8")}"
        }
        // The order id goes in the path, and the identity fields go in the query string.
        return "${base(tenant)}/orders/${scan.orderId}/pick/receipt?$query"
    }

    /**
     * true, только если сервер подтвердил legacy-событие, все поля которого
     * (кроме sessionInstanceId и confirmRepeat) совпадают со сканом, actor-ом
     * и заказом.
     */
    fun legacyReceiptApplied(
        tenant: TenantAddress,
        token: String,
        scan: QueuedPickScan,
        actorId: Int,
    ): Boolean = runCatching {
        // These preconditions need no network call: actor and order positive, line and card key
        // non-blank, expected stock positive, and not a manual pick. If any one fails, the result
        // is false.
        if (actorId <= 0 || scan.orderId <= 0 || scan.lineId.isBlank() ||
            (scan.expectedStockId ?: 0) <= 0 || scan.summaryCardKey.isBlank() ||
            scan.manualPick
        ) {
            // Inside runCatching this return only ends the lambda, and its value false becomes the
            // result.
            return@runCatching false
        }
        // The same fields and order as in receiptUrl, kept here as expected values for the
        // evidence comparison.
        val exactFields =
            linkedMapOf(
                "operationId" to scan.operationId,
                "lineId" to scan.lineId,
                "expectedStockId" to scan.expectedStockId.toString(),
                "summaryCardKey" to scan.summaryCardKey,
                "qty" to scan.qty.toString(),
                "method" to scan.method,
                "barcodeSha256" to PickReceiptProtocol.barcodeHash(scan.barcode),
                "sessionInstanceId" to scan.sessionInstanceId,
                "confirmRepeat" to scan.confirmRepeat.toString(),
            )
        val result =
            http.getJson(receiptUrl(tenant, scan), auth(token))
        // Only proven_applied with kind legacy_event goes on. Durable receipts belong to
        // readDurableReceiptState.
        if (result.status != 200 ||
            json.string(result.body, "state") != "proven_applied" ||
            json.string(result.body, "kind") != "legacy_event"
        ) {
            return@runCatching false
        }
        // The server's legacy event fields, read as a flat string map.
        val evidence = json.objectFields(result.body, "legacyEvidence")
        // The expected evidence is the exact fields without sessionInstanceId and confirmRepeat,
        // plus actorId and orderId as decimal strings.
        val expected = buildMap {
            putAll(exactFields - setOf("sessionInstanceId", "confirmRepeat"))
            put("actorId", actorId.toString())
            put("orderId", scan.orderId.toString())
        }
        // Every expected key must appear in the evidence with the same text, and extra evidence
        // keys are ignored. For example, qty 2 matches evidence "2" but not "02". Any exception
        // along the way gives false.
        expected.all { (key, value) -> evidence[key] == value }
    }.getOrDefault(false)

    // Default operationId for scans that do not pass one. It comes from the injected generator,
    // which is a random UUID string unless the constructor is given another.
    fun newOperationId(): String = idGenerator()

    // Every endpoint path in this client is built on this prefix.
    private fun base(tenant: TenantAddress) = "${tenant.baseUrl}/api/v1/fbs"

    // Header map that carries the token as a bearer credential on every request.
    private fun auth(token: String) = mapOf("Authorization" to "Bearer $token")

    /**
     * GET /pick/queue/summary. Повторяются только сетевые сбои и 5xx.
     */
    fun queueSummary(
        tenant: TenantAddress,
        token: String,
        clientId: String? = null,
        sheetId: Int? = null,
        cursor: String? = null,
        search: String? = null,
        limit: Int? = null,
        attempts: Int = QUEUE_ATTEMPTS,
    ): PickQueueSummary {
        // The query string holds only the values that are present. sheetId, clientId and limit go
        // in as they are, while search and cursor are URL-encoded. A limit of zero or less is left
        // out, and with no parameters there is no "?".
        val url = buildString {
            append("${base(tenant)}/pick/queue/summary")
            val params = mutableListOf<String>()
            if (sheetId != null) params.add("sheetId=$sheetId")
            if (!clientId.isNullOrBlank()) params.add("clientId=$clientId")
            if (limit != null && limit > 0) params.add("limit=$limit")
            if (!search.isNullOrBlank()) params.add("search=${java.net.URLEncoder.encode(search, "UTF-8")}")
            if (!cursor.isNullOrBlank()) params.add("cursor=${java.net.URLEncoder.encode(cursor, "UTF-8")}")
            if (params.isNotEmpty()) append("?").append(params.joinToString("&"))
        }
        var retries = 0
        // attempts — общее число HTTP-попыток, не число дополнительных повторов.
        var result = http.getJson(url, auth(token))
        // Only status 0 or 500 and up are repeated, so a 4xx stops at once. With attempts 2 there
        // is at most one repeat, and attempts 0 or 1 give none.
        while (result.status.isTransportOrServerStatus() && retries < attempts.coerceAtLeast(1) - 1) {
            result = http.getJson(url, auth(token))
            retries++
        }
        // A non-2xx summary has no cards, zero counts, complete and phoneMode false, and keeps the
        // failing status so PickSummaryFeed can mark the page failed.
        return if (result.status !in 200..299) {
            PickQueueSummary(emptyList(), 0, 0, false, false, result.status)
        } else {
            // Each element of the cards array arrives as a raw JSON string and is read field by
            // field.
            val arrays = json.arrays(result.body, "cards")
            // A card is dropped only when productId, cardKey, article, supplierArticle and
            // productName are all empty. cardKey is not trimmed, and PickSummaryFeed treats a
            // blank one as unkeyed.
            val cards = arrays.mapNotNull { item ->
                val productId = json.string(item, "productId").orEmpty().trim()
                val productName = json.string(item, "productName").orEmpty().trim()
                val article = json.string(item, "article").orEmpty().trim()
                val supplierArticle = json.string(item, "supplierArticle").orEmpty().trim()
                val cardKey = json.string(item, "cardKey").orEmpty()
                if (productId.isEmpty() && cardKey.isBlank() &&
                    article.isEmpty() && supplierArticle.isEmpty() && productName.isEmpty()
                ) {
                    null
                } else {
                    // Counts default to 0, while stockFree and stockTotal stay null when absent.
                    // orderIds skips entries that are not integers.
                    PickSummaryCard(
                        productId = productId,
                        productName = productName,
                        supplierArticle = supplierArticle,
                        article = article,
                        barcodes = json.arrays(item, "barcodes"),
                        location = json.string(item, "location").orEmpty(),
                        box = json.string(item, "box").orEmpty(),
                        pallet = json.string(item, "pallet").orEmpty(),
                        locationKind = json.string(item, "locationKind").orEmpty(),
                        required = json.int(item, "required") ?: 0,
                        picked = json.int(item, "picked") ?: 0,
                        ordersCount = json.int(item, "ordersCount") ?: 0,
                        orderIds = json.arrays(item, "orderIds").mapNotNull { it.toIntOrNull() },
                        stockFree = json.int(item, "stockFree"),
                        stockTotal = json.int(item, "stockTotal"),
                        cardKey = cardKey,
                        imageUrl = json.string(item, "imageUrl").orEmpty(),
                        clientId = json.int(item, "clientId") ?: 0,
                        size = json.string(item, "size").orEmpty(),
                        color = json.string(item, "color").orEmpty(),
                    )
                }
            }
            // The envelope is valid if any one of cards, matchedOrders, totalCards, complete,
            // hasMore or nextCursor is present. A 2xx body with none of them is invalid.
            val envelopeValid =
                arrays.isNotEmpty() ||
                    json.int(result.body, "matchedOrders") != null ||
                    json.int(result.body, "totalCards") != null ||
                    json.bool(result.body, "complete") != null ||
                    json.bool(result.body, "hasMore") != null ||
                    json.string(result.body, "nextCursor") != null
            // An invalid envelope forces complete and hasMore to false and nextCursor to null, so
            // PickSummaryFeed marks itself exhausted. In a valid envelope a missing complete means
            // true and a missing hasMore means false.
            PickQueueSummary(
                cards = cards,
                matchedOrders = json.int(result.body, "matchedOrders") ?: 0,
                matchedUnits = json.int(result.body, "matchedUnits") ?: 0,
                complete = envelopeValid && (json.bool(result.body, "complete") ?: true),
                phoneMode = json.bool(result.body, "phoneMode") ?: false,
                status = result.status,
                totalCards = json.int(result.body, "totalCards") ?: 0,
                hasMore = envelopeValid && (json.bool(result.body, "hasMore") ?: false),
                nextCursor = if (envelopeValid) json.string(result.body, "nextCursor") else null,
                matchedRemainingUnits = json.int(result.body, "matchedRemainingUnits"),
                envelopeValid = envelopeValid,
            )
        }
    }

    /** pick-queue/summary — только явные транспортные сбои и 5xx можно повторить. */
    private fun Int.isTransportOrServerStatus(): Boolean = this == 0 || this >= 500

    // Returns only the page. It is null when the last attempt produced none.
    fun queuePage(
        tenant: TenantAddress,
        token: String,
        limit: Int = 50,
        cursor: String? = null,
        clientId: String? = null,
        sheetId: Int? = null,
    ): PickQueuePage? =
        queuePageAttempt(
            tenant,
            token,
            limit,
            cursor,
            clientId,
            sheetId,
        ).page

    /**
     * Запрашивает страницу очереди, повторяя неудачные попытки, которые
     * стоит повторить, пока не исчерпано [attempts].
     */
    fun queuePageAttempt(
        tenant: TenantAddress,
        token: String,
        limit: Int = 50,
        cursor: String? = null,
        clientId: String? = null,
        sheetId: Int? = null,
        attempts: Int = QUEUE_ATTEMPTS,
    ): PickQueueAttempt {
        // Repeats while there is no page and the attempt reports worthRetry, for at most attempts
        // minus one repeats. For example, attempts 2 allows one repeat.
        var attempt =
            requestQueuePage(tenant, token, limit, cursor, clientId, sheetId)
        var retries = 0
        while (
            attempt.page == null &&
            attempt.worthRetry &&
            retries < attempts.coerceAtLeast(1) - 1
        ) {
            attempt = requestQueuePage(tenant, token, limit, cursor, clientId, sheetId)
            retries++
        }
        return attempt
    }

    // Makes a single GET. A non-2xx reply gives no page but keeps its status.
    private fun requestQueuePage(
        tenant: TenantAddress,
        token: String,
        limit: Int,
        cursor: String?,
        clientId: String?,
        sheetId: Int?,
    ): PickQueueAttempt {
        val url = buildString {
            // limit is always present, so it opens the query and the optional parameters follow
            // with "&".
            append("${base(tenant)}/pick/queue?limit=$limit")
            if (sheetId != null) append("&sheetId=$sheetId")
            if (!clientId.isNullOrBlank()) append("&clientId=$clientId")
            if (!cursor.isNullOrBlank()) append("&cursor=${java.net.URLEncoder.encode(cursor, "UTF-8")}")
        }
        val result = http.getJson(url, auth(token))
        // The status is kept even on failure so queuePageAttempt and its callers can tell failures
        // apart.
        if (result.status !in 200..299) return PickQueueAttempt(null, result.status)
        // Orders without an integer id are dropped by parseOrder.
        val orders = json.arrays(result.body, "orders").mapNotNull(::parseOrder)
        // matchedTotal defaults to the number of orders parsed on this page. A missing hasMore
        // means no further pages.
        return PickQueueAttempt(
            PickQueuePage(
            orders = orders,
            matchedTotal = json.int(result.body, "matchedTotal") ?: orders.size,
            hasMore = json.bool(result.body, "hasMore") ?: false,
            nextCursor = json.string(result.body, "nextCursor"),
            phoneMode = json.bool(result.body, "phoneMode") ?: false,
            ),
            result.status,
        )
    }

    /**
     * /pick/queue: заказы первой страницы очереди; null — валидного ответа нет.
     */
    fun queue(tenant: TenantAddress, token: String, limit: Int = 50): List<PickOrder>? =
        queuePage(tenant, token, limit)?.orders

    // Returns null both when the queue request fails and when the order is not among the default
    // 50 orders of that page.
    fun order(tenant: TenantAddress, token: String, orderId: Int): PickOrder? {
        // Заказ ищется на первой странице очереди.
        val orders = queue(tenant, token)
        // The first order with a matching id wins.
        return orders?.firstOrNull { it.id == orderId }
    }

    /**
     * /orders/:orderId/pick/scan. Сбой отправки или разбора ответа даёт
     * неопределённый исход, а не исключение.
     */
    fun scan(
        tenant: TenantAddress,
        token: String,
        orderId: Int,
        barcode: String,
        qty: Int = 1,
        method: String = "scan",
        operationId: String? = null,
        sessionInstanceId: String = "",
        confirmRepeat: Boolean = false,
        manualPick: Boolean = false,
        lineId: String = "",
        expectedStockId: Int? = null,
        summaryCardKey: String = "",
        simplePacking: Boolean = false,
        receiptVersion: Int = 0,
        beforePost: () -> Boolean = { true },
    ): PickScanOutcome {
        // Строка и ожидаемый источник передаются только вместе; для простой
        // упаковки источник равен 0, иначе он положительный.
        val hasScopedId = lineId.isNotBlank() && expectedStockId != null
        // For example, a simple-packing scan with line "L1" and source 0 is scoped. A regular scan
        // with source 0 is not scoped and throws below.
        val scoped =
            hasScopedId &&
                if (simplePacking) {
                    expectedStockId == 0
                } else {
                    (expectedStockId ?: 0) > 0
                }
        // A partial binding throws before anything is sent: a line without a source, a source
        // without a line, or a source that breaks the sign rule. A scan with neither is unscoped
        // and allowed.
        if ((lineId.isNotBlank() ||
                expectedStockId != null) &&
            !scoped
        ) {
            // The error is a thrown exception, not a failed outcome, so callers with bad bindings
            // never reach the network.
            throw IllegalArgumentException("A scoped scan needs both exact line and expected source")
        }
        if (summaryCardKey.isNotBlank() &&
            (lineId.isBlank() || expectedStockId == null)
        ) {
            // A card key without both bindings is also rejected before sending.
            throw IllegalArgumentException("A canonical card needs exact target/source bindings")
        }
        // Each call without an operationId gets a freshly generated one, so two such calls never
        // share an id from this client.
        val body = mutableMapOf<String, Any?>(
            "barcode" to barcode,
            "qty" to qty,
            "method" to method,
            "operationId" to (operationId ?: newOperationId()),
            "confirmRepeat" to confirmRepeat,
        )
        // Optional fields are added only when set, so an unscoped scan with version 0 carries just
        // the five base fields.
        if (receiptVersion != 0) body["receiptVersion"] = receiptVersion
        if (summaryCardKey.isNotBlank()) body["summaryCardKey"] = summaryCardKey
        if (lineId.isNotBlank()) {
            body["lineId"] = lineId
            // The checks above guarantee that expectedStockId is non-null whenever lineId is
            // non-blank, so both go in together.
            body["expectedStockId"] = expectedStockId
        }
        if (manualPick) body["manualPick"] = true
        if (sessionInstanceId.isNotBlank()) body["sessionInstanceId"] = sessionInstanceId
        // Последняя проверка непосредственно перед отправкой запроса.
        if (!beforePost()) {
            // Same shape as the early owner_changed exit in sendQueuedPickScanGuarded, but here
            // the body is already built and nothing is posted.
            return PickScanOutcome(
                ok = false,
                code = "owner_changed",
                networkError = true,
            )
        }
        // An exception from the POST becomes a network-error outcome with no HTTP status.
        val res = try {
            http.postJson(
                "${base(tenant)}/orders/$orderId/pick/scan",
                json.obj(body),
                auth(token),
            )
        } catch (_: Exception) {
            return PickScanOutcome(ok = false, networkError = true)
        }
        return try {
            // A parse exception is treated like a transport failure, so the result stays
            // undetermined and is not a rejection.
            parseScan(res)
        } catch (_: Exception) {
            PickScanOutcome(ok = false, networkError = true)
        }
    }

    // Interface entry for unscoped scans. It passes no line, stock, card key or receipt version,
    // so scan's binding checks never throw here.
    override fun sendPickScan(
        tenant: TenantAddress,
        token: String,
        orderId: Int,
        barcode: String,
        qty: Int,
        method: String,
        operationId: String,
        sessionInstanceId: String,
        confirmRepeat: Boolean,
        manualPick: Boolean,
    ): PickScanOutcome =
        scan(
            tenant,
            token,
            orderId,
            barcode,
            qty,
            method = method,
            operationId = operationId,
            sessionInstanceId = sessionInstanceId,
            confirmRepeat = confirmRepeat,
            manualPick = manualPick,
        )

    /**
     * Состояние строки заказа; null, если ответ не 2xx или ok != true.
     */
    fun lineState(
        tenant: TenantAddress,
        token: String,
        orderId: Int,
        lineId: String,
    ): PickLineState? {
        // The line id is appended to the query as it is, without encoding.
        val result =
            http.getJson(
                "${base(tenant)}/orders/$orderId/pick/line-state?lineId=$lineId",
                auth(token),
            )
        // Needs both a 2xx status and an explicit ok true. A 200 without ok gives null.
        if (result.status !in 200..299 ||
            json.bool(result.body, "ok") != true
        ) {
            return null
        }
        // The line id falls back to the requested one, and the counts fall back to 0.
        return PickLineState(
            lineId = json.string(result.body, "lineId") ?: lineId,
            pickedQty = json.int(result.body, "pickedQty") ?: 0,
            quantity = json.int(result.body, "quantity") ?: 0,
            pickStatus = json.string(result.body, "pickStatus").orEmpty(),
        )
    }

    /**
     * /pick/code-owner: клиенты, которым принадлежит код, с числом заказов
     * и штук. Без поля found владелец считается найденным при непустом списке.
     */
    fun codeOwner(
        tenant: TenantAddress,
        token: String,
        code: String,
    ): PickCodeOwner {
        // The code is URL-encoded as UTF-8 before it goes into the query.
        val result =
            http.getJson("${base(tenant)}/pick/code-owner?code=${java.net.URLEncoder.encode(code, "UTF-8")}", auth(token))
        // Any non-2xx reply reads as "not found" with no owners listed.
        if (result.status !in 200..299) return PickCodeOwner(false)
        // Each client entry becomes an owner, and missing counts become 0.
        val owners = json.objects(result.body, "clients").map {
            PickOwner(
                it["clientName"].orEmpty(),
                it["orders"]?.toIntOrNull() ?: 0,
                it["qty"]?.toIntOrNull() ?: 0,
            )
        }
        // An explicit found flag wins. Without it, any listed owner means found.
        return PickCodeOwner(
            json.bool(result.body, "found") ?: owners.isNotEmpty(),
            owners,
        )
    }

    /** Построитель JSON-строки со спецсимволами (для ввода пользователя). */
    companion object {
        fun jsonString(value: String): String
            = buildString {
                append('"')
                for (ch in value) when (ch) {
                    '"' -> append("\\\"")
                    '\\' -> append("\\\\")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else ->
                        if (ch < ' ') {
                            append("\\u%04x".format(ch.code))
                        } else {
                            append(ch)
                        }
                }
                append('"')
            }
    }

    /** Разбор ответа /pick/scan. */
    internal fun parseScan(res: HttpResult): PickScanOutcome {
        // Kit components come as an array of objects. A missing quantity becomes 0.
        val components = json.objects(res.body, "components").map {
            KitComponent(
                it["productId"].orEmpty(),
                it["name"].orEmpty(),
                it["barcode"].orEmpty(),
                it["quantity"]?.toIntOrNull() ?: 0,
            )
        }
        // The kitComponent object is read only when it has fields. An empty or absent object
        // leaves kit null.
        val kitFields = json.objectFields(res.body, "kitComponent")
        val kitComponent = kitFields.takeIf { it.isNotEmpty() }?.let {
            KitComponent(
                it["productId"].orEmpty(),
                it["name"].orEmpty(),
                it["barcode"].orEmpty(),
                it["quantity"]?.toIntOrNull() ?: 0,
                it["scannedQty"]?.toIntOrNull() ?: 0,
            )
        }
        // ok stays null when the reply has no ok flag, and that is treated differently from false
        // below.
        val ok = json.bool(res.body, "ok")
        // Ответ с непустым lineId или code считается осмысленным и без ok.
        val envelopeKnown = !json.string(res.body, "lineId").orEmpty().isBlank() ||
            !json.string(res.body, "code").orEmpty().isBlank()
        // Незавершённая или неизвестная квитанция — неопределённый исход.
        val retryableReceiptResponse =
            json.string(res.body, "code") in setOf("receipt_pending", "receipt_unknown")
        // HTTP 0, 5xx и незавершённая квитанция — неопределённый исход;
        // 2xx без ok и без lineId/code — тоже.
        val unknown =
            if (res.status == 0 ||
                res.status >= 500 ||
                retryableReceiptResponse
            ) {
                // Status 0, 5xx, receipt_pending and receipt_unknown all leave the result
                // undetermined, whatever ok says.
                true
            } else if (res.status in 200..299) {
                // For example, a 200 reply {} is undetermined. A 200 reply with code set but no ok
                // is determined and ends with ok true.
                ok == null && !envelopeKnown
            } else {
                // A 4xx with a readable reply is a definite rejection, so networkError is false.
                false
            }
        // ok needs a determined outcome, a 2xx status and an ok flag that is not false. Order
        // totals default to -1 when absent, while line totals default to 0.
        return PickScanOutcome(
            ok = !unknown && res.status in 200..299 && ok != false,
            code = json.string(res.body, "code").orEmpty(),
            message = json.string(res.body, "detail")
                ?: json.string(res.body, "message").orEmpty(),
            productName = json.string(res.body, "productName").orEmpty(),
            lineId = json.string(res.body, "lineId").orEmpty(),
            linePickedQty =
            json.int(res.body, "linePickedQty") ?: 0,
            lineQuantity =
            json.int(res.body, "lineQuantity") ?: 0,
            lineComplete =
            json.bool(res.body, "lineComplete") ?: false,
            kitComplete = json.bool(res.body, "kitComplete"),
            kit = kitComponent,
            components = components,
            orderPicked =
            json.int(res.body, "pickedQty") ?: -1,
            orderRequired =
            json.int(res.body, "quantity") ?: -1,
            orderRemaining = json.int(res.body, "remaining") ?: -1,
            orderComplete = json.bool(res.body, "complete") ?: false,
            sheetId = json.int(res.body, "sheetId"),
            sheetCompleted =
            json.bool(res.body, "sheetCompleted") ?: false,
            idempotent = json.bool(res.body, "idempotent") ?: false,
            secondsAgo = json.int(res.body, "secondsAgo") ?: 0,
            action = json.string(res.body, "action").orEmpty(),
            // пустой массив items — как отсутствие.
            lines = json.arrays(res.body, "items")
                .mapNotNull(::parseLine)
                .takeIf { it.isNotEmpty() },
            orderPickStatus = json.string(res.body, "pickStatus").orEmpty(),
            receiptOperationId = json.string(res.body, "operationId").orEmpty(),
            receiptOrderId =
            json.int(res.body, "orderId") ?: 0,
            httpStatus = res.status,
            receiptVersion = json.int(res.body, "receiptVersion") ?: 0,
            receiptAcceptedQty = json.int(res.body, "acceptedQty") ?: 0,
            receiptFingerprint = json.string(res.body, "requestFingerprint").orEmpty(),
            receiptIdentity =
                json.objectFields(res.body, "requestIdentity"),
            networkError = unknown,
        )
    }

    /** Текст ошибки: detail, затем message, затем error. */
    private fun extractDetail(res: HttpResult): String =
        json.string(res.body, "detail")
            ?: json.string(res.body, "message")
            ?: json.string(res.body, "error").orEmpty()

    /** /orders/:orderId/pick/pause. */
    fun pause(tenant: TenantAddress, token: String, orderId: Int): PickActionResult {
        // A missing ok falls back to a 2xx status, and networkError is set only for status 0.
        val res = http.postJson(
            "${base(tenant)}/orders/$orderId/pick/pause", json.obj(emptyMap()),
            auth(token),
        )
        return PickActionResult(
            ok = json.bool(res.body, "ok") ?: (res.status in 200..299),
            code = json.string(res.body, "code").orEmpty(),
            message = extractDetail(res),
            networkError = res.status == 0,
        )
    }

    /**
     * /pick/not-found: отчёт о строках, не найденных на месте хранения.
     */
    fun notFound(
        tenant: TenantAddress,
        token: String,
        lines: List<PickNotFoundTarget>,
        missingQty: Int,
        reason: String,
        comment: String = "",
    ): PickNotFoundResult {
        // The body is written by hand, with jsonString escaping the free-text reason, comment and
        // line ids. orderId and missingQty are inserted as numbers, and a blank comment is left
        // out.
        val body = buildString {
            append("{\"reason\":")
            append(jsonString(reason))
            append(",\"missingQty\":")
            append(missingQty)
            append(",")
            if (comment.isNotBlank()) {
                append("\"comment\":")
                append(jsonString(comment))
                append(",")
            }
            append("\"lines\":[")
            append(
                lines.joinToString(",") {
                    "{\"orderId\":${it.orderId},\"lineId\":${jsonString(it.lineId)}}"
                },
            )
            append("]}")
        }
        val res =
            http.postJson("${base(tenant)}/pick/not-found", body, auth(token))
        // Entries are trimmed of whitespace and quotes before parsing, so both 5 and "5" give 5.
        // Anything else is skipped.
        val sheets = json
            .arrays(
                res.body,
                "sheetsCompleted",
            ).mapNotNull {
                it.trim().trim('"').toIntOrNull()
            }
        // requestedQty defaults to the amount that was asked for. sourceFrozen stays null when
        // absent.
        return PickNotFoundResult(
            ok = json.bool(res.body, "ok") ?: (res.status in 200..299),
            code = json.string(res.body, "code").orEmpty(),
            message = extractDetail(res),
            requestedQty =
            json.int(res.body, "requestedQty") ?: missingQty,
            placedQty = json.int(res.body, "placedQty") ?: 0,
            markedOrders =
            json.int(res.body, "markedOrders") ?: 0,
            operatorNotified =
            json.bool(res.body, "operatorNotified") ?: false,
            sheetsCompleted = sheets,
            networkError = res.status == 0,
            sourceFrozen =
            json.bool(res.body, "sourceFrozen"),
        )
    }

    /**
     * /orders/:orderId/pick/source-switch — перенос строки на другой источник.
     */
    fun sourceSwitch(
        tenant: TenantAddress,
        token: String,
        orderId: Int,
        lineId: String,
        newStockId: Int,
        expectedFromStockId: Int? = null,
    ): PickSourceSwitchResult {
        // The body always has lineId and newStockId. A null, zero or negative expectedFromStockId
        // is left out.
        val body =
            // expectedFromStockId передаётся, только если он положительный.
            if (expectedFromStockId != null && expectedFromStockId > 0) {
                json.obj(
                    mapOf(
                        "lineId" to lineId,
                        "newStockId" to newStockId,
                        "expectedFromStockId" to expectedFromStockId,
                    ),
                )
            } else {
                json.obj(
                    mapOf(
                        "lineId" to lineId,
                        "newStockId" to newStockId,
                    ),
                )
            }
        val res = http.postJson(
            "${base(tenant)}/orders/$orderId/pick/source-switch",
            body,
            auth(token),
        )
        // Unlike pause, success here needs both a 2xx status and an explicit ok true.
        val httpOk = res.status in 200..299
        return PickSourceSwitchResult(
            ok = httpOk && json.bool(res.body, "ok") == true,
            code = json.string(res.body, "code").orEmpty(),
            message = extractDetail(res),
            fromStockId =
            json.int(res.body, "fromStockId") ?: 0,
            toStockId = json.int(res.body, "toStockId") ?: 0,
            qty = json.int(res.body, "qty") ?: 0,
            idempotent =
            json.bool(res.body, "idempotent") ?: false,
            cardBinding = runCatching {
                // An absent or empty cardBinding gives null. getOrNull turns any exception in this
                // block into null too.
                val binding =
                    json.objectFields(res.body, "cardBinding")
                if (binding.isEmpty()) return@runCatching null
                val identity =
                    json.pathFields(
                        res.body,
                        listOf("cardBinding", "identity"),
                    )
                // committed is true only for the text "true". Missing identity numbers become 0
                // and missing text becomes empty.
                PickCardBinding(
                    committed = binding["committed"] == "true",
                    summaryCardKey = binding["summaryCardKey"].orEmpty(),
                    identity = PickCardBindingIdentity(
                        orderId = identity["orderId"]?.toIntOrNull() ?: 0,
                        lineId = identity["lineId"].orEmpty(),
                        stockId =
                            identity["stockId"]
                                ?.toIntOrNull() ?: 0,
                        clientId =
                            identity["clientId"]
                                ?.toIntOrNull() ?: 0,
                        productId = identity["productId"].orEmpty(),
                        warehouse = identity["warehouse"].orEmpty(),
                        location = identity["location"].orEmpty(),
                        box = identity["box"].orEmpty(),
                    ),
                )
            }.getOrNull(),
            networkError = res.status == 0,
        )
    }

    /** /pick/queue/gone: {orders:[{id,externalId,reason}]} для ушедших. */
    fun goneReasons(
        tenant: TenantAddress,
        token: String,
        orderIds: List<Int>,
    ): List<PickGoneReason> {
        // An empty id list returns at once without a request.
        if (orderIds.isEmpty()) return emptyList()
        // Ids go into the query as one comma-separated list, for example 3,7,12.
        val ids = orderIds.joinToString(",")
        val res =
            http.getJson("${base(tenant)}/pick/queue/gone?ids=$ids", auth(token))
        // A failed request gives the same empty list as "nothing gone".
        if (res.status !in 200..299) return emptyList()
        // Entries without an integer id are skipped. The other fields default to empty.
        return json.objects(res.body, "orders").mapNotNull {
            PickGoneReason(
                it["id"]?.toIntOrNull() ?: return@mapNotNull null,
                it["externalId"].orEmpty(),
                it["reason"].orEmpty(),
            )
        }
    }

    /**
     * /pick/clients: клиенты очереди с числом заказов и общие счётчики.
     */
    fun clients(
        tenant: TenantAddress,
        token: String,
        sheetId: Int? = null,
    ): PickClientsPage {
        // The sheet filter is the only optional parameter, so it opens the query with "?".
        val clientsUrl = buildString {
            append("${base(tenant)}/pick/clients")
            if (sheetId != null) append("?sheetId=$sheetId")
        }
        val res =
            http.getJson(
                clientsUrl,
                auth(token),
            )
        // Any non-2xx reply gives a PickClientsPage built with its defaults.
        if (res.status !in 200..299) return PickClientsPage()
        return PickClientsPage(
            clients = json.objects(res.body, "clients").mapNotNull {
                // Clients without an integer id are skipped. A blank name is replaced by a label
                // that holds the id.
                val id = it["clientId"]?.toIntOrNull() ?: return@mapNotNull null
                PickClientRef(
                    clientId = id,
                    clientName = it["clientName"].orEmpty().ifBlank { "Клиент #$id" },
                    orders = it["orders"]?.toIntOrNull() ?: 0,
                )
            },
            totalOrders = json.int(res.body, "totalOrders") ?: 0,
            withoutClient =
            json.int(res.body, "withoutClient") ?: 0,
        )
    }

    /**
     * Заказ очереди по его привязкам; ответ принимается, только если
     * привязки в нём совпадают с запрошенными.
     */
    fun queueOrderDetail(
        tenant: TenantAddress,
        token: String,
        orderId: Int,
        cardKey: String? = null,
        clientId: Int? = null,
        sheetId: Int? = null,
        warehouseCode: String = "",
    ): Pair<Boolean, PickOrder?> {
        // orderId must be positive, or IllegalArgumentException is thrown before any request.
        require(orderId > 0)
        // warehouseCode is always sent, even when empty. cardKey is sent only when non-blank, and
        // clientId and sheetId only when given.
        val query =
            buildList {
                add(
                    "warehouseCode=" +
                        java.net.URLEncoder.encode(warehouseCode, "UTF-8"),
                )
                if (!cardKey.isNullOrBlank()) {
                    add(
                        "cardKey=" +
                            java.net.URLEncoder.encode(cardKey, "UTF-8"),
                    )
                }
                if (clientId != null) add("clientId=$clientId")
                if (sheetId != null) add("sheetId=$sheetId")
            }.joinToString("&")
        val res =
            http.getJson(
                "${base(tenant)}/pick/queue/order/$orderId?$query",
                auth(token),
            )
        // The reply must repeat every binding it was asked for. clientId and sheetId must be
        // equal, including both null, so requesting no clientId and getting back 5 is rejected. A
        // missing warehouseCode counts as empty.
        if (res.status !in 200..299 ||
            json.bool(res.body, "ok") != true ||
            (!cardKey.isNullOrBlank() &&
                json.string(res.body, "cardKey") != cardKey) ||
            json.int(res.body, "clientId") != clientId ||
            json.int(res.body, "sheetId") != sheetId ||
            json.string(res.body, "warehouseCode").orEmpty() != warehouseCode
        ) {
            // false means the reply was not accepted, which is kept apart from an accepted reply
            // with no order.
            return false to null
        }
        val orders =
            json.arrays(res.body, "orders")
                .mapNotNull(::parseOrder)
        // The reply may hold at most one order, and only the requested one.
        if (orders.size > 1 || orders.any { it.id != orderId }) {
            return false to null
        }
        // The body must contain an orders key. An empty array is accepted and gives true with a
        // null order, meaning the order is not in the queue.
        if (!res.body.contains("\"orders\"")) return false to null
        return true to orders.singleOrNull()
    }

    /** {id,externalId,clientName,items[]} → PickOrder. */
    private fun parseOrder(orderJson: String): PickOrder? {
        // An order without an integer id is dropped.
        val id = json.int(orderJson, "id") ?: return null
        // Server totals are -1 when absent, and clientId is 0. A missing assemblySheetId leaves
        // sheetId null.
        return PickOrder(
            id = id,
            externalId =
            json.string(orderJson, "externalId").orEmpty(),
            clientName =
            json.string(orderJson, "clientName").orEmpty(),
            lines = json.arrays(orderJson, "items").mapNotNull(::parseLine),
            deadlineAt =
            json.string(orderJson, "deadlineAt").orEmpty(),
            pickStatus =
            json.string(orderJson, "pickStatus").orEmpty(),
            sheetId = json.int(orderJson, "assemblySheetId"),
            serverRequired =
            json.int(orderJson, "quantity") ?: -1,
            serverPicked =
            json.int(orderJson, "pickedQty") ?: -1,
            clientId =
            json.int(orderJson, "clientId") ?: 0,
            warehouseCode =
            json.string(orderJson, "warehouseCode").orEmpty(),
            externalRequestId =
                json.string(orderJson, "externalRequestId")
                    // Строка "null" считается отсутствием значения.
                    ?.trim()
                    ?.takeIf { it != "null" }.orEmpty(),
        )
    }

    /** {lineId,productName,barcode,qty,pickedQty,...} → PickOrderLine. */
    private fun parseLine(itemJson: String): PickOrderLine? {
        // An item without a lineId is dropped from the order.
        val lineId = json.string(itemJson, "lineId") ?: return null
        val isKit = json.bool(itemJson, "isKit") ?: false
        // required reads qty, then quantity. An extra place without stockId is skipped, and a
        // reserveIssue field of any value marks reserveLost. Frozen status comes from
        // sourceFrozen, then sourceFullFrozen, then auditHold. The shortage reads typedShortageQty
        // first, then the shortage object.
        return PickOrderLine(
            lineId = lineId,
            // productName, при его отсутствии — name.
            productName = json.string(itemJson, "productName")
                ?: json.string(itemJson, "name").orEmpty(),
            barcode = json.string(itemJson, "barcode").orEmpty(),
            mpBarcodes = json.arrays(
                itemJson, "mpBarcodes",
            ),
            cardBarcodes =
                json.arrays(itemJson, "cardBarcodes"),
            required = json.int(itemJson, "qty")
                ?: json.int(itemJson, "quantity") ?: 0,
            picked =
            json.int(itemJson, "pickedQty") ?: 0,
            location =
            json.string(itemJson, "storageLocation").orEmpty(),
            pallet =
            json.string(itemJson, "storagePalletBarcode")
                .orEmpty(),
            box =
            json.string(itemJson, "storageBoxBarcode")
                .orEmpty(),
            isKitChild = json.string(itemJson, "kitParentLineId") != null,
            isKitParent = isKit,
            // Флаг picked учитывается только для комплектов.
            kitDone = isKit && (
                json.bool(itemJson, "picked") ?: false
            ),
            pickStatus = json.string(itemJson, "pickStatus").orEmpty(),
            manualQtyAllowed =
            json.bool(itemJson, "manualQtyAllowed") ?: false,
            otherPlaces =
            json.int(itemJson, "otherPlacesTotal") ?: 0,
            otherPlacesList = json.objects(itemJson, "otherPlaces").mapNotNull {
                PickOtherPlace(
                    stockId = it["stockId"]?.toIntOrNull()
                        ?: return@mapNotNull null,
                    container = it["container"].orEmpty(),
                    location = it["location"].orEmpty(),
                    free =
                    it["free"]?.toIntOrNull() ?: 0,
                    total =
                    it["total"]?.toIntOrNull() ?: 0,
                    busy = it["busy"] == "true",
                    frozen = it["frozen"] == "true",
                )
            },
            reserveLost =
            json.string(itemJson, "reserveIssue") != null,
            imageUrl =
            json.string(itemJson, "imageUrl").orEmpty(),
            article =
            json.string(itemJson, "article").orEmpty(),
            sellerArticle =
            json.string(itemJson, "sellerArticle").orEmpty(),
            size = json.string(itemJson, "size").orEmpty(),
            color = json.string(itemJson, "color").orEmpty(),
            locationKind =
            json.string(itemJson, "storageLocationKind").orEmpty(),
            stockId =
            json.int(itemJson, "stockId") ?: 0,
            simplePacking =
                json.bool(itemJson, "simplePacking") == true,
            summaryCardKey =
            json.string(itemJson, "summaryCardKey").orEmpty(),
            productId =
            json.int(itemJson, "productId")?.toString().orEmpty(),
            stockTotal =
            json.int(itemJson, "storageFbsQuantity"),
            stockFree =
            json.int(itemJson, "storageFbsFree"),
            locationBarcode =
            json.string(itemJson, "storageLocationBarcode").orEmpty(),
            sourceFullFrozen =
            json.bool(itemJson, "sourceFrozen")
                ?: json.bool(itemJson, "sourceFullFrozen")
                ?: json.bool(itemJson, "auditHold") == true,
            typedShortageQty =
            json.int(itemJson, "typedShortageQty")
                ?: shortageQty(
                    json.objectFields(itemJson, "shortage"),
                ),
            sourceCardKey =
            json.string(itemJson, "sourceCardKey").orEmpty(),
        )
    }

    /**
     * Количество недостачи: для типизированной — только partial, иначе
     * первое положительное из известных полей.
     */
    private fun shortageQty(fields: Map<String, String>): Int {
        // A typed shortage is judged only by its type and quantity.
        val type = fields["type"].orEmpty()
        if (type.isNotEmpty()) {
            // Any typed shortage other than partial counts as no shortage.
            if (type != "partial") return 0
            // A partial quantity is clamped at 0, so -3 gives 0, and a missing quantity gives 0.
            return fields["quantity"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        }
        // An untyped shortage takes the first positive value in this key order. For example,
        // missingQty 0 and shortageQty 3 give 3.
        listOf(
            "missingQty",
            "shortageQty",
            "confirmedQty",
            "requestedQty",
            "qty",
            "quantity",
        ).forEach { key ->
            val value = fields[key]?.toIntOrNull() ?: 0
            if (value > 0) return value
        }
        // With no positive value under any key, there is no shortage.
        return 0
    }
}
