/*
 * Client for a warehouse receiving flow: it calls the tenant's `/api/v1` HTTP routes through
 * [HttpClient] and turns flat [JsonCodec] lookups into UI models for deals, workspaces, scans,
 * placement and cancellation. Every call takes the tenant address and a bearer token, builds the
 * URL with `base`, and adds the header from `auth`. Responses are read leniently: a missing field
 * becomes an empty string, zero or false, and rows without a usable id or barcode are dropped.
 * Scan and placement failures become result objects carrying a message and a `networkError` flag.
 * Read-only calls return an empty list or null on a non-2xx status.
 */
package ru.elmelix.tds.core

import java.net.URLEncoder

/**
 * Мобильный v2-поток приёмки: клиент поверх тенант-роутов `/receiving-v2`.
 * Бизнес-правил здесь нет: решения принимает сервер, клиент только показывает
 * состояние и передаёт сканы. Ответы разбираются плоским [JsonCodec].
 */
class ReceivingV2Client(
    private val http: HttpClient,
    private val json: JsonCodec,
) : ReceivingScanIntentTransport {
    /**
     * Common prefix for every route here; `arbitraryScanStepEnabled` builds the same prefix inline
     * instead of calling this.
     */
    private fun base(tenant: TenantAddress) = "${tenant.baseUrl}/api/v1"

    /**
     * Bearer header map passed with each request; the token is inserted as given, without trimming
     * or validation.
     */
    private fun auth(token: String) = mapOf("Authorization" to "Bearer $token")

    /**
     * Активные приёмки для пикера мобильного приложения: `GET /receiving/mobile/active-deals`.
     * Строки без числового id пропускаются. Транспортный/серверный сбой — пустой список.
     * [query] — уже собранная вызывающим строка query-параметров фильтра/поиска.
     */
    fun activeDeals(tenant: TenantAddress, token: String, query: String = ""): List<ReceivingDealRow> {
        // The caller passes the query without a leading `?`; a blank query gives the bare path, so
        // no dangling `?` is sent.
        val tail = if (query.isBlank()) "" else "?$query"
        val r = http.getJson("${base(tenant)}/receiving/mobile/active-deals$tail", auth(token))
        // Any non-2xx status, including transport failure, gives an empty list, so the picker
        // cannot tell "no deals" from "request failed".
        if (r.status !in 200..299) return emptyList()
        return json.objects(r.body, "deals").mapNotNull { d ->
            val id = number(d["id"])?.toIntOrNull() ?: return@mapNotNull null
            ReceivingDealRow(
                id = id,
                name = d["name"] ?: "",
                clientId = number(d["clientId"])?.toIntOrNull() ?: 0,
                clientName = d["clientName"] ?: "",
                createdAt = d["createdAt"] ?: "",
                expectedSku = number(d["expectedSku"])?.toIntOrNull() ?: 0,
                expectedQty = number(d["expectedQty"])?.toIntOrNull() ?: 0,
                acceptedQty = number(d["acceptedQty"])?.toIntOrNull() ?: 0,
                palletsCount = number(d["palletsCount"])?.toIntOrNull() ?: 0,
                hasActiveSession = d["hasActiveSession"]?.trim() == "true",
            )
        }
    }

    /** Рабочее пространство приёмки сделки; null при транспортном/серверном отказе. */
    fun workspace(tenant: TenantAddress, token: String, dealId: Int): ReceivingWorkspace? {
        // The path has no `/receiving` segment before the id, unlike `activeDeals`; the id is
        // inserted as a plain Int.
        val r = http.getJson("${base(tenant)}/receiving-v2/$dealId", auth(token))
        if (r.status !in 200..299) return null
        // Deal and receiving data are read as flat field maps; nested objects inside them are read
        // separately below via path lookups.
        val deal = json.objectFields(r.body, "deal")
        val receivingData = json.objectFields(r.body, "receivingData")
        return ReceivingWorkspace(
            dealId = number(deal["id"])?.toIntOrNull() ?: dealId,
            clientName = deal["clientName"] ?: "",
            dealName = deal["name"] ?: "",
            statusName = json.pathFields(r.body, listOf("deal", "status"))["name"] ?: "",
            receivingMode = receivingData["receivingMode"] ?: "",
            receivingFinishedAt = receivingData["receivingFinishedAt"] ?: "",
            placementFinishedAt = receivingData["placementFinishedAt"] ?: "",
            cancelled = receivingData["cancelled"]?.trim() == "true",
            discrepancyComment = receivingData["discrepancyComment"] ?: "",
            discrepancyPhotos = json.pathObjects(r.body, listOf("receivingData", "discrepancyPhotos"))
                .mapNotNull { it["url"] ?: it["filename"]?.let { fn -> "/api/static/photos/$fn" } },
            pallets = containers(r.body, "pallets"),
            reconciliation = json.objects(r.body, "reconciliation").mapNotNull { reconRow(it) },
            fbsTargetAvailable = json.bool(r.body, "fbsTargetAvailable") ?: false,
            placementMode = placementMode(json.pathFields(r.body, listOf("deal", "placementMode"))),
        )
    }

    /** Разобрать снимок режима размещения в UI-модель. */
    private fun placementMode(row: Map<String, String>) = ReceivingPlacementMode(
        mode = row["mode"] ?: "",
        label = row["label"] ?: "",
        buffer = row["buffer"]?.trim() == "true",
        switchable = row["switchable"]?.trim() == "true",
        lockReason = row["lockReason"] ?: "",
        capability = row["capability"]?.trim() == "true",
    )

    /**
     * Сменить режим размещения на уровне сделки через
     * `POST /receiving-v2/<deal_id>/placement-mode`. Возвращает свежий снимок режима
     * или null при транспортном/серверном отказе.
     */
    fun switchPlacementMode(tenant: TenantAddress, token: String, dealId: Int, mode: String): ReceivingPlacementMode? {
        // Sends a one-field JSON body; the mode string is passed through unchecked, so the server
        // decides whether it is valid.
        val r = http.postJson(
            "${base(tenant)}/receiving-v2/$dealId/placement-mode",
            json.obj(mapOf("placementMode" to mode)), auth(token),
        )
        // A 2xx without an `ok` field counts as success; only an explicit `ok:false` or a non-2xx
        // status gives null.
        if (r.status !in 200..299 || json.bool(r.body, "ok") == false) return null
        // The fresh snapshot is read from the top-level `placementMode` object of the response.
        return placementMode(json.objectFields(r.body, "placementMode"))
    }

    /**
     * Сводка скан-ленты текущей сессии: счётчики паллет, позиций и штук, время
     * последнего скана и ручной режим. null при транспортном или серверном отказе.
     * `state` вычисляет сервер, клиент показывает его как пришло.
     */
    fun scannedSummary(tenant: TenantAddress, token: String, dealId: Int): ReceivingScanSummary? {
        // Read-only summary; any non-2xx status gives null rather than a zeroed summary.
        val r = http.getJson("${base(tenant)}/receiving-v2/$dealId/scanned-summary", auth(token))
        if (r.status !in 200..299) return null
        return ReceivingScanSummary(
            palletsCount = json.int(r.body, "palletsCount") ?: 0,
            positionsCount = json.int(r.body, "positionsCount") ?: 0,
            itemsCount = json.int(r.body, "itemsCount") ?: 0,
            lastScanAt = json.string(r.body, "lastScanAt") ?: "",
            lastScanAgoSec = json.int(r.body, "lastScanAgoSec") ?: -1,
            hasManualMode = json.bool(r.body, "hasManualMode") ?: false,
            manualConfirmedAt = json.string(r.body, "manualConfirmedAt") ?: "",
            state = json.string(r.body, "state") ?: "",
        )
    }

    /** Сканировать паллету/коробку целиком → сервер создаёт контейнер. */
    fun scanPallet(
        tenant: TenantAddress,
        token: String,
        dealId: Int,
        barcode: String,
        volume: String,
    ): ReceivingScanResult {
        // The pallet label is trimmed and uppercased before it is checked and sent, so " ab12 " is
        // sent as "AB12"; `volume` goes out untouched.
        val code = barcode.trim().uppercase()
        // A blank label is rejected locally and no request is made.
        if (code.isEmpty()) {
            return ReceivingScanResult(false, "Отсканируйте ШК короба / паллеты")
        }
        // `linkedMapOf` keeps the key order in the serialized body.
        val r = http.postJson(
            "${base(tenant)}/receiving-v2/$dealId/scan-pallet",
            json.obj(linkedMapOf("barcode" to code, "volume" to volume)), auth(token),
        )
        // A non-2xx status or an explicit `ok:false` goes through `failure`, which picks the
        // server's reason or this fallback text.
        return if (r.status !in 200..299 || json.bool(r.body, "ok") == false) {
            failure(r, "Этикетка не принята")
        } else {
            // `container` may still be null when the returned `place` has no barcode, even though
            // `ok` is true.
            ReceivingScanResult(
                ok = true,
                // Контейнер приходит в `place` вместе с его items.
                container = containerFrom(
                    json.objectFields(r.body, "place"),
                    json.pathObjects(r.body, listOf("place", "items")),
                ),
            )
        }
    }

    /** Принять товар по ШК в выбранный короб/паллету. */
    fun scanItem(
        tenant: TenantAddress,
        token: String,
        dealId: Int,
        palletBarcode: String,
        productBarcode: String,
        quantity: Int,
    ): ReceivingScanResult {
        // The product barcode is only trimmed, not uppercased as in `scanPallet`.
        val code = productBarcode.trim()
        if (code.isEmpty()) {
            return ReceivingScanResult(false, "Отсканируйте ШК товара")
        }
        // The product check runs first, so with both fields blank the user sees the product
        // prompt.
        if (palletBarcode.isBlank()) {
            return ReceivingScanResult(false, "Сначала выберите короб / паллету")
        }
        // The raw response goes to `scanItemResult`, which is shared with `sendScanIntent`.
        return scanItemResult(
            http.postJson(
                "${base(tenant)}/receiving-v2/$dealId/scan-item",
                json.obj(
                    linkedMapOf<String, Any?>(
                        "palletBarcode" to palletBarcode.trim(),
                        "productBarcode" to code,
                        "quantity" to quantity,
                    ),
                ),
                auth(token),
            ),
        )
    }

    /**
     * Скоуп скан-сессии: actor, сделка и клиент. null, если сервер не подтвердил
     * скоуп или хотя бы одно из полей не положительное число.
     */
    override fun scanScope(tenant: TenantAddress, token: String, dealId: Int): ReceivingScanScope? {
        // Stricter than most calls here: `ok` must be explicitly true; a 2xx without `ok` gives
        // null.
        val r = http.getJson("${base(tenant)}/receiving-v2/scan-scope?dealId=$dealId", auth(token))
        if (r.status !in 200..299 || json.bool(r.body, "ok") != true) return null
        val scope = json.objectFields(r.body, "scope")
        // Each id is parsed straight from the text, without `number`, and must be positive; for
        // example "5.0", "0" or a missing actorId returns null for the whole scope.
        val actorId = scope["actorId"]?.toIntOrNull()?.takeIf { it > 0 } ?: return null
        val sessionDealId = scope["dealId"]?.toIntOrNull()?.takeIf { it > 0 } ?: return null
        val clientId = scope["clientId"]?.toIntOrNull()?.takeIf { it > 0 } ?: return null
        return ReceivingScanScope(actorId, sessionDealId, clientId)
    }

    /**
     * Варианты товара под отсканированный ШК. При отказе сервера или транспорта —
     * ok=false с причиной.
     */
    fun scanOptions(
        tenant: TenantAddress,
        token: String,
        dealId: Int,
        palletBarcode: String,
        productBarcode: String,
    ): ReceivingScanOptions {
        // Both barcodes are URL-encoded with `encode`, so spaces and `&` in a barcode cannot break
        // the query string.
        val path = "${base(tenant)}/receiving-v2/$dealId/scan-options" +
            "?palletBarcode=${encode(palletBarcode)}&productBarcode=${encode(productBarcode)}"
        val r = http.getJson(path, auth(token))
        // `ok` must be explicitly true; otherwise the reason comes from `refusal`, with a message
        // saying nothing was accepted.
        if (r.status !in 200..299 || json.bool(r.body, "ok") != true) {
            return ReceivingScanOptions(
                ok = false,
                message = refusal(r, "Не удалось проверить товар. Ничего не принято"),
            )
        }
        // `actorId` comes from the nested `scope` object; `clientId` and `dealId` are top-level
        // fields of the response.
        val scope = json.objectFields(r.body, "scope")
        return ReceivingScanOptions(
            ok = true,
            actorId = scope["actorId"]?.toIntOrNull() ?: 0,
            clientId = json.int(r.body, "clientId") ?: 0,
            dealId = json.int(r.body, "dealId") ?: 0,
            palletBarcode = json.string(r.body, "palletBarcode") ?: "",
            productBarcode = json.string(r.body, "productBarcode") ?: "",
            candidates = json.objects(r.body, "candidates").mapNotNull { c ->
                val id = c["id"]?.toIntOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
                ReceivingScanCandidate(
                    id = id,
                    name = c["name"] ?: "",
                    article = c["article"] ?: "",
                    size = c["size"] ?: "",
                    color = c["color"] ?: "",
                    expected = c["expected"] == "true",
                )
            },
            hasMore = json.bool(r.body, "hasMore") ?: true,
        )
    }

    /**
     * Отправить выбранное намерение скана (с choiceScanId) на `scan-item`.
     * choicePending — сервер просит повторить выбор; choiceNotApplied — выбор
     * отклонён сервером (4xx).
     */
    override fun sendScanIntent(
        tenant: TenantAddress,
        token: String,
        intent: ReceivingScanIntent,
    ): ReceivingScanResult {
        // Compares the intent's stored base URL with the current tenant before any network call; a
        // mismatch returns `choicePending`, so the choice can be made again.
        if (tenant.baseUrl != intent.tenantBaseUrl) {
            // Намерение относится к другому кабинету: на сервер не отправляется.
            return ReceivingScanResult(
                ok = false, message = "Другой кабинет", choicePending = true,
            )
        }
        // Same `scan-item` route as `scanItem`, but the body also carries `choiceScanId`, the
        // chosen `productId` and batch data.
        val r = http.postJson(
            "${base(tenant)}/receiving-v2/${intent.dealId}/scan-item",
            json.obj(
                linkedMapOf<String, Any?>(
                    "choiceScanId" to intent.choiceScanId,
                    "palletBarcode" to intent.palletBarcode,
                    "productId" to intent.productId,
                    "productBarcode" to intent.productBarcode,
                    "quantity" to intent.quantity,
                    "productionDate" to intent.productionDate,
                    "shelfLifeMonths" to intent.shelfLifeMonths,
                ),
            ),
            auth(token),
        )
        // Read whatever the status is, so a refusal can still ask for the choice to be repeated.
        val choicePending = json.bool(r.body, "choicePending") == true
        // Only a 4xx marks the choice as not applied; a 5xx or a transport failure (status 0)
        // leaves it false.
        val choiceNotApplied = r.status in 400..499 &&
            json.bool(r.body, "choiceNotApplied") == true
        // Success here needs `ok` to be explicitly true, which is stricter than `scanItemResult`,
        // where a missing `ok` passes.
        if (r.status in 200..299 && json.bool(r.body, "ok") == true) {
            return scanItemResult(r).copy(choicePending = choicePending, choiceNotApplied = false)
        }
        // `ok` is forced to false. For example, a 200 without an `ok` field is parsed as a success
        // with its container, but it is still reported as not ok.
        return scanItemResult(r).copy(ok = false, choicePending = choicePending, choiceNotApplied = choiceNotApplied)
    }

    /** Откатить [quantity] штук товара с короба/паллеты. */
    fun removeItem(
        tenant: TenantAddress,
        token: String,
        dealId: Int,
        palletBarcode: String,
        productId: String,
        quantity: Int = 1,
    ): ReceivingScanResult {
        // Only the pallet is checked locally; `productId` and `quantity` are sent as given
        // (productId trimmed) for the server to validate.
        if (palletBarcode.isBlank()) {
            return ReceivingScanResult(false, "Сначала выберите короб / паллету")
        }
        val r = http.postJson(
            "${base(tenant)}/receiving-v2/$dealId/remove-item",
            json.obj(
                linkedMapOf<String, Any?>(
                    "palletBarcode" to palletBarcode.trim(),
                    "productId" to productId.trim(),
                    "quantity" to quantity,
                ),
            ),
            auth(token),
        )
        // The same success rule as `scanPallet`: a non-2xx status or an explicit `ok:false` fails.
        return if (r.status !in 200..299 || json.bool(r.body, "ok") == false) {
            failure(r, "Не удалось откатить")
        } else {
            // On rollback the updated container comes under `pallet`, not under `place` as in
            // `scanPallet`.
            ReceivingScanResult(
                ok = true,
                container = containerFrom(
                    json.objectFields(r.body, "pallet"),
                    json.pathObjects(r.body, listOf("pallet", "items")),
                ),
            )
        }
    }

    /** Явно закрыть короб/паллету. */
    fun finishPallet(tenant: TenantAddress, token: String, dealId: Int, palletBarcode: String): ReceivingScanResult {
        // A blank barcode is rejected locally without a request.
        if (palletBarcode.isBlank()) {
            return ReceivingScanResult(false, "Сначала выберите короб / паллету")
        }
        val r = http.postJson(
            "${base(tenant)}/receiving-v2/$dealId/finish-pallet",
            json.obj(linkedMapOf<String, Any?>("palletBarcode" to palletBarcode.trim())),
            auth(token),
        )
        // On success no container data is read, only `ok=true`.
        return if (r.status !in 200..299 || json.bool(r.body, "ok") == false) {
            failure(r, "Не удалось закрыть короб / паллету")
        } else {
            ReceivingScanResult(true)
        }
    }

    /** Сверка ожидаемое/принято (только чтение). */
    fun reconciliation(tenant: TenantAddress, token: String, dealId: Int): List<ReceivingV2Board.ReconRow> {
        // The table is read-only; any non-2xx status gives an empty list.
        val r = http.getJson("${base(tenant)}/receiving-v2/$dealId/reconciliation", auth(token))
        if (r.status !in 200..299) return emptyList()
        // `reconRow` never returns null, so `mapNotNull` keeps every row the codec returns.
        return json.objects(r.body, "reconciliation").mapNotNull { reconRow(it) }
    }

    /**
     * Завершить приёмку. [stockTarget] отправляется, только если не пустой.
     * Успех — 2xx без `ok:false`; при отказе причина берётся из ответа, а обрыв
     * транспорта (статус 0) отмечается отдельным флагом.
     */
    fun finishReceiving(
        tenant: TenantAddress,
        token: String,
        dealId: Int,
        stockTarget: String = "",
    ): ReceivingFinishResult {
        // A blank target sends an empty JSON object, so the key is left out entirely.
        val body = if (stockTarget.isBlank()) {
            emptyMap<String, String>()
        } else {
            linkedMapOf("stockTarget" to stockTarget)
        }
        val r = http.postJson(
            "${base(tenant)}/receiving-v2/$dealId/finish-receiving", json.obj(body), auth(token),
        )
        // Failure is a non-2xx status or an explicit `ok:false`; status 0 is also flagged as a
        // network error so the UI can offer a retry.
        return if (r.status !in 200..299 || json.bool(r.body, "ok") == false) {
            ReceivingFinishResult(
                ok = false,
                message = refusal(
                    r,
                    fallback = "Не удалось завершить приёмку",
                ),
                networkError = r.status == 0,
            )
        } else {
            // On success every text field defaults to "" when the server leaves it out.
            ReceivingFinishResult(
                ok = true,
                message = json.string(r.body, "message") ?: "",
                stockTarget = json.string(r.body, "stockTarget") ?: "",
                stockTargetMessage = json.string(r.body, "stockTargetMessage") ?: "",
            )
        }
    }

    /** Паллеты сделки, лежащие в буфере приёмки. */
    fun bufferPallets(tenant: TenantAddress, token: String, dealId: Int): List<ReceivingContainer> {
        // Uses a query parameter on the shared `buffer` route instead of a path segment, so the id
        // goes to the server as a filter.
        val r = http.getJson("${base(tenant)}/receiving-v2/buffer/pallets?dealId=$dealId", auth(token))
        // Any non-2xx status gives an empty list.
        if (r.status !in 200..299) return emptyList()
        return containers(r.body, "pallets")
    }

    /** Подсказки ячеек под короб от сервера; пусто без ШК или при сбое. */
    fun suggestCell(tenant: TenantAddress, token: String, palletBarcode: String): List<ReceivingSuggestion> {
        // A blank barcode returns empty without a request.
        if (palletBarcode.isBlank()) return emptyList()
        // Only the trimmed barcode is sent, encoded; the request carries no deal id.
        val r = http.getJson(
            "${base(tenant)}/receiving-v2/suggest-cell?palletBarcode=${encode(palletBarcode.trim())}",
            auth(token),
        )
        // Empty suggestions and a failed request look the same to the caller.
        if (r.status !in 200..299) return emptyList()
        return json.objects(r.body, "suggestions").mapNotNull { suggestion(it) }
    }

    /**
     * Разместить короб/паллету по ШК: в ячейку [locationId] из подсказки, либо по
     * [cellRaw], который раскладывается в поле запроса через [ReceivingV2Board.cellField].
     */
    fun placePallet(
        tenant: TenantAddress,
        token: String,
        dealId: Int,
        palletBarcode: String,
        cellRaw: String,
        locationId: Int? = null,
    ): ReceivingPlaceResult {
        // A blank pallet barcode fails locally with `networkError` left at its default.
        if (palletBarcode.isBlank()) return ReceivingPlaceResult(false, "Сначала выберите короб / паллету")
        // The body's order is barcode first, then the cell field.
        val fields = linkedMapOf<String, Any?>("palletBarcode" to palletBarcode.trim())
        // An explicit location id wins, and `cellRaw` is ignored when one is given.
        if (locationId != null) {
            fields["locationId"] = locationId
        } else {
            // `cellField` picks the request key and value for the raw cell text; the pair is put
            // into the body as key then value.
            val cell = ReceivingV2Board.cellField(cellRaw)
            fields[cell.first] = cell.second
        }
        val r = http.postJson(
            "${base(tenant)}/receiving-v2/$dealId/place-pallet", json.obj(fields), auth(token),
        )
        // An `ok` in the body wins; without one, the status decides. Success then also needs a
        // 2xx: 200 with ok:false is false, 409 with ok:true is false, and 200 without ok is true.
        val ok = json.bool(r.body, "ok") ?: (r.status in 200..299)
        // `message` is filled through `refusal` even on success, so any server
        // `error`/`message`/`detail` text is passed on; otherwise it is "".
        return ReceivingPlaceResult(
            ok = ok && r.status in 200..299,
            message = refusal(r, fallback = ""),
            cellAddress = json.string(r.body, "cellAddress") ?: "",
            fullyPlaced = json.bool(r.body, "fullyPlaced") ?: false,
            suggestions = json.objects(r.body, "suggestions").mapNotNull { suggestion(it) },
            networkError = r.status == 0,
        )
    }

    /** Превью отмены приёмки: разрешена ли, блокер и последствия. */
    fun cancelPreview(tenant: TenantAddress, token: String, dealId: Int): ReceivingCancelPreview? {
        // Read-only preview; a non-2xx status gives null.
        val r = http.getJson("${base(tenant)}/receiving-v2/$dealId/cancel-preview", auth(token))
        if (r.status !in 200..299) return null
        // Counts inside `impact` are normalized with `number`, so "3.0" becomes 3; missing counts
        // become 0.
        val impact = json.objectFields(r.body, "impact")
        return ReceivingCancelPreview(
            allowed = json.bool(r.body, "allowed") ?: false,
            blocker = json.pathFields(r.body, listOf("blocker"))["error"] ?: "",
            impact = ReceivingV2Board.CancelImpact(
                stockRows = number(impact["stockRows"])?.toIntOrNull() ?: 0,
                stockQty = number(impact["stockQty"])?.toIntOrNull() ?: 0,
                cellsToFree = number(impact["cellsToFree"])?.toIntOrNull() ?: 0,
                pallets = number(impact["pallets"])?.toIntOrNull() ?: 0,
                cells = json.pathStrings(r.body, listOf("impact", "cells")).filter { it.isNotBlank() },
                clients = json.pathObjects(r.body, listOf("impact", "clients")).map {
                    // A blank client name shows as "клиент #<clientId>", with an empty id when
                    // that field is missing too.
                    val name = it["clientName"] ?: ""
                    (if (name.isBlank()) "клиент #${it["clientId"] ?: ""}" else name) to
                        (number(it["quantity"])?.toIntOrNull() ?: 0)
                },
                items = json.pathObjects(r.body, listOf("impact", "items")).map {
                    // Each item becomes (name, article, quantity); a blank name falls back to
                    // "товар #<productId>".
                    val name = it["productName"] ?: ""
                    Triple(
                        if (name.isBlank()) "товар #${it["productId"] ?: ""}" else name,
                        it["article"] ?: "",
                        number(it["quantity"])?.toIntOrNull() ?: 0,
                    )
                },
            ),
            summary = json.string(r.body, "summary") ?: "",
        )
    }

    /** Отменить приёмку с причиной. */
    fun cancel(tenant: TenantAddress, token: String, dealId: Int, reason: String): ReceivingCancelResult {
        // The reason is trimmed but not checked locally, so a blank reason is left to the server.
        val r = http.postJson(
            "${base(tenant)}/receiving-v2/$dealId/cancel",
            json.obj(linkedMapOf<String, Any?>("reason" to reason.trim())),
            auth(token),
        )
        // The same ok rule as `placePallet`: a body `ok` overrides the status, and a 2xx is still
        // required.
        val ok = json.bool(r.body, "ok") ?: (r.status in 200..299)
        // `message` comes from the server's text or is empty; status 0 sets `networkError`.
        return ReceivingCancelResult(
            ok = ok && r.status in 200..299,
            message = refusal(r, fallback = ""),
            networkError = r.status == 0,
        )
    }

    /**
     * Включён ли произвольный шаг скана: читается из публичного снимка настроек;
     * любой сбой → false.
     */
    fun arbitraryScanStepEnabled(tenant: TenantAddress, token: String): Boolean {
        // The same `/api/v1` prefix as `base`, written inline.
        val r = http.getJson("${tenant.baseUrl}/api/v1/settings/public", auth(token))
        if (r.status !in 200..299) return false
        // A missing flag, a non-boolean value or a failed request all read as disabled.
        return json.bool(r.body, "receivingArbitraryScanStepEnabled") ?: false
    }

    /** Контейнеры (короба) с их позициями; items берутся из вложенных массивов по индексу. */
    private fun containers(body: String, key: String): List<ReceivingContainer> {
        // Containers and their `items` arrays are read separately and paired by position.
        val objs = json.objects(body, key)
        val nested = json.nestedArrays(body, key, "items")
        // Pairing happens before null containers are filtered out, so a container without a
        // barcode does not shift the items of later ones; a container with no matching array gets
        // no items.
        return objs.mapIndexed { i, f -> containerFrom(f, nested.getOrElse(i) { emptyList() }) }
            .mapNotNull { it }
    }

    /**
     * Builds one container from its flat fields plus the already extracted item rows.
     */
    private fun containerFrom(fields: Map<String, String>, items: List<Map<String, String>>): ReceivingContainer? {
        // Only a blank barcode rejects the container; a missing id becomes 0.
        val barcode = fields["barcode"] ?: ""
        // Контейнер без ШК не показываем.
        if (barcode.isBlank()) return null
        // Item rows are filtered by `itemFrom`, so the container can end up with fewer items than
        // the server sent.
        return ReceivingContainer(
            id = number(fields["id"])?.toIntOrNull() ?: 0,
            barcode = barcode,
            status = fields["status"] ?: "",
            locationAddress = fields["locationAddress"] ?: "",
            clientName = fields["clientName"] ?: "",
            items = items.mapNotNull { itemFrom(it) },
        )
    }

    /**
     * `productName` falls back to `name` when blank; the order is the reverse of `reconRow`.
     */
    private fun itemFrom(row: Map<String, String>): ReceivingItem? {
        val item = ReceivingItem(
            productId = number(row["productId"]) ?: "",
            productName = (row["productName"] ?: "").ifBlank { row["name"] ?: "" },
            article = row["article"] ?: "",
            vendorCode = row["vendorCode"] ?: "",
            barcode = row["barcode"] ?: "",
            imageUrl = row["imageUrl"] ?: "",
            quantity = number(row["quantity"])?.toIntOrNull() ?: 0,
            size = row["size"] ?: "",
            color = row["color"] ?: "",
        )
        // Rows whose `empty` property is true are dropped.
        return item.takeUnless { it.empty }
    }

    /**
     * Always returns a row, with every missing field defaulted; the name takes `name` first, then
     * `productName`.
     */
    private fun reconRow(row: Map<String, String>): ReceivingV2Board.ReconRow {
        return ReceivingV2Board.ReconRow(
            productId = number(row["productId"]) ?: "",
            name = (row["name"] ?: "").ifBlank { row["productName"] ?: "" },
            article = row["article"] ?: "",
            barcode = row["barcode"] ?: "",
            expected = number(row["expected"])?.toIntOrNull() ?: 0,
            received = number(row["received"])?.toIntOrNull() ?: 0,
            diff = number(row["diff"])?.toIntOrNull() ?: 0,
            statusRaw = row["status"] ?: "",
            notDeclared = row["notDeclared"]?.trim() == "true",
        )
    }

    /** Подсказка ячейки: id, адрес, ШК и флаг предпочтительной; пустая строка пропускается. */
    private fun suggestion(row: Map<String, String>): ReceivingSuggestion? {
        // A row is kept if it has any of a non-zero id, an address or a barcode.
        val id = number(row["id"])?.toIntOrNull() ?: 0
        val address = row["address"] ?: ""
        val barcode = row["barcode"] ?: ""
        if (id == 0 && address.isBlank() && barcode.isBlank()) return null
        return ReceivingSuggestion(
            id = id,
            address = address,
            barcode = barcode,
            preferred = row["preferred"]?.trim() == "true",
        )
    }

    /** Причина отказа сервера: `error`, затем `message`, затем `detail`, иначе [fallback]. */
    private fun refusal(r: HttpResult, fallback: String): String =
        json.string(r.body, "error")
            ?: json.string(r.body, "message")
            ?: json.string(r.body, "detail")
            ?: fallback

    /**
     * Wraps a refusal with the same message lookup as refusal(). Status 0 sets networkError.
     */
    private fun failure(r: HttpResult, fallback: String): ReceivingScanResult {
        // `refusal` supplies the message; status 0 marks a transport failure, not a server
        // refusal.
        return ReceivingScanResult(
            ok = false,
            message = refusal(r, fallback),
            networkError = r.status == 0,
        )
    }

    /** Общий разбор ответа `scan-item`. */
    private fun scanItemResult(r: HttpResult): ReceivingScanResult {
        // A 2xx without an `ok` field counts as success here; only an explicit `ok:false` or a
        // non-2xx status fails.
        val ok = r.status in 200..299 && json.bool(r.body, "ok") != false
        if (!ok) {
            // Exact match on the server's error code; any other code leaves `ambiguous` false.
            val ambiguous = json.string(r.body, "code") == "RECEIVING_BARCODE_AMBIGUOUS"
            // Серверный флаг: для товара нужно ввести данные партии.
            val needsBatchInput = json.bool(r.body, "needs_batch_input") == true
            // The generic failure is built first, then the flags for barcode ambiguity and batch
            // input are layered on with `copy`.
            return failure(r, "Товар не принят")
                .copy(ambiguous = ambiguous, needsBatchInput = needsBatchInput)
        }
        // Product fields are flat on the response; a missing id or name becomes "".
        val product = json.objectFields(r.body, "product")
        return ReceivingScanResult(
            ok = true,
            container = containerFrom(
                json.objectFields(r.body, "pallet"),
                json.pathObjects(r.body, listOf("pallet", "items")),
            ),
            productName = product["name"] ?: "",
            productId = number(product["id"]) ?: "",
            productImage = product["imageUrl"] ?: "",
            productArticle = product["article"] ?: "",
            replay = json.bool(r.body, "idempotentReplay") ?: false,
            needsBatchInput = json.bool(r.body, "needs_batch_input") ?: false,
        )
    }

    /**
     * Normalizes numeric text from the flat codec: " 12.0 " gives "12", "12.5" stays "12.5" (and
     * later fails `toIntOrNull`), and null, "", "null" or ".0" give null.
     */
    private fun number(raw: String?): String? {
        val trimmed = raw?.trim() ?: return null
        // Only one trailing ".0" is stripped, so "10.0" becomes "10", not "1".
        val clean = trimmed.removeSuffix(".0")
        // The literal "null" is treated as missing, so JSON null read as text does not become a
        // value.
        return clean.ifEmpty { null }?.takeIf { it != "null" }
    }

    /**
     * Form encoding turns spaces into "+"; these are swapped for "%20". A literal '+' was already
     * encoded as "%2B", so the replace does not touch it.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
