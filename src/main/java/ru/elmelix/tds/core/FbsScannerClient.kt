package ru.elmelix.tds.core

import java.net.URLEncoder
import java.util.UUID

/**
 * Клиент API поставщика для ФБС-сборки сканером на телефоне:
 * <ul>
 *   <li>`GET  /api/v1/fbs/pick/scanner/state?sessionId&sheetId` — снимок состояния сканера;</li>
 *   <li>`POST /api/v1/fbs/pick/scanner/scan` с JSON
 *       `{sessionId, sheetId, scanId, value}` — один отсканированный код.</li>
 * </ul>
 * Ответы разбираются через [JsonCodec]. Неуспешный ответ не бросает, а возвращается
 * как [ScannerStateView] / [ScannerScanResult] с `ok = false`.
 */
class FbsScannerClient(
    private val http: HttpClient,
    private val json: JsonCodec,
) {
    private fun base(tenant: TenantAddress): String = tenant.baseUrl + "/api/v1"

    private fun auth(token: String): Map<String, String> = mapOf("Authorization" to "Bearer $token")

    /**
     * URL-кодирование параметра запроса. `URLEncoder` превращает пробел в `+`,
     * здесь он заменяется на `%20`.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Снимок состояния сканера. При неуспешном ответе возвращает [ScannerStateView] с `ok = false`
     * и текстом отказа; статус `0` отмечается как `networkError`.
     */
    fun state(tenant: TenantAddress, token: String, sessionId: String, sheetId: Int): ScannerStateView {
        // sessionId is URL-encoded. sheetId is an Int and needs no encoding.
        val url = "${base(tenant)}/fbs/pick/scanner/state?sessionId=${encode(sessionId)}&sheetId=$sheetId"
        val res = http.getJson(url, auth(token))
        return if (res.status in 200..299) {
            // orderId stays null when absent, while the text fields default to an empty string.
            ScannerStateView(
                ok = true,
                prompt = json.string(res.body, "prompt") ?: "",
                state = json.string(res.body, "state") ?: "",
                orderId = json.int(res.body, "orderId"),
                lineId = json.string(res.body, "lineId") ?: "",
            )
        } else {
            // The same refusal text fills both prompt and message.
            ScannerStateView(
                ok = false,
                prompt = refusal(res, "Режим недоступен"),
                message = refusal(res, "Режим недоступен"),
                code = json.string(res.body, "code") ?: "",
                networkError = res.status == 0,
            )
        }
    }

    /**
     * Отправляет один отсканированный код [value] под заданным [scanId].
     * При неуспешном ответе возвращает [ScannerScanResult] с `ok = false` и звуком `err`;
     * статус `0` отмечается как `networkError`.
     */
    fun scan(
        tenant: TenantAddress,
        token: String,
        sessionId: String,
        sheetId: Int,
        scanId: String,
        value: String,
    ): ScannerScanResult {
        // The body shape comes from scanBody. scanId is sent as given, and newScanId makes a fresh
        // one.
        val body = json.obj(scanBody(sessionId, sheetId, scanId, value))
        val res = http.postJson("${base(tenant)}/fbs/pick/scanner/scan", body, auth(token))
        if (res.status in 200..299) {
            return ScannerScanResult(
                ok = true,
                prompt = json.string(res.body, "prompt") ?: "",
                state = json.string(res.body, "state") ?: "",
                sound = json.string(res.body, "sound") ?: "",
                scanType = json.string(res.body, "scanType") ?: "",
                orderId = json.int(res.body, "orderId"),
                closedOrderId = json.int(res.body, "closedOrderId"),
                printUrl = json.string(res.body, "printUrl") ?: "",
                supply = supplyText(res.body),
                replayed = json.bool(res.body, "replayed") ?: false,
            )
        }
        // A failure always carries the err sound, whatever the body says. networkError separates
        // status 0 from a refusal that has a real status.
        return ScannerScanResult(
            ok = false,
            message = refusal(res, "Нет связи или печать недоступна. Повторите скан"),
            sound = "err",
            code = json.string(res.body, "code") ?: "",
            networkError = res.status == 0,
        )
    }

    /**
     * Order of preference: detail, then code, then fallback.
     */
    private fun refusal(res: HttpResult, fallback: String): String =
        json.string(res.body, "detail") ?: json.string(res.body, "code") ?: fallback

    /**
     * Builds one line from the supply object, joined by " · ". With id "12", externalId "A-7" and
     * statusLabel "Open" it gives "Поставка №12 · A-7 · Open". With id "null" and externalId "A-7"
     * it gives "Поставка A-7 · Open". No supply object gives an empty string.
     */
    private fun supplyText(body: String): String {
        val supply = json.objectFields(body, "supply")
        if (supply.isEmpty()) return ""
        val parts = mutableListOf<String>()
        val id = supply["id"] ?: ""
        val external = supply["externalId"] ?: ""
        if (id.isNotEmpty() && id != "null") parts.add("Поставка №$id")
        else if (external.isNotEmpty()) parts.add("Поставка $external")
        // externalId is appended on its own only when id already leads the line, so it never
        // appears twice.
        if (id.isNotEmpty() && id != "null" && external.isNotEmpty()) parts.add(external)
        val statusLabel = supply["statusLabel"] ?: ""
        if (statusLabel.isNotEmpty()) parts.add(statusLabel)
        return parts.joinToString(" · ")
    }

    /**
     * MODE_UNAVAILABLE and NETWORK_MESSAGE hold the same texts as the literal fallbacks in state
     * and scan.
     */
    companion object {
        /** Запасной текст отказа в [state], если сервер не прислал `detail` или `code`. */
        const val MODE_UNAVAILABLE: String = "Режим недоступен"

        /** Запасной текст ошибки [scan], если сервер не прислал `detail` или `code`. */
        const val NETWORK_MESSAGE: String = "Нет связи или печать недоступна. Повторите скан"

        /** Новый случайный `scanId` для скана. */
        fun newScanId(): String = UUID.randomUUID().toString()

        /** Тело запроса `scan`: `sessionId`, `sheetId`, `scanId`, `value`. */
        fun scanBody(sessionId: String, sheetId: Int, scanId: String, value: String): Map<String, Any> =
            linkedMapOf<String, Any>(
                "sessionId" to sessionId,
                "sheetId" to sheetId,
                "scanId" to scanId,
                "value" to value,
            )
    }
}

fun ScannerScanResult.statusText(): String {
    // A closed order wins over a ready label; a non-empty supply is appended after a middle dot.
    val result = when {
        closedOrderId != null -> "Заказ закрыт"
        printUrl.isNotEmpty() -> "Этикетка заказа готова"
        else -> "Скан принят"
    }
    return if (supply.isEmpty()) result else "$result · $supply"
}

fun ScannerScanResult.summary(): String = listOf(
    "Скан: ${scanType.ifEmpty { "—" }}",
    "Шаг: ${state.ifEmpty { "—" }}",
    orderId?.let { "Заказ #$it" },
    if (replayed) "Повтор (сервер уже принял этот скан)" else null,
).filterNotNull().joinToString(" · ")
