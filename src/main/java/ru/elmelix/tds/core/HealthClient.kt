/*
 * Wraps the server's FBS health routes. It builds URLs under the tenant base address, sends
 * bearer-authorised GET or POST requests through HttpClient, and turns the JSON replies into
 * result objects with JsonCodec. The only shared state is actorId, and only clients() sets it.
 * registry() and mutation() refuse to run without it, and lookup() and taskDetail() need the
 * reply's scope.actorId to equal it, so a clients() page must succeed first. Replies that name a
 * client, product, stock, task or problem are checked against the request, and a mismatch gives an
 * empty or message-only result instead of partial data.
 */
package ru.elmelix.tds.core

import java.net.URLEncoder

/**
 * Обращения к серверным маршрутам экрана здоровья FBS: список клиентов,
 * реестр проблем, поиск по штрихкоду, наряды, их захват и выполнение,
 * а также остатки товара по ячейкам.
 */
class HealthClient(private val http: HttpClient, private val json: JsonCodec) {
    /**
     * Сотрудник, подтверждённый полем scope.actorId в ответе списка клиентов.
     * Последующие ответы с полем scope должны указывать того же сотрудника.
     */
    private var actorId: Int? = null

    /** Совпадает ли полученная серверная видимость с уже подтверждённой. */
    private fun scopeMatches(body: String): Boolean {
        // Until clients() has pinned an actor nothing matches, so every call gated by this method
        // fails before the first successful clients() page.
        val known = actorId ?: return false
        // A missing or non-numeric scope.actorId gives null, which never equals a known Int, so
        // such a reply is rejected.
        return json.pathFields(body, listOf("scope"))["actorId"]?.toIntOrNull() == known
    }

    /** Базовый маршрут экрана здоровья на сервере. */
    private fun root(t: TenantAddress) = "${t.baseUrl}/api/v1/fbs/health"

    /** Заголовок авторизации на запрос. */
    private fun auth(token: String): Map<String, String> =
        mapOf("Authorization" to "Bearer $token")

    /** Кодирование значения в UTF-8 для подстановки в путь и параметры запроса. */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Успех — статус 2xx, если поле ok в ответе не равно false. */
    private fun success(r: HttpResult): Boolean =
        r.status in 200..299 && json.bool(r.body, "ok") != false

    /** Текст ошибки: поле message, затем detail, иначе общий текст со статусом. */
    private fun message(r: HttpResult) =
        json.string(r.body, "message")
            ?: json.string(r.body, "detail")
            ?: "Не удалось получить подтверждение сервера (${r.status})"

    /**
     * Строка проблемы; без числового clientId или без id строка отбрасывается.
     * Адрес берётся из cellAddress, затем из location, затем из locationAddress.
     */
    private fun problem(m: Map<String, String>): HealthProblem? {
        // The problem id stays a string and is required, while stockId and productId may be null
        // when absent or non-numeric.
        val id = m["id"] ?: return null
        val stockId = m["stockId"]?.toIntOrNull()
        val productId = m["productId"]?.toIntOrNull()
        // registry() compares the number of raw rows with the number parsed, so a row without a
        // numeric clientId blocks the whole registry instead of being silently hidden.
        val clientId = m["clientId"]?.toIntOrNull() ?: return null
        val title = m["title"].orEmpty()
        val productName = m["productName"].orEmpty()
        val productBarcode = m["productBarcode"].orEmpty()
        val barcode = m["barcode"].orEmpty()
        // ifBlank treats whitespace-only values as absent. For example, cellAddress " " with
        // location "A-1" gives "A-1".
        val cellAddress = m["cellAddress"].orEmpty()
            .ifBlank { m["location"].orEmpty() }
            .ifBlank { m["locationAddress"].orEmpty() }
        // reason "short" with detail "short" gives "short", "short" with "damaged" gives "short ·
        // damaged", and both blank give "".
        val reason = listOf(m["reason"].orEmpty(), m["detail"].orEmpty())
            .filter(String::isNotBlank)
            .distinct()
            .joinToString(" · ")
        val sourceLabel = m["sourceLabel"].orEmpty()
        val availableQuantity = m["availableQty"]?.toIntOrNull()
        val shortageQuantity = m["shortageHoldQty"]?.toIntOrNull()
        // Example: with no blockedQty, wholeBox "true" and qty "5" give 5, while wholeBox absent
        // and shortageHoldQty "3" give 3. A non-numeric blockedQty also falls through to these
        // cases.
        val wholeBox = m["wholeBox"]
        // Без blockedQty: для целой коробки берётся qty, иначе удержание недостачи.
        val blockedQuantity = m["blockedQty"]?.toIntOrNull()
            ?: if (wholeBox == "true") m["qty"]?.toIntOrNull() else shortageQuantity
        val imageUrl = m["imageUrl"].orEmpty()
        return HealthProblem(
            id, clientId, productId, stockId, title, productName, productBarcode, barcode,
            cellAddress, reason, sourceLabel, availableQuantity, blockedQuantity, imageUrl,
        )
    }

    /** Строка наряда; без числовых id и clientId строка отбрасывается. */
    private fun task(m: Map<String, String>): HealthTask? {
        // The other fields default to empty strings. canClaim and canComplete are true only for
        // the exact text "true".
        val id = m["id"]?.toIntOrNull() ?: return null
        val clientId = m["clientId"]?.toIntOrNull() ?: return null
        return HealthTask(
            id, clientId, m["problemId"].orEmpty(), m["state"].orEmpty(),
            m["kind"].orEmpty(), m["barcode"].orEmpty(),
            m["productBarcode"].orEmpty(), m["targetBarcode"].orEmpty(),
            m["from"].orEmpty(), m["to"].orEmpty(),
            m["canClaim"] == "true", m["canComplete"] == "true",
            m["completionOperationId"].orEmpty(),
        )
    }

    /**
     * Страница клиентов с проблемами. Первый ответ закрепляет actorId сотрудника;
     * ответ без сотрудника или с другим сотрудником отклоняется.
     */
    fun clients(t: TenantAddress, token: String, afterId: Int = 0): HealthClients {
        // The page size is fixed at 100. afterId 0 starts from the beginning, and later pages pass
        // the nextAfterId of the previous result.
        val result = http.getJson(
            root(t) + "/problem-clients?afterId=$afterId&limit=100",
            auth(token),
        )
        // A failed request returns before actorId is read or changed.
        if (!success(result)) return HealthClients(message = message(result))
        val received = json.pathFields(result.body, listOf("scope"))["actorId"]?.toIntOrNull()
        // A zero or negative actorId is rejected the same way as a missing one.
        val scopeActorId = received?.takeIf { it > 0 }
            ?: return HealthClients(
                message = "Не удалось подтвердить сотрудника текущего кабинета"
            )
        // Once pinned, actorId is never replaced within this instance, so a page for another actor
        // is refused and the checks in lookup() and taskDetail() keep referring to one person.
        if (actorId != null && actorId != scopeActorId) {
            return HealthClients(
                message = "Не удалось подтвердить сотрудника текущего кабинета"
            )
        }
        // The actor is pinned before the client rows are read, so even a page with no valid
        // clients confirms the actor.
        actorId = scopeActorId
        // Rows with a missing or non-positive id are skipped here without blocking the page,
        // unlike in registry().
        val clients = json.objects(result.body, "clients").mapNotNull { row ->
            val id = row["id"]?.toIntOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
            id to row["name"].orEmpty()
        }
        // hasMore is true only when it is explicitly true. nextAfterId may be null.
        return HealthClients(
            clients,
            json.bool(result.body, "hasMore") == true,
            json.int(result.body, "nextAfterId"),
        )
    }

    /**
     * Реестр открывается только после подтверждения сотрудника и сверки
     * клиента во всех строках ответа.
     */
    fun registry(t: TenantAddress, token: String, clientId: Int): HealthRegistry {
        // A non-positive clientId throws IllegalArgumentException before any request is sent.
        require(clientId > 0)
        if (actorId == null) return HealthRegistry(
            message = "Сначала подтвердите сотрудника через выбор клиента",
        )
        val result = http.getJson(root(t) + "/problems?clientId=$clientId", auth(token))
        if (!success(result)) return HealthRegistry(message = message(result))
        val rawProblems = json.objects(result.body, "problems")
        val rawTasks = json.objects(result.body, "taskItems")
        val problems = rawProblems.mapNotNull(::problem)
        val tasks = rawTasks.mapNotNull(::task)
        // Example: 4 raw problems, one without a numeric clientId, parse to 3, and the registry is
        // refused instead of being shown short.
        if (problems.size != rawProblems.size || tasks.size != rawTasks.size) {
            return HealthRegistry(
                message = "Реестр содержит данные другого клиента; показ заблокирован"
            )
        }
        // The top-level clientId is optional, but when present it must equal the requested one.
        // Every parsed row is checked as well.
        val scopedClientId = json.int(result.body, "clientId")
        if ((scopedClientId != null && scopedClientId != clientId)
            || problems.any { it.clientId != clientId }
            || tasks.any { it.clientId != clientId }
        ) return HealthRegistry(
            message = "Реестр содержит данные другого клиента; показ заблокирован"
        )
        // The completeness flag needs registryComplete and countsComplete both explicitly true and
        // tasksTruncated not true, so a missing tasksTruncated still counts as complete.
        return HealthRegistry(
            problems,
            tasks,
            json.bool(result.body, "canResolve") == true,
            json.bool(result.body, "registryComplete") == true &&
                json.bool(result.body, "countsComplete") == true &&
                json.bool(result.body, "tasksTruncated") != true,
        )
    }

    /** Проблема принимается, только если её клиент и id совпадают с запрошенными. */
    fun detail(t: TenantAddress, token: String, clientId: Int, id: String): Pair<HealthProblem?, Boolean> {
        // The string problem id goes into the path, so it is URL-encoded. clientId is an Int and
        // goes in as is.
        val result = http.getJson(
            root(t) + "/problems/${enc(id)}?clientId=$clientId",
            auth(token),
        )
        // A failed request gives no problem and canResolve false.
        if (!success(result)) return null to false
        // A problem with another client or id becomes null, while canResolve is still read from
        // the body.
        val problem = problem(json.objectFields(result.body, "problem"))
            ?.takeIf { it.clientId == clientId && it.id == id }
        return problem to (json.bool(result.body, "canResolve") == true)
    }

    /**
     * Поиск проблем клиента по штрихкоду. При любом отказе состояние unknown;
     * находка, которая не единственна или усечена, помечается как ambiguous.
     */
    fun lookup(t: TenantAddress, token: String, clientId: Int, code: String): HealthLookup {
        // A blank code or non-positive client throws before the request. The trimmed code is both
        // checked and sent.
        require(clientId > 0 && code.trim().isNotEmpty())
        val result = http.getJson(
            root(t) + "/barcode-lookup?clientId=$clientId&code=${enc(code.trim())}",
            auth(token),
        )
        // Every refusal below has the same form: state "unknown", no matches, truncated true, plus
        // a message.
        if (!success(result) || !scopeMatches(result.body)) {
            return HealthLookup(
                "unknown", emptyList(), true,
                message(result)
            )
        }
        // A 2xx body without a top-level clientId is treated as a refusal. Its message falls back
        // to body fields or the generic text with the status.
        val scopedClientId = json.int(result.body, "clientId")
            ?: return HealthLookup(
                "unknown", emptyList(), true,
                message(result),
            )
        if (scopedClientId != clientId) return HealthLookup(
            "unknown", emptyList(), true,
            message(result),
        )
        // Rows that problem() drops are not counted here, unlike in registry(). They simply
        // disappear, and the ambiguity rule uses what remains.
        val matches = json.objects(result.body, "matches").mapNotNull(::problem)
        // The default here is true: only an explicit false means the match list is complete.
        val truncated = json.bool(result.body, "truncated") != false
        if (matches.any { it.clientId != clientId }) return HealthLookup(
            "unknown", emptyList(), true,
            "Ответ относится к другому клиенту"
        )
        val rawState = json.string(result.body, "state").orEmpty()
        // State "found" with two matches, or with one match and no truncated field, becomes
        // "ambiguous". Any other state, including empty, passes through unchanged.
        val state = if (rawState == "found" && (matches.size != 1 || truncated)) {
            "ambiguous"
        } else rawState
        return HealthLookup(
            state,
            matches,
            truncated,
        )
    }

    /**
     * Наряд с кодами сканирования и подробностями; возвращается, только если
     * id, клиент и проблема совпадают с запрошенными.
     */
    fun taskDetail(
        t: TenantAddress,
        token: String,
        clientId: Int,
        problemId: String,
        taskId: Int,
    ): HealthTask? {
        val result = http.getJson(
            root(t) + "/problems/${enc(problemId)}/tasks/$taskId?clientId=$clientId",
            auth(token),
        )
        if (!success(result) || !scopeMatches(result.body)) return null
        // Boolean canClaim and canComplete at the reply root overwrite fields of the same name
        // inside "task". A root value that is absent or not boolean leaves the task's own value.
        val taskFields = json.objectFields(result.body, "task").toMutableMap()
        json.bool(result.body, "canClaim")?.let { taskFields["canClaim"] = it.toString() }
        json.bool(result.body, "canComplete")?.let {
            taskFields["canComplete"] = it.toString()
        }
        // The extra fields come from the same map, and the scan code lists are read by path. The
        // final check returns null if the id, client or problem differs from the request.
        return task(taskFields)?.copy(
            sourceScanCodes = json.pathStrings(
                result.body, listOf("task", "sourceScanCodes"),
            ),
            productScanCodes = json.pathStrings(
                result.body, listOf("task", "productScanCodes"),
            ),
            targetScanCodes = json.pathStrings(
                result.body, listOf("task", "targetScanCodes"),
            ),
            foundQuantity = taskFields["foundQuantity"]?.toIntOrNull(),
            requiresProductScan = taskFields["requiresProductScan"] == "true",
            note = taskFields["note"].orEmpty(),
            productName = taskFields["productName"].orEmpty(),
            imageUrl = taskFields["imageUrl"].orEmpty(),
        )
            ?.takeIf { it.id == taskId && it.clientId == clientId && it.problemId == problemId }
    }

    /** Захват наряда (claim_task). */
    fun claim(t: TenantAddress, token: String, task: HealthTask): HealthReply = mutation(
        t,
        token,
        task.problemId,
        mapOf("clientId" to task.clientId, "action" to "claim_task", "taskId" to task.id)
    )

    /**
     * Выполнение наряда (complete_task) с отсканированными кодами источника,
     * товара и назначения, подтверждённым количеством и идентификатором операции.
     */
    fun complete(t: TenantAddress, token: String, p: HealthPending): HealthReply {
        // The values come straight from the pending record. physicalConfirmed and nativeScanProof
        // are always sent as true.
        return mutation(t, token, p.problemId, mapOf(
            "clientId" to p.clientId,
            "action" to "complete_task",
            "taskId" to p.taskId,
            "physicalConfirmed" to true,
            "nativeScanProof" to true,
            "operationId" to p.operationId,
            "scannedSourceBarcode" to p.scannedSource,
            "scannedProductBarcode" to p.scannedProduct,
            "scannedTargetBarcode" to p.scannedTarget,
            "confirmedQuantity" to p.confirmedQuantity,
        ))
    }

    /**
     * Отправка действия resolve. Последний флаг ответа — можно ли повторить запрос:
     * обрыв, 5xx, состояние pending или 2xx без окончательного applied/refused.
     */
    private fun mutation(t: TenantAddress, token: String, id: String, body: Map<String, Any?>): HealthReply {
        // Without a pinned actor no request is sent, and the reply carries state "refused".
        if (actorId == null) return HealthReply(
            false, "refused",
            "Сотрудник текущего кабинета не подтверждён",
        )
        // The problem id goes in the path, while the action, client and task travel in the JSON
        // body.
        val result = http.postJson(root(t) + "/problems/${enc(id)}/resolve", json.obj(body), auth(token))
        // The state is read even from failed replies. A missing state gives "".
        val state = json.string(result.body, "state").orEmpty()
        // Retry examples: status 0 or 503 is retryable, and so is 200 with "pending" or with an
        // empty state. 200 with "refused" and 409 with an empty state are not.
        return HealthReply(
            success(result) && state == "applied",
            state,
            message(result),
            result.status == 0 || result.status >= 500 ||
                state == "pending" ||
                result.status in 200..299 && state != "applied" &&
                state != "refused",
        )
    }

    /**
     * Остатки товара по ячейкам; ответ принимается только для того же клиента,
     * товара, ячейки-источника и области количества fbs.
     */
    fun locations(t: TenantAddress, token: String, clientId: Int, p: HealthProblem): HealthLocations {
        val result = http.getJson(
            root(t) + "/problems/${enc(p.id)}/stock-locations?clientId=$clientId",
            auth(token),
        )
        // Every failure gives the same message, whatever the server sent.
        if (!success(result)) return HealthLocations(
            message = "Не удалось подтвердить остатки именно этого товара",
        )
        val scopedClientId = json.int(result.body, "clientId")
        val scopedProductId = json.int(result.body, "productId")
        val scopedStockId = json.int(result.body, "sourceStockId")
        // clientId, productId and sourceStockId must each equal the expected value, and
        // quantityScope must be exactly "fbs". A null productId on the problem matches a reply
        // without productId.
        if (scopedClientId != clientId || scopedProductId != p.productId ||
            scopedStockId != p.stockId ||
            json.string(result.body, "quantityScope") != "fbs"
        ) return HealthLocations(
            message = "Не удалось подтвердить остатки именно этого товара",
        )
        // Rows without a numeric stockId are dropped. Missing quantities stay null, and the two
        // flags are true only for the exact text "true".
        val rows = json.objects(result.body, "rows").mapNotNull { row ->
            val rowStockId = row["stockId"]?.toIntOrNull()
                ?: return@mapNotNull null
            HealthLocation(
                rowStockId,
                row["boxBarcode"].orEmpty(), row["cellAddress"].orEmpty(),
                row["quantity"]?.toIntOrNull(), row["reserved"]?.toIntOrNull(),
                row["heldQuantity"]?.toIntOrNull(),
                row["availableQuantity"]?.toIntOrNull(),
                row["availabilityKnown"] == "true", row["isFrozen"] == "true",
            )
        }
        // Here truncated defaults to false when absent, the opposite of lookup().
        val truncated = json.bool(result.body, "truncated") == true
        return HealthLocations(rows, truncated)
    }

}
