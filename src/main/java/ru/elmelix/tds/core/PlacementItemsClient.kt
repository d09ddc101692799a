/*
 * Wraps the REST calls of a warehouse placement API for one tenant: reading the cell layout,
 * looking up a product badge by a scanned code, placing units into a cell, and escalating a
 * problem to a manager. The lookup, placement and escalation methods check their input first and
 * return a failed result without any request. Otherwise every call goes through HttpClient with a
 * bearer header and hand-parses the JSON body via JsonCodec into result types. A failure result
 * carries refusal text taken from the body or a fixed fallback, and sets networkError only when
 * the status is 0. No state is kept between calls, since tenant and token are passed into each
 * method.
 */
package ru.elmelix.tds.core

import java.net.URLEncoder

/**
 * Клиент размещения товаров: бейдж товара по
 * `GET /warehouse/stock/placement-info?barcode=`, расклад ячеек `GET /storage/locations`,
 * размещение `POST /warehouse/stock/place` и эскалация `POST /placement/escalate`.
 * Транспорт — [HttpClient], расшифровка ответов — ручная на [JsonCodec].
 * HTTP-статус 0 означает отсутствие связи (`networkError`).
 * Штрихкоды товаров — строки без потери нулей.
 */
class PlacementItemsClient(
    private val http: HttpClient,
    private val json: JsonCodec,
) {
    /**
     * Every endpoint hangs off the tenant's baseUrl plus /api/v1. For example, a baseUrl of "X"
     * yields "X/api/v1/storage/locations".
     */
    private fun base(tenant: TenantAddress) = "${tenant.baseUrl}/api/v1"

    /**
     * The same single-header map is sent with every request, with the token inserted unchanged
     * after "Bearer ".
     */
    private fun auth(token: String) = mapOf("Authorization" to "Bearer $token")

    /** Полный расклад ячеек (`GET …/storage/locations`). */
    fun locations(tenant: TenantAddress, token: String): List<PlacementCell> =
        http.getJson("${base(tenant)}/storage/locations", auth(token))
            .takeIf { it.status in 200..299 }
            ?.let {
                // A non-2xx status makes takeIf return null, and the trailing orEmpty turns that
                // into an empty list. So a failed request and an empty layout both return an empty
                // list.
                json.objects(it.body, "locations").mapNotNull { row ->
                    val address = row["address"].orEmpty()
                    // Rows with a blank address are dropped. The id goes through number(), so
                    // "12.0" becomes 12, while "12.5", "null" or a missing key leave it null.
                    if (address.isBlank()) null
                    else PlacementCell(
                        id = row["id"].number()?.toIntOrNull(),
                        address = address,
                        barcode = row["barcode"].orEmpty(),
                        section = row["section"].orEmpty(),
                    )
                }
            }.orEmpty()

    /** Бейдж товара по коду (`GET …/placement-info`). Неоднозначный код → `ambiguous:true`. */
    fun placementInfo(tenant: TenantAddress, token: String, barcode: String): PlacementLookup {
        val code = barcode.trim()
        // A blank or whitespace-only scan returns at once without a request, with networkError
        // false.
        if (code.isEmpty()) {
            return PlacementLookup(
                ok = false, info = null,
                message = "Отсканируйте штрихкод товара или ячейки", ambiguous = false, networkError = false,
            )
        }
        // The code is sent as a string and percent-encoded, so leading zeros, spaces and plus
        // signs reach the server intact.
        val url = "${base(tenant)}/warehouse/stock/placement-info?barcode=${encode(code)}"
        val res = http.getJson(url, auth(token))
        // Success needs a 2xx status and an ok field that is absent or true. A 200 carrying
        // ok:false falls through to the error branch.
        if (res.status in 200..299 && json.bool(res.body, "ok") != false) {
            val p = json.objectFields(res.body, "product")
            // The product barcode is the trimmed scanned code, not a server field. Product id
            // keeps its string form after number(), e.g. "123.0" becomes "123".
            val info = PlacementInfo(
                product = PlacementProduct(
                    id = p["id"].number().orEmpty(),
                    clientId = p["clientId"].number()?.toIntOrNull(),
                    name = p["name"].orEmpty(),
                    article = p["article"].orEmpty(),
                    barcode = code,
                    volumePerUnit = p["volumePerUnit"].number()?.toDoubleOrNull() ?: 0.0,
                ),
                unplacedCount = json.int(res.body, "unplacedCount") ?: 0,
                existingLocations = json.objects(res.body, "existingLocations")
                    .mapNotNull { it.cell(existing = true) },
                suggestedLocations = json.objects(res.body, "suggestedLocations")
                    .mapNotNull { it.cell(existing = false) },
                defaultAddress = json.objectFields(res.body, "defaultLocation")["address"].orEmpty(),
                showcase = json.objectFields(res.body, "showcase").let { sc ->
                    val qty = sc["quantity"].number()?.toIntOrNull() ?: 0
                    // A showcase object is built only for a positive quantity. Zero, a negative
                    // value or a missing quantity gives null, whatever reserved or free say.
                    if (qty > 0) PlacementShowcase(
                        quantity = qty,
                        reserved = sc["reserved"].number()?.toIntOrNull() ?: 0,
                        free = sc["free"].number()?.toIntOrNull() ?: 0,
                        stockId = sc["stockId"].number()?.toIntOrNull(),
                        location = sc["location"].orEmpty(),
                        note = sc["note"].orEmpty(),
                    ) else null
                },
            )
            return PlacementLookup(ok = true, info = info, message = "", ambiguous = false, networkError = false)
        }
        val errCode = json.string(res.body, "error").orEmpty()
        // Ambiguity is flagged either by that error code or by any HTTP 409, even one whose body
        // has a different error text.
        val ambiguous = errCode == "ambiguous_product_barcode" || res.status == 409
        val error = if (ambiguous) {
            // Неоднозначный код: клиента выбирают вручную.
            json.string(res.body, "detail")
                ?: json.string(res.body, "error")
                ?: "Код неоднозначен после исправления раскладки. Выберите клиента вручную."
        } else {
            // Ordinary failures use the first of error, message or detail from the body, falling
            // back to "Товар не найден".
            refusal(res, "Товар не найден")
        }
        return PlacementLookup(
            ok = false, info = null, message = error,
            ambiguous = ambiguous, networkError = res.status == 0,
        )
    }

    /**
     * Размещение товара в ячейку (`POST …/warehouse/stock/place`).
     *
     * Количество в теле — поштучное (`quantity`, не меньше 1).
     * Успех — HTTP 2xx и `ok` не равен false.
     */
    fun place(
        tenant: TenantAddress, token: String, barcode: String, productId: String,
        clientId: Int?, locationAddress: String, locationId: Int?, quantity: Int,
        showcase: Boolean = false,
    ): PlacementResult {
        // Both guards run before any request. Only barcode and address are checked, while
        // productId is sent as given.
        if (barcode.isBlank()) {
            return PlacementResult(
                ok = false, message = "Товар не найден",
                cellAddress = "", networkError = false,
            )
        }
        if (locationAddress.isBlank()) {
            return PlacementResult(
                ok = false, message = "Отсканируйте штрихкод товара или ячейки",
                cellAddress = "", networkError = false,
            )
        }
        val url = "${base(tenant)}/warehouse/stock/place"
        // The request body mixes trimmed strings with raw values. Optional keys are added
        // conditionally below, so their absence is meaningful to the server.
        val body = json.obj(buildMap<String, Any?> {
            put("barcode", barcode.trim())
            put("productId", productId)
            put("clientId", clientId)
            put("locationAddress", locationAddress.trim())
            // Quantity is clamped so that 0 or -3 is sent as 1. The same clamp is repeated for the
            // fallback message so both agree.
            put("quantity", maxOf(1, quantity))
            // locationId передаётся, только если ячейка известна по id.
            if (locationId != null) put("locationId", locationId)
            // Размещение с витрины помечается source=showcase.
            if (showcase) put("source", "showcase")
        })
        val res = http.postJson(url, body, auth(token))
        if (res.status in 200..299 && json.bool(res.body, "ok") != false) {
            // A non-blank server message wins. Otherwise PlacementItemsBoard.placed builds text
            // from the clamped quantity and trimmed address, e.g. quantity 0 to "A-1 " is reported
            // as 1 to "A-1".
            val msg = json.string(res.body, "message").orEmpty().ifBlank {
                PlacementItemsBoard.placed(maxOf(1, quantity), locationAddress.trim())
            }
            return PlacementResult(
                ok = true, message = msg,
                cellAddress = json.string(res.body, "location").orEmpty().ifBlank {
                    locationAddress.trim()
                },
                networkError = false,
            )
        }
        // On failure cellAddress is empty, and networkError is true only for status 0.
        return PlacementResult(
            ok = false, message = refusal(res, "Ошибка размещения"),
            cellAddress = "", networkError = res.status == 0,
        )
    }

    /**
     * Эскалация проблемы размещения менеджеру (`POST /placement/escalate`, mode items).
     * В ответе `to` — кому ушло сообщение.
     */
    fun escalate(tenant: TenantAddress, token: String, reason: String, url: String = ""): PlacementEscalateResult {
        val trimmed = reason.trim()
        // An empty or whitespace-only reason is rejected locally before any request.
        if (trimmed.isEmpty())
            return PlacementEscalateResult(
                ok = false,
                message = "Опишите проблему — что не получается",
                to = "", networkError = false,
            )
        val escalateUrl = "${base(tenant)}/placement/escalate"
        val body = json.obj(buildMap<String, Any?> {
            put("mode", "items")
            put("reason", trimmed)
            // The optional url is included only when non-blank, so an empty default adds no key.
            if (url.isNotBlank()) put("url", url)
        })
        val res = http.postJson(escalateUrl, body, auth(token))
        // This check is stricter than in place: ok must be explicitly true, so a 2xx reply without
        // ok counts as a failure.
        val ok = json.bool(res.body, "ok") == true && res.status in 200..299
        // `to` is read even on failure, so it may be empty or hold a recipient for an unsent
        // message.
        val recipient = json.string(res.body, "to").orEmpty()
        return PlacementEscalateResult(
            ok = ok,
            message = if (ok) "Менеджеру отправлено. Подойдёт."
            else escalationRefusal(res),
            to = recipient, networkError = res.status == 0,
        )
    }

    /** Ячейка из ответа placement-info: существующая берёт `quantity`, предложенная — `existingQuantity`. */
    private fun Map<String, String>.cell(existing: Boolean): PlacementCell? {
        val address = this["address"].orEmpty()
        if (address.isBlank()) return null
        // The id prefers locationId and falls back to id. Quantity reads quantity for existing
        // cells and existingQuantity for suggested ones, defaulting to 0. preferred is true only
        // for the trimmed string "true".
        return PlacementCell(
            // `locationId`, при его отсутствии — `id`.
            id = this["locationId"].number()?.toIntOrNull() ?: this["id"].number()?.toIntOrNull(),
            address = address,
            quantity = if (existing) this["quantity"].number()?.toIntOrNull() ?: 0
                       else this["existingQuantity"].number()?.toIntOrNull() ?: 0,
            reserved = this["reserved"].number()?.toIntOrNull() ?: 0,
            stockId = this["stockId"].number()?.toIntOrNull(),
            preferred = this["preferred"]?.trim() == "true",
        )
    }

    /** Текст отказа из ответа: `error`, `message`, `detail` или [fallback]. */
    private fun refusal(res: HttpResult, fallback: String): String =
        json.string(res.body, "error")
            ?: json.string(res.body, "message")
            ?: json.string(res.body, "detail")
            ?: fallback

    /** Текст отказа для эскалации по HTTP-коду. */
    private fun escalationRefusal(res: HttpResult): String = when (res.status) {
        // Status 0 and the unauthorized code get fixed texts that ignore the body. Every other
        // status defers to refusal with an escalation-specific fallback.
        0 -> "Нет связи с сервером — сообщение не отправлено. Позовите менеджера лично."
        SessionExpiry.UNAUTHORIZED -> "Сессия истекла — войдите в кабинет заново."
        else -> refusal(res, "Не удалось отправить. Попробуйте ещё раз.")
    }

    /** Нормализация числа из строки: 12345.0 → "12345", null, пусто и "null" → null. */
    private fun String?.number(): String? = this?.trim()?.removeSuffix(".0")
        ?.takeIf { it.isNotEmpty() && it != "null" }

    /** URL-кодирование query-параметра, пробел как %20. */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
