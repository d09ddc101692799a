/*
 * Simulates the warehouse HTTP backend in-process for a training mode, answering HttpClient calls
 * with JSON built from a fixed two-line order and counters kept in SharedPreferences. The mode
 * value picks the flow: "receiving" serves session, pallet and scan-command endpoints, and any
 * other value serves one order list plus the /scan picking endpoint. All state lives in a
 * preferences file named after the mode, so picked counts, pallet contents and seen operation ids
 * survive restarts, and every instance built with the same mode shares them. Setting online to
 * false makes the JSON calls answer status 0 with an empty body.
 */
package ru.elmelix.tds

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import ru.elmelix.tds.core.HttpClient
import ru.elmelix.tds.core.HttpResult
import ru.elmelix.tds.core.JsonRender

/** Локальная учебная модель склада: заказ, приёмка и персистентная идемпотентность. */
internal class DemoWarehouse(context: Context, private val mode: String, private val delayMs: Long) : HttpClient {
    /**
     * One preferences file per mode keeps picking and receiving data apart.
     */
    private val prefs = context.getSharedPreferences("tds-demo-model-$mode", Context.MODE_PRIVATE)
    /**
     * Volatile, so a value written on one thread is seen by request calls running on another.
     */
    @Volatile var online = true

    private val names = listOf("Футболка базовая", "Кроссовки")
    private val codes = listOf("DEMO-001", "DEMO-002")
    /**
     * Only the line whose barcode equals this value goes through the repeat-confirmation check in
     * repeatQuestion.
     */
    private val repeatStandBarcode = "DEMO-001"

    private var openPallet: Boolean
        get() = prefs.getBoolean("receiving-open-pallet", false)
        set(value) {
            // check throws IllegalStateException when commit fails, so a lost open or closed
            // pallet state surfaces at once instead of silently diverging.
            check(prefs.edit().putBoolean("receiving-open-pallet", value).commit())
        }

    private fun picked(i: Int): Int = prefs.getInt("picked-$i", if (i == 0) 1 else 0)

    /**
     * Line quantities are 3 for index 0 and 1 for index 1, the same values postJson uses as
     * lineQty and whose sum is the order quantity 4.
     */
    private fun items(): JSONArray {
        val out = JSONArray()
        names.forEachIndexed { i, name ->
            out.put(JSONObject()
                .put("lineId", "demo-${i + 1}")
                .put("productName", name)
                .put("barcode", codes[i])
                .put("qty", if (i == 0) 3 else 1)
                .put("pickedQty", picked(i))
                .put("storageLocation", if (i == 0) "А-01-02-03" else "А-02-01-01")
                .put("storageBoxBarcode", if (i == 0) "STR-000142" else "STR-000207")
                .also { if (i == 0) it.put("storagePalletBarcode", "PLT-0081").put("otherPlacesTotal", 2) }
                .put("article", if (i == 0) "TS-101" else "SN-204")
                .put("size", if (i == 0) "M" else "42")
                .put("color", if (i == 0) "Чёрный" else "Белый")
                .put("manualQtyAllowed", prefs.getBoolean("manual-$i", false)))
        }
        return out
    }

    private fun order(): JSONObject = JSONObject()
        .put("id", 1042).put("externalId", "DEMO-1042").put("clientName", "Учебный клиент")
        .put("quantity", 4).put("pickedQty", picked(0) + picked(1)).put("items", items())

    private fun result(data: JSONObject, status: Int = 200) = HttpResult(status, data.toString())

    override fun getJson(url: String, headers: Map<String, String>): HttpResult {
        // No delay here, unlike postJson.
        if (!online) return HttpResult(0, "")
        if (mode == "receiving") {
            if (url.endsWith("/scan-scope")) {
                return result(JSONObject().put("ok", true).put("scanProtocol", 2)
                    .put("actorId", 9).put("cabinetScope", "a".repeat(64)))
            }
            // Apart from /scan-scope, only URLs containing /session/ get a session answer;
            // everything else is 404.
            if (!url.contains("/session/")) return HttpResult(404, "{}")
            // Only products with a positive placed count appear, with productId = index + 5100, so
            // index 1 becomes 5101.
            val current = if (openPallet) JSONObject()
                .put("id", 104).put("barcode", "STR-000104").put("locationAddress", "А-01-02-03")
                .put("items", JSONArray().also { arr ->
                    for (i in names.indices) prefs.getInt("pallet-item-$i", 0).takeIf { it > 0 }?.let { qty ->
                        arr.put(JSONObject().put("productId", i + 5100).put("qty", qty))
                    }})
            else JSONObject.NULL
            return result(JSONObject()
                .put("ok", true)
                .put("session", JSONObject().put("id", "demo-session-104").put("mode", "receiving")
                    .put("finishedAt", JSONObject.NULL)
                    .put("currentPalletId", if (openPallet) 104 else JSONObject.NULL)
                    .put("currentLocationId", if (openPallet) 17 else JSONObject.NULL)
                    .put("scannedCount", prefs.getInt("pallet-total", 0)))
                .put("currentPallet", current))
        }
        // Picking mode returns the same single order for every GET URL.
        return result(JSONObject().put("ok", true).put("orders", JSONArray().put(order()))
            .put("matchedTotal", 1).put("hasMore", false))
    }

    override fun postJson(url: String, jsonBody: String, headers: Map<String, String>): HttpResult {
        // The delay runs before the online check, so offline posts also wait delayMs.
        Thread.sleep(delayMs)
        if (!online) return HttpResult(0, "")
        val body = JSONObject(jsonBody)
        if (mode == "receiving") return receiving(url, body)
        if (!url.endsWith("/scan")) return result(JSONObject().put("ok", false).put("detail", "Учебный режим · эта операция здесь не выполняется"), 409)
        val barcode = body.optString("barcode")
        val lineIndex = codes.indexOf(barcode)
        // An unknown barcode is rejected before the idempotency lookup, even when its operationId
        // was seen before.
        if (lineIndex < 0) return result(JSONObject().put("ok", false).put("code", "barcode_mismatch"), 409)
        val opId = body.optString("operationId")
        val seen = prefs.getStringSet("operations", emptySet()).orEmpty()
        // A duplicate operationId skips every check and write and replays the current state with
        // idempotent set to true.
        val duplicate = opId in seen
        val lineQty = if (lineIndex == 0) 3 else 1
        val requested = body.optInt("qty", 1)
        val sessionId = body.optString("sessionInstanceId").trim()
        val method = body.optString("method", "scan")
        if (!duplicate) {
            repeatQuestion(lineIndex, body, lineQty, requested)?.let {
                return result(it, 409)
            }
        }
        if (!duplicate && picked(lineIndex) + requested > lineQty) return result(JSONObject().put("ok", false).put("code", "already_picked"), 409)
        if (!duplicate) {
            // One commit updates the count, marks the line as allowing manual quantity and records
            // the operation id together.
            prefs.edit()
                .putInt("picked-$lineIndex", picked(lineIndex) + requested)
                .putBoolean("manual-$lineIndex", true)
                .putStringSet("operations", seen + opId)
                .also { edit ->
                    if (method == "scan" && sessionId.isNotEmpty()) {
                        // Only a real scan carrying a session id records the session and time that
                        // repeatQuestion compares against.
                        edit.putString("scan-session-$lineIndex", sessionId)
                            .putLong("scan-at-$lineIndex", System.currentTimeMillis())
                    }
                }
                .commit()
        }
        // remaining is floored at zero, and complete turns true once both lines reach 3 + 1 = 4.
        return result(JSONObject().put("ok", true).put("idempotent", duplicate)
            .put("lineId", "demo-${lineIndex + 1}").put("productName", names[lineIndex])
            .put("linePickedQty", picked(lineIndex)).put("lineQuantity", lineQty)
            .put("lineComplete", picked(lineIndex) >= lineQty).put("items", items())
            .put("pickedQty", picked(0) + picked(1)).put("quantity", 4)
            .put("remaining", (4 - picked(0) - picked(1)).coerceAtLeast(0))
            .put("complete", picked(0) + picked(1) >= 4))
    }

    /** Просит подтвердить скан последней недостающей единицы стендового товара,
     *  если её недавно отметила другая сессия. */
    private fun repeatQuestion(
        lineIndex: Int,
        body: JSONObject,
        lineQty: Int,
        requested: Int,
    ): JSONObject? {
        if (codes[lineIndex] != repeatStandBarcode) return null
        if (body.optString("method", "scan") != "scan") return null
        val sessionId = body.optString("sessionInstanceId").trim()
        // Asks only when the request would finish the line exactly: with qty 3 and 2 picked, a
        // request for 1 qualifies and a request for 2 does not.
        if (sessionId.isEmpty() || lineQty - picked(lineIndex) != requested) return null
        // With no earlier scan recorded there is nothing to compare, so no question is asked.
        val lastSession = prefs.getString("scan-session-$lineIndex", null) ?: return null
        if (lastSession == sessionId) return null
        val lastAt = prefs.getLong("scan-at-$lineIndex", 0L)
        val secondsAgo = ((System.currentTimeMillis() - lastAt) / 1_000).toInt()
        // The window covers 0 to 299 seconds; a negative age from a clock moved backwards also
        // skips the question.
        if (lastAt <= 0 || secondsAgo !in 0 until REPEAT_WINDOW_SEC) return null
        // The client resends with confirmRepeat true to get past the question.
        if (body.optBoolean("confirmRepeat", false)) return null
        return JSONObject()
            .put("ok", false)
            .put("code", "recent_repeat_needs_confirmation")
            .put("secondsAgo", secondsAgo)
            .put("detail", "Эта позиция уже отмечена $secondsAgo сек назад " +
                "(похоже, с другого устройства или после перезагрузки страницы). " +
                "Точно у вас в руках ОТДЕЛЬНАЯ, ещё одна единица товара?")
    }

    private fun receiving(url: String, body: JSONObject): HttpResult {
        if (url.endsWith("/scan-pallet")) {
            openPallet = true
            return result(JSONObject().put("ok", true))
        }
        if (url.endsWith("/close-pallet")) {
            openPallet = false
            return result(JSONObject().put("ok", true))
        }
        if (url.endsWith("/finish")) {
            // Finishing is refused while a pallet is still open; the error is an empty string on
            // success.
            return result(JSONObject().put("ok", !openPallet)
                .put("error", if (openPallet) "Сначала закройте паллет" else ""))
        }
        val receiptKey = body.optString("operationId")
        // Stored receipts are replayed only for /scan-commands with a non-blank operationId,
        // returned verbatim with status 200 before any other check.
        val receipt = url.endsWith("/scan-commands").takeIf { it && receiptKey.isNotBlank() }
            ?.let { prefs.getString("receiving-receipt-$receiptKey", null) }
        if (receipt != null) return HttpResult(200, receipt)
        if (!openPallet) {
            return result(JSONObject().put("ok", false).put("error", "Сначала отсканируйте паллет и ячейку"), 409)
        }
        val barcode = body.optString("productBarcode").ifEmpty { body.optString("article") }
        // An unknown or empty barcode falls back to product 0.
        val productIndex = codes.indexOf(barcode).takeIf { it >= 0 } ?: 0
        val qty = body.optInt("qty", 1)
        val placed = prefs.getInt("pallet-item-$productIndex", 0) + qty
        val total = prefs.getInt("pallet-total", 0) + qty
        val response = JSONObject().put("ok", true).put("accepted", true).put("acceptedQty", qty)
            .put("productId", productIndex + 5100).put("productName", names[productIndex])
            .put("productImage", "")
            .put("productBarcodes", JSONArray(listOf(barcode,
                if (productIndex == 0) "4670542090522" else "2049815964891")))
            .put("currentScanCount", placed).put("totalScanned", total)
        if (url.endsWith("/scan-commands")) {
            // body.get throws JSONException when any of these keys is absent, so scan commands
            // must carry all eight.
            listOf("scanProtocol", "scanMode", "operationId", "actorId", "cabinetScope",
                "sessionId", "palletId", "locationId").forEach { response.put(it, body.get(it)) }
            // Отпечаток команды: SHA-256 от канонического JSON тела запроса.
            val canonical = body.keys().asSequence().associateWith { key ->
                body.get(key).takeIf { it !== JSONObject.NULL }
            }
            val fingerprint = MessageDigest.getInstance("SHA-256")
                .digest(JsonRender.canonicalObj(canonical).toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            response.put("fingerprint", fingerprint).put("commandState", "done")
                .put("terminal", true).put("retryable", false).put("outcomeHttpCode", 200)
        }
        // The receipt is written for every accepted scan but read back only on /scan-commands.
        val saved = prefs.edit()
            .putInt("pallet-item-$productIndex", placed).putInt("pallet-total", total)
            .putString("receiving-receipt-$receiptKey", response.toString())
            .commit()
        // If commit fails, nothing is stored and the caller gets 503 with an empty object.
        return if (saved) result(response)
        else HttpResult(503, "{}")
    }

    /**
     * Binary uploads are not modeled; every call answers 400.
     */
    override fun postBinary(url: String, bytes: ByteArray, contentType: String, headers: Map<String, String>): HttpResult =
        HttpResult(400, "")

    private companion object {
        // 5 minutes, that is 300 seconds.
        const val REPEAT_WINDOW_SEC = 5 * 60
    }
}
