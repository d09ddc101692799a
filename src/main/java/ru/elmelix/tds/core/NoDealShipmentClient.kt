/*
 * Wraps the tenant's shipments HTTP API for shipments without a deal: client search, starting a
 * shipment, photo upload, box and pallet counts, and completion. Each call builds its URL under
 * base, adds a bearer header, and catches any transport exception, reporting it as no connection.
 * A non-2xx status becomes the server's detail or error text, or a fallback. Later calls take the
 * shipmentId that start reads from the server's reply. The class keeps no state beyond its http
 * and json collaborators.
 */
package ru.elmelix.tds.core

import java.net.URLEncoder
import java.util.UUID

/**
 * Клиент безсделочной отгрузки: поиск клиентов, старт отгрузки, отправка
 * фото, обновление счётчиков и завершение.
 *
 * Все методы синхронные; ошибка = [NoDealStarted]/[NoDealCompleted] с
 * ok=false или непустая строка с сообщением сервера (detail/error) либо
 * «нет связи с кабинетом».
 */
class NoDealShipmentClient(
    private val http: HttpClient,
    private val json: JsonCodec,
) {
    companion object {
        /**
         * Page size sent with every client search, with or without a query.
         */
        const val CLIENTS_LIMIT = 50
        const val MAX_PHOTOS = 5
        /**
         * Multipart field name the server reads the image from in sendPhoto.
         */
        const val PHOTO_FIELD = "photo"
    }

    /**
     * Every endpoint sits under tenant.baseUrl plus /api/v1/shipments, e.g. {base}/start or
     * {base}/42/complete.
     */
    private fun base(tenant: TenantAddress) = tenant.baseUrl + "/api/v1/shipments"

    private fun auth(token: String) = mapOf("Authorization" to "Bearer $token")

    /** detail/error из ответа сервера, иначе [fallback] — по умолчанию код HTTP. */
    private fun detail(res: HttpResult, fallback: String = "HTTP ${res.status}"): String =
        json.string(res.body, "detail")?.takeIf { it.isNotBlank() }
            ?: json.string(res.body, "error")?.takeIf { it.isNotBlank() }
            ?: fallback

    /** Поиск клиентов — /clients?limit&query; null при ошибке. */
    fun clients(tenant: TenantAddress, token: String, query: String = ""): List<MobileClientRef>? {
        // The query is trimmed first, so a blank query omits the query parameter and sends only
        // limit; "  Ivan " becomes "&query=Ivan".
        val q = query.trim()
        val url = base(tenant) + "/clients?limit=$CLIENTS_LIMIT" +
            if (q.isNotEmpty()) "&query=${encode(q)}" else ""
        val r = try {
            http.getJson(url, auth(token))
        } catch (_: Exception) {
            // A transport failure returns null, like a non-2xx status, while a successful search
            // with no matches gives an empty list.
            return null
        }
        if (r.status !in 200..299) return null
        // Entries whose id is missing or not an integer are dropped rather than failing the whole
        // list.
        return json.objects(r.body, "clients").mapNotNull { f ->
            f["id"]?.toIntOrNull()?.let {
                // пустое имя — берём название компании
                MobileClientRef(it, f["name"].orEmpty().ifBlank { f["companyName"].orEmpty() })
            }
        }
    }

    /** START — старт безсделочной отгрузки; номер отгрузки назначает сервер. */
    fun start(tenant: TenantAddress, token: String, clientId: Int, comment: String = ""): NoDealStarted {
        val body = json.obj(
            mapOf("clientId" to clientId, "comment" to comment.trim()),
        )
        val res = try {
            http.postJson("${base(tenant)}/start", body, auth(token))
        } catch (_: Exception) {
            return NoDealStarted(false, 0, "нет связи с кабинетом")
        }
        if (res.status !in 200..299) return NoDealStarted(false, 0, detail(res))
        // Even on a 2xx reply, a missing, non-numeric or non-positive shipment.id counts as
        // failure, because later calls need a real number.
        val id = json.objectFields(res.body, "shipment")["id"]?.toIntOrNull() ?: 0
        return if (id > 0) NoDealStarted(true, id)
        else NoDealStarted(false, 0, "сервер не назвал номер отгрузки")
    }

    /** фото → бэкенд; пустая строка = успех. */
    fun sendPhoto(tenant: TenantAddress, token: String, shipmentId: Int, photo: NoDealPhoto): String {
        if (photo.bytes.isEmpty()) return "снимок пустой"
        // A fresh random boundary per request keeps it from clashing with the image bytes; the
        // same value must go into the content type header below.
        val boundary = "elmelix-tds-shipment-${UUID.randomUUID()}"
        val body = multipartBody(boundary, emptyList(), listOf(photo), PHOTO_FIELD)
        val res = try {
            http.postBinary(
                "${base(tenant)}/$shipmentId/send-photo",
                body, "multipart/form-data; boundary=$boundary", auth(token),
            )
        } catch (_: Exception) {
            return "нет связи с кабинетом"
        }
        // Empty string means success, so callers test isEmpty instead of a flag.
        return if (res.status in 200..299) "" else detail(res)
    }

    /** UPDATE-COUNTS — коробки/паллеты (не меньше 0); пустая строка = успех. */
    fun updateCounts(
        tenant: TenantAddress,
        token: String,
        shipmentId: Int,
        boxes: Int,
        pallets: Int,
        comment: String = "",
    ): String {
        val body = json.obj(
            mapOf(
                "boxes" to boxes.coerceAtLeast(0),
                "pallets" to pallets.coerceAtLeast(0),
                "comment" to comment.trim(),
            ),
        )
        val res = try {
            http.postJson("${base(tenant)}/$shipmentId/update-counts", body, auth(token))
        } catch (_: Exception) {
            return "нет связи с кабинетом"
        }
        return if (res.status in 200..299) "" else detail(res)
    }

    /**
     * COMPLETE — завершение отгрузки. Итог доставки уведомлений читается из
     * "notify", а при повторном завершении (409, статус completed) — из
     * "shipment.notifyResult".
     */
    fun complete(tenant: TenantAddress, token: String, shipmentId: Int): NoDealCompleted {
        val res = try {
            // Completion takes no parameters, so the body is an empty JSON object.
            http.postJson("${base(tenant)}/$shipmentId/complete", "{}", auth(token))
        } catch (_: Exception) {
            return NoDealCompleted(false, shipmentId, error = "нет связи с кабинетом")
        }
        return when {
            res.status in 200..299 ->
                NoDealCompleted(true, shipmentId, notify = notifyAt(res.body, listOf("notify")))
            res.status == 409 -> {
                // CONFLICT: отгрузка уже завершена — считаем успехом,
                // иначе завершение ещё идёт.
                val current = json.objectFields(res.body, "shipment")["status"]
                // Only the exact status "completed" turns a conflict into success; any other
                // value, or none, is reported as failure with the server's message or the retry
                // hint.
                if (current == "completed") {
                    NoDealCompleted(
                        ok = true,
                        shipmentId = shipmentId,
                        notify = notifyAt(res.body, listOf("shipment", "notifyResult")),
                    )
                } else {
                    NoDealCompleted(false, shipmentId, error = detail(res, "завершение уже идёт — повторите"))
                }
            }
            else -> NoDealCompleted(false, shipmentId, error = detail(res))
        }
    }

    /** Итог доставки уведомлений по пути [path] в ответе сервера. */
    private fun notifyAt(body: String, path: List<String>): NoDealNotify {
        val fields = json.pathFields(body, path)
        // A flag is true only when the field holds the literal "true"; a missing path or any other
        // value gives false.
        fun flag(key: String) = fields[key] == "true"
        return NoDealNotify(
            internalChat = flag("internalChat"),
            clientTelegram = flag("clientTelegram"),
            clientChat = flag("clientChat"),
            photos = fields["photos"]?.toIntOrNull() ?: 0,
            errors = json.pathStrings(body, path + "errors"),
        )
    }

    /**
     * URLEncoder does HTML form encoding, which turns spaces into "+"; replacing them gives
     * "a%20b" for "a b". A literal plus in the input is already encoded as %2B, so the replacement
     * does not touch it.
     */
    private fun encode(text: String) =
        URLEncoder.encode(text, "UTF-8").replace("+", "%20")
}
