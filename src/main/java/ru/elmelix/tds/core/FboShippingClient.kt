/*
 * Wraps the supplier HTTP API for FBO shipping. Each public call builds its URL from the tenant's
 * base address plus "/api/v1", attaches a bearer header, sends the request through HttpClient and
 * reads the reply field by field with JsonCodec. The count save and the comment save share one
 * private sender that nests the changed fields under "data" next to the deal id. The class keeps
 * only its two collaborators, so calls carry no state between them. Failure comes back as a null
 * list, false, or an ok flag.
 */
package ru.elmelix.tds.core

/**
 * Клиент API поставщика для раздела «Отгрузка ФБО» мобильного приложения:
 * <ul>
 *   <li>список поставок: `GET /api/v1/deal/calendar?from_date&to_date`;</li>
 *   <li>сохранение коробов/паллет и комментария: `POST /api/v1/deal/update-general-info`,
 *       текст ошибки берётся из `detail` или `message`;</li>
 *   <li>загрузка фото подтверждения: `POST /api/v1/deal/shipping-photo/<id>` multipart с `photo`;</li>
 *   <li>закрытие отгрузки: `POST /api/v1/deal/shipping-complete/<id>` с `comment`,
 *       `driverName`, `driverPhone`, `carDescription`, `carNumber`.</li>
 * </ul>
 * Ответы разбираются через [JsonCodec] без типизированной десериализации.
 */
class FboShippingClient(
    private val http: HttpClient,
    private val json: JsonCodec,
) {

    private fun base(tenant: TenantAddress): String = tenant.baseUrl + "/api/v1"

    private fun auth(token: String): Map<String, String> = mapOf("Authorization" to "Bearer $token")

    /** Список поставок за окно дат [from]–[to]. Возвращает `null`, если ответ не успешный. */
    fun deals(tenant: TenantAddress, token: String, from: String, to: String): List<ShipmentDeal>? {
        // from and to go into the query string unencoded, so they must already be query-safe.
        val res = http.getJson("${base(tenant)}/deal/calendar?from_date=$from&to_date=$to", auth(token))
        // Null rather than an empty list lets callers tell a failed request from a date window
        // with no deals.
        if (res.status !in 200..299) return null
        // Rows without a parseable id are dropped by mapNotNull, so the list can be shorter than
        // the "deals" array.
        return json.objects(res.body, "deals").mapNotNull(::parseDealRow)
    }

    fun parseDealRow(row: Map<String, String>): ShipmentDeal? {
        // The id is the only required field. Every other field falls back to an empty string,
        // false or 0.
        val id = (row["id"] ?: "").toIntOrNull() ?: return null
        // Only the exact lowercase text "true" marks a deal overdue, and counts that do not parse
        // become 0. Warehouse and marketplace may arrive as plain text or as a nested object.
        return ShipmentDeal(
            id = id,
            clientName = row["clientName"] ?: "",
            warehouse = displayField(row["shippingWarehouse"] ?: "", "name", "key"),
            marketplace = displayField(row["baseMarketplace"] ?: "", "name", "key"),
            deliveryDate = row["deliveryDate"] ?: "",
            overdue = (row["overdue"] ?: "") == "true",
            packingBoxes = (row["packingBoxes"] ?: "").toIntOrNull() ?: 0,
            boxes = (row["shippingBoxes"] ?: "").toIntOrNull() ?: 0,
            pallets = (row["shippingPallets"] ?: "").toIntOrNull() ?: 0,
            supplyType = row["supplyType"] ?: "",
        )
    }

    /**
     * Blank values, "null" or "none" in any case, and arrays give "". Other non-object text is
     * returned trimmed. For an object, the keys are tried in order and the first usable nested
     * value wins: {"name":"","key":"K1"} gives K1, while {"name":"A","key":"K1"} gives A.
     */
    private fun displayField(raw: String, vararg keys: String): String {
        val value = raw.trim()
        if (value.isEmpty()) return ""
        val lower = value.lowercase()
        if (lower == "null" || lower == "none") return ""
        if (value.startsWith("[")) return ""
        if (!value.startsWith("{")) return value
        for (key in keys) {
            // A missing key is treated like an empty value, so the next key is tried. A nested
            // object or array is skipped the same way.
            val nested = (json.string(value, key) ?: "").trim()
            val nestedLower = nested.lowercase()
            if (nested.isEmpty() || nestedLower == "null" || nestedLower == "none"
                || nested.startsWith("{") || nested.startsWith("["))
            {
                continue
            }
            return nested
        }
        return ""
    }

    /** Сохранить коробы/паллеты в поставке через `deal/update-general-info`. */
    internal fun saveCounts(tenant: TenantAddress, token: String, dealId: Int, boxes: Int, pallets: Int): SaveResult =
        saveDealFields(
            tenant, token, dealId,
            linkedMapOf(
                "shippingBoxes" to boxes,
                "shippingPallets" to pallets,
            ),
        )

    /**
     * Sends only shippingComment, so counts are not part of this request. An empty comment is
     * still sent as "".
     */
    internal fun saveComment(tenant: TenantAddress, token: String, dealId: Int, comment: String): SaveResult =
        saveDealFields(tenant, token, dealId, linkedMapOf("shippingComment" to comment))

    /**
     * Builds {"dealId": id, "data": {...}}. Linked maps keep the keys in insertion order.
     */
    private fun saveDealFields(
        tenant: TenantAddress,
        token: String,
        dealId: Int,
        data: Map<String, Any>,
    ): SaveResult {
        val body = linkedMapOf<String, Any>(
            "dealId" to dealId,
            "data" to data,
        )
        val res = http.postJson("${base(tenant)}/deal/update-general-info", json.obj(body), auth(token))
        // A non-blank detail is preferred, otherwise message, otherwise "". It is read on success
        // too, so a 2xx reply can also carry text.
        val detail = json.string(res.body, "detail")?.takeIf { it.isNotBlank() }
            ?: json.string(res.body, "message") ?: ""
        // ok depends only on the status code. Unlike uploadPhoto and complete, the body's ok field
        // is not consulted here.
        return SaveResult(ok = res.status in 200..299, status = res.status, detail = detail)
    }

    /**
     * Загрузить фото подтверждения по уже сжатым [bytes]. Возвращает `true` при успешном ответе,
     * если сервер не прислал `ok = false`; пустые [bytes] или неуспешный ответ дают `false`.
     */
    fun uploadPhoto(
        tenant: TenantAddress,
        token: String,
        dealId: Int,
        bytes: ByteArray,
        fileName: String = "photo.jpg",
    ): Boolean {
        // Empty bytes stop here before any request is made.
        if (bytes.isEmpty()) return false
        // The boundary includes the current nanoTime, so each upload gets its own delimiter.
        val boundary = "elmelix-tds-${System.nanoTime()}"
        val header = buildString {
            append("--").append(boundary).append("\r\n")
            // The part is named photo, the same value as PHOTO_FIELD.
            append("Content-Disposition: form-data; name=\"photo\"; filename=\"$fileName\"\r\n")
            append("Content-Type: ${contentType(fileName)}\r\n\r\n")
        }
        val headerBytes = header.toByteArray(Charsets.UTF_8)
        val footerBytes = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
        // One part: the header lines and a blank line, then the raw image bytes, then the closing
        // boundary ending in "--".
        val payload = headerBytes + bytes + footerBytes
        val res = http.postBinary(
            "${base(tenant)}/deal/shipping-photo/$dealId",
            payload,
            "multipart/form-data; boundary=$boundary",
            auth(token),
        )
        if (res.status !in 200..299) return false
        // A 2xx reply without an ok field counts as success. Only an explicit ok=false fails.
        return json.bool(res.body, "ok") ?: true
    }

    private fun contentType(fileName: String): String {
        // Takes the text after the last dot, lowercased. "a.PNG" gives image/png, and "scan",
        // which has no dot, falls to image/jpeg.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }
    }

    /**
     * Закрыть отгрузку. `comment` отправляется всегда, пустые данные водителя и машины не отправляются.
     */
    fun complete(
        tenant: TenantAddress,
        token: String,
        dealId: Int,
        comment: String = "",
        driverName: String = "",
        driverPhone: String = "",
        carDescription: String = "",
        carNumber: String = "",
    ): ShipCompleteResult {
        // comment is always present, even when empty. Blank driver and car fields are left out
        // entirely.
        val body = linkedMapOf<String, Any>(
            "comment" to comment,
        )
        if (driverName.isNotBlank()) body["driverName"] = driverName
        if (driverPhone.isNotBlank()) body["driverPhone"] = driverPhone
        if (carDescription.isNotBlank()) body["carDescription"] = carDescription
        if (carNumber.isNotBlank()) body["carNumber"] = carNumber
        val res = http.postJson("${base(tenant)}/deal/shipping-complete/$dealId", json.obj(body), auth(token))
        // Only detail is read here. A blank or missing one becomes "Сервер ответил <status>", such
        // as 502.
        if (res.status !in 200..299) {
            val detail = json.string(res.body, "detail") ?: ""
            return ShipCompleteResult(
                ok = false,
                message = detail.ifBlank { "Сервер ответил ${res.status}" },
            )
        }
        // photoProblem may carry a flag or a reason text. Flag-like text "true", "false" or "null"
        // is cleared so it never becomes the message.
        val rawPhotoProblem = json.string(res.body, "photoProblem")?.trim() ?: ""
        val normalizedPhotoProblem = when {
            rawPhotoProblem.equals("true", ignoreCase = true) -> ""
            rawPhotoProblem.equals("false", ignoreCase = true) -> ""
            rawPhotoProblem.equals("null", ignoreCase = true) -> ""
            else -> rawPhotoProblem
        }
        // A boolean read wins. Failing that, leftover reason text means a problem: if the bool
        // read gives nothing and the text is "expired", photoProblem is true and the message is
        // "expired".
        val parsedPhotoProblem = json.bool(res.body, "photoProblem") ?: normalizedPhotoProblem.isNotBlank()
        // Missing fields take defaults: ok is true, tgSent and noChat are false, and both photo
        // counts are 0.
        return ShipCompleteResult(
            ok = json.bool(res.body, "ok") ?: true,
            tgSent = json.bool(res.body, "tgSent") ?: false,
            noChat = json.bool(res.body, "noChat") ?: false,
            photoProblem = parsedPhotoProblem,
            photosSent = json.int(res.body, "photosSent") ?: 0,
            photosTotal = json.int(res.body, "photosTotal") ?: 0,
            // Текст причины из photoProblem важнее поля detail.
            message = normalizedPhotoProblem.ifBlank { json.string(res.body, "detail") ?: "" },
        )
    }

    /**
     * The companion holds only the multipart field name.
     */
    companion object {
        /** Поле multipart с файлом фото на `deal/shipping-photo/<id>`. */
        const val PHOTO_FIELD: String = "photo"
    }
}
