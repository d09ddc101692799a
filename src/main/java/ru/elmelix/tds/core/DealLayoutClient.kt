package ru.elmelix.tds.core

import java.net.URLEncoder
import java.util.Locale

/**
 * HTTP-клиент раскладки сделки на ТСД поверх [HttpClient].
 *
 * Клиент: читает список готовых сделок, снапшот сделки, шлёт скан,
 * интерпретирует ответ, отправляет очередь по порядку и трактует
 * неоднозначные ответы как «неизвестно» (→ Unknown, ничего не угадывать).
 */
class DealLayoutClient(
    private val http: HttpClient,
    private val json: JsonCodec,
) {

    private fun base(tenant: TenantAddress) = "${tenant.baseUrl}/api/v1"
    private fun auth(token: String) = mapOf("Authorization" to "Bearer $token")

    /** Результат применения очереди: исход по каждой попытке. */
    data class FlushOutcome(val op: ScanOp, val outcome: ScanOutcome)

    /**
     * Отправляет очередь строго по порядку. При [ScanOutcome.Unknown] дальше НЕ
     * идём: дальнейшие ops зависли бы за неизвестной позицией.
     * После подтверждённых/отклонённых отправка продолжается.
     */
    fun flush(tenant: TenantAddress, token: String, ops: List<ScanOp>): List<FlushOutcome> {
        val results = mutableListOf<FlushOutcome>()
        for (op in ops) {
            val outcome = scan(tenant, token, op)
            results += FlushOutcome(op, outcome)
            // The Unknown op is the last entry in the results, and later ops get no entry, so the
            // result list can be shorter than ops.
            if (outcome is ScanOutcome.Unknown) break // остальные не шлём
        }
        return results
    }

    // ── Готовые сделки ──────────────────────────────────────────────────
    /** Готовые к ТСД сделки. null → ответ сервера вне 2xx. */
    fun dealsReady(tenant: TenantAddress, token: String, q: String = ""): List<LayoutDeal>? {
        // The query is trimmed before encoding; a blank query sends no parameter.
        val query = if (q.isBlank()) "" else "?q=" + URLEncoder.encode(q.trim(), "UTF-8")
        val r = http.getJson(base(tenant) + "/deal/box-packing/tsd/deals$query", auth(token))
        if (r.status !in 200..299) return null
        return json.objects(r.body, "deals").mapNotNull { m ->
            val id = m["id"]?.toIntOrNull() ?: return@mapNotNull null
            val marketplace = marketplaceWord(m["marketplace"].orEmpty())
            LayoutDeal(id = id,
                clientName = m["clientName"].orEmpty(),
                marketplace = marketplace, deliveryDate = m["deliveryDate"].orEmpty(),
                boxes = m["boxes"]?.toIntOrNull() ?: 0,
                ozon = marketplace.contains("ozon", ignoreCase = true) ||
                    m["sourceType"].equals("uploaded_ozon", ignoreCase = true))
        }
    }

    /** Строка маркетплейса с сервера.
     *  Плейсхолдеры «null»/«none» смысла не несут — возвращаем пустую строку. */
    private fun marketplaceWord(raw: String): String {
        val s = raw.trim()
        val low = s.lowercase(Locale.ROOT)
        // Locale.ROOT keeps the comparison independent of the device locale.
        if (s.isEmpty() || low == "null" || low == "none") return ""
        return s
    }

    // ── Снапшот ─────────────────────────────────────────────────────────
    /** Канонический снапшот сделки. null → ответ вне 2xx или ok:false. */
    fun snapshot(tenant: TenantAddress, token: String, dealId: Int): LayoutSnapshot? {
        val r = http.getJson(base(tenant) + "/deal/box-packing/tsd/$dealId", auth(token))
        if (r.status !in 200..299) return null
        // ok:false — снапшот не принимаем.
        if (json.bool(r.body, "ok") == false) return null
        val items = json.objects(r.body, "items")
        val boxes = json.objects(r.body, "boxes").mapNotNull { b ->
            val barcode = b["barcode"].orEmpty()
            // Boxes without a barcode are dropped, since selection and confirm match boxes by
            // barcode.
            if (barcode.isEmpty()) return@mapNotNull null
            // Items are grouped by their "box" field. Items whose box is not listed are lost, and
            // a box without items gets an empty list.
            val layoutItems = items.filter { it["box"] == barcode }.map { item ->
                LayoutItem(
                    barcode = item["barcode"].orEmpty(),
                    qty = item["qty"]?.toIntOrNull() ?: 0,
                    target = item["target"]?.toIntOrNull(),
                )
            }
            LayoutBox(barcode, layoutItems)
        }
        return LayoutSnapshot(
            updatedAt = json.string(r.body, "updatedAt").orEmpty(),
            sourceType = json.string(r.body, "sourceType").orEmpty(),
            boxes = boxes,
        )
    }

    // ── Скан ────────────────────────────────────────────────────────────
    /** Один скан. 2xx без confirmedQty, 401/403, 429 и 5xx → Unknown. */
    fun scan(tenant: TenantAddress, token: String, op: ScanOp): ScanOutcome {
        val body = json.obj(mapOf(
            "dealId" to op.dealId,
            "boxBarcode" to op.boxBarcode,
            "itemBarcode" to op.itemBarcode,
            "qty" to op.qty,
            "operationId" to op.id,
            "scannedAt" to op.scannedAt,
        ))
        val r = http.postJson(base(tenant) + "/deal/box-packing/scan", body, auth(token))
        if (r.status in 200..299) {
            // Успех отдаёт confirmedQty; без него не можем подтвердить —
            // НЕ рисуем подтверждение, считаем неизвестным.
            val confirmed = json.int(r.body, "confirmedQty")
                ?: return ScanOutcome.Unknown
            // The box is built under op.boxBarcode, not a barcode from the response; confirm then
            // replaces that box's whole item list.
            val itemsNow = json.pathObjects(r.body, listOf("box", "items")).map { item ->
                LayoutItem(
                    barcode = item["barcode"].orEmpty(),
                    qty = item["qty"]?.toIntOrNull() ?: 0,
                    target = item["target"]?.toIntOrNull(),
                )
            }
            return ScanOutcome.Applied(
                confirmedQty = confirmed,
                alreadyApplied = json.bool(r.body, "alreadyApplied") == true,
                box = LayoutBox(op.boxBarcode, itemsNow),
                updatedAt = json.string(r.body, "updatedAt").orEmpty(),
            )
        }
        return rejection(r)
    }

    private fun rejection(r: HttpResult): ScanOutcome = run {
        // detail может прийти не объектом — тогда разбор не падает,
        // а берётся пустая карта.
        val detail = runCatching { json.objectFields(r.body, "detail") }.getOrDefault(emptyMap())
        val code = detail["code"].orEmpty()
        val msg = detail["error"].orEmpty()
        when {
            // 409 scan_conflict — исход неизвестен.
            r.status == 409 && code == "scan_conflict" -> ScanOutcome.Unknown
            // 401/403 — не «отклонено» и не «подтверждено», а неизвестно.
            r.status == 401 || r.status == 403 -> ScanOutcome.Unknown
            // 429 и 5xx — временный отказ, не бизнес-[Rejected]: помечаем Unknown.
            r.status == 429 || r.status >= 500 -> ScanOutcome.Unknown
            r.status in 400..499 ->
                ScanOutcome.Rejected(
                    code = code.ifBlank { "http_${r.status}" },
                    // Текст ошибки с сервера либо общий текст с HTTP-статусом.
                    message = msg.ifBlank { "Сервер отклонил скан (${r.status})" },
                )
            else -> ScanOutcome.Unknown // <200 или редирект: не угадываем
        }
    }
}
