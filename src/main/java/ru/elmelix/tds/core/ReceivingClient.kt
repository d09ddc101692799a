/*
 * Wraps the mobile receiving HTTP API for one tenant. Each call builds its URL from the tenant
 * base, sends the session token as a Bearer header through HttpClient, and turns the JSON reply
 * into a result object. A typical flow is: list clients or active sessions, start a session to get
 * its sessionId, send scan and pallet commands carrying that id, then finish. Restoring a session
 * rebuilds the screen state from a snapshot. Every command reply goes through step(), where
 * success needs both a 2xx status and an exact ok flag of true. The class holds only its two
 * collaborators and keeps no state between calls.
 */
package ru.elmelix.tds.core

/** ReceivingClient — мобильный API приёмки. */
class ReceivingClient(
   private val http: HttpClient,
   private val json: JsonCodec
) : ScanSender {
   /**
    * Every endpoint appends its own segment, such as /start or /finish, to this prefix.
    */
   private fun base(t: TenantAddress) = t.baseUrl + "/api/v1/receiving/mobile"

   /** Bearer-авторизация токеном сессии. */
   private fun auth(token: String) = mapOf("Authorization" to "Bearer $token")

   /** Активные сессии приёмки. */
   fun activeSessions(t: TenantAddress, token: String): List<ReceivingSession> {
      val res = http.getJson("${base(t)}/active-sessions", auth(token))
      // Any non-2xx status, including status 0, gives an empty list, so callers cannot tell a
      // failed request from no sessions.
      if (res.status !in 200..299) return emptyList()
      return json.objects(res.body, "sessions").mapNotNull { o ->
         val sessionId = o["sessionId"].orEmpty()
         // Entries without a sessionId are dropped. A missing mode falls back to "receiving", ids
         // that do not parse become null, and totalScanned becomes 0.
         if (sessionId.isBlank()) return@mapNotNull null
         ReceivingSession(
            id = sessionId,
            mode = o["mode"] ?: "receiving",
            clientId = o["clientId"]?.toIntOrNull(),
            dealId = o["dealId"]?.toIntOrNull(),
            clientName = o["clientName"].orEmpty(),
            dealName = o["dealName"].orEmpty(),
            totalScanned = o["totalScanned"]?.toIntOrNull() ?: 0
         )
      }
   }

   /** Список клиентов для приёмки; пустое имя заменяется названием компании. */
   fun clients(t: TenantAddress, token: String): List<MobileClientRef> {
      val res = http.getJson("${base(t)}/clients?mode=$RECEIVING", auth(token))
      if (res.status !in 200..299) return emptyList()
      return json.objects(res.body, "clients").mapNotNull { o ->
         val id = o["id"]?.toIntOrNull() ?: return@mapNotNull null
         MobileClientRef(id = id, name = o["name"].orEmpty().ifBlank { o["companyName"].orEmpty() })
      }
   }

   /** Старт процедуры. */
   fun start(t: TenantAddress, token: String, clientId: Int, dealId: Int? = null, mode: String = RECEIVING): ReceivingStep {
      val body = buildMap<String, Any> {
         put("clientId", clientId)
         put("mode", mode)
         // dealId is left out of the body entirely when null, instead of being sent as JSON null.
         if (dealId != null) put("dealId", dealId)
      }
      val res = http.postJson("${base(t)}/start", json.obj(body), auth(token))
      val fields = json.exactFields(res.body)
      // ok needs four things: a 2xx status, an exactly parsed body, ok set to true, and a
      // non-blank sessionId. The sessionId below is still read leniently, even when ok is false.
      val ok = res.status in 200..299 && fields != null &&
         fields.exactFlag("ok") == true && fields.exactText("sessionId")?.isNotBlank() == true
      return ReceivingStep(
         ok = ok,
         sessionId = json.string(res.body, "sessionId"),
         message = json.string(res.body, "error").orEmpty(),
         networkError = res.status == 0,
         expected = expectedQuantities(json.objects(res.body, "expectedItems"))
      )
   }

   /** Возобновление активной процедуры. */
   fun session(t: TenantAddress, token: String, sessionId: String): ReceivingRestore? {
      // A blank id returns null without making a request.
      if (sessionId.isBlank()) return null
      val res = http.getJson("${base(t)}/session/$sessionId", auth(token))
      if (res.status !in 200..299) return null
      // An unparsable body, a non-2xx status or an ok flag that is not true all make the whole
      // restore null.
      val fields = json.exactFields(res.body) ?: return null
      if (fields.exactFlag("ok") != true) return null
      // Receiving rejects malformed current-session identity through the same boundary as a missing session.
      val exactSession = runCatching {
         val row = fields.exactObject("session") ?: error("Missing session")
         if (row.exactText("id") != sessionId) error("Check failed.")
         // An absent finishedAt or an explicit JSON null passes. Any other value marks the session
         // as finished and rejects it.
         if (row.containsKey("finishedAt") && row["finishedAt"] !is ExactJsonField.Null) error("Check failed.")
         // single() throws unless exactly one mode's wire value matches, so a missing or unknown
         // mode nulls the target.
         val mode = ReceivingCommandMode.values().single { it.wire == row.exactText("mode") }
         ReceivingSessionTarget(
            sessionId = sessionId,
            palletId = row.nullableId("currentPalletId"),
            locationId = row.nullableId("currentLocationId"),
            mode = mode
         )
      }.getOrNull()
      val session = json.objectFields(res.body, "session")
      val current = json.objectFields(res.body, "currentPallet")
      return ReceivingRestore(
         // в снапшоте expected лежит в deal.receivingData
         expected = expectedQuantities(
            json.pathObjects(res.body, listOf("deal", "receivingData", "expectedItems"))),
         palletBarcode = current["barcode"].orEmpty(),
         palletLocation = current["locationAddress"].orEmpty(),
         totalScanned = session["scannedCount"]?.trim()?.toIntOrNull() ?: 0,
         palletKeys = json.pathObjects(res.body, listOf("currentPallet", "items"))
            .mapNotNull { cleanId(it["productId"]) },
         boxes = json.objects(res.body, "pallets").mapIndexedNotNull { index, pallet ->
            val barcode = pallet["barcode"].orEmpty()
            // коробку без штрихкода в список не кладём: это битая строка, не коробка
            if (barcode.isBlank()) null
            else ReceivingScreen.Box(
               id = cleanId(pallet["id"])?.toIntOrNull() ?: 0,
               barcode = barcode,
               // quantity считается по вложенному массиву позиций коробки
               quantity = quantityOfBoxItems(json.nestedArrays(res.body, "pallets", "items").getOrNull(index)
                  ?: emptyList<Map<String, String>>()),
               receivingState = pallet["receivingState"].orEmpty(),
               status = pallet["status"].orEmpty(),
               closedAt = pallet["closedAt"].orEmpty()
            )
         },
         // currentPalletId берётся из самой сессии
         currentPalletId = cleanId(session["currentPalletId"])?.toIntOrNull(),
         placementMode = placementModeOf(json.pathFields(res.body, listOf("placementMode"))),
         target = exactSession
      )
   }

   // Receiving never turns omitted/null/malformed current-session identity into zero.
   private fun Map<String, ExactJsonField>.nullableId(key: String): Int? {
      // An explicit null yields null. An absent key or a non-integer value throws. A value of zero
      // or less throws, so currentPalletId 0 ends up as a null target.
      if (get(key) is ExactJsonField.Null) return null
      val value = exactInt(key) ?: error("Missing target identity")
      if (value <= 0) error("Check failed.")
      return value
   }

   // Режим размещения стойки; пустой payload даёт нейтральный режим без блокировки.
   private fun placementModeOf(row: Map<String, String>) = ReceivingPlacementMode(
      mode = row["mode"].orEmpty(), label = row["label"].orEmpty(),
      buffer = row["buffer"]?.trim() == "true", switchable = row["switchable"]?.trim() == "true",
      lockReason = row["lockReason"].orEmpty(), capability = row["capability"]?.trim() == "true"
   )

   // Сумма quantity позиций коробки.
   private fun quantityOfBoxItems(items: List<Map<String, String>>): Int =
      items.sumOf { it["quantity"]?.trim()?.removeSuffix(".0")?.toIntOrNull() ?: 0 }

   /** Единый разбор expected-превью (стартовый ответ, снапшот сессии):
    *  productId → quantity, только положительные количества. */
   private fun expectedQuantities(items: List<Map<String, String>>): Map<String, Int> =
      items.mapNotNull { o ->
         val productId = cleanId(o["productId"]) ?: return@mapNotNull null
         // For example, items {productId "7.0", quantity "2"} and {productId "8", quantity "0"}
         // give {"7": 2}. A repeated productId keeps its last value, because toMap overwrites
         // earlier entries.
         productId to (o["quantity"]?.trim()?.removeSuffix(".0")?.toIntOrNull() ?: 0)
      }.filter { it.second > 0 }.toMap()

   /**
    * For example, " 12.0 " becomes "12". A null input, an empty string or the literal text "null"
    * gives null.
    */
   private fun cleanId(raw: String?) = raw?.trim()?.removeSuffix(".0").orEmpty().takeIf { it.isNotEmpty() && it != "null" }

   // --- scan-действия ---

   override fun scanProduct(t: TenantAddress, token: String, sessionId: String, barcode: String, qty: Int): ReceivingStep {
      val clean = barcode.trim()
      // barcode из 6..14 цифр идёт серверу штрихкодом; всё прочее
      // (артикул любой длины, alnum) — артикулом ({article})
      val body = linkedMapOf<String, Any>("sessionId" to sessionId, "qty" to qty).apply {
         // For example, the 13 digits "4601234567890" go as productBarcode, while "12345" (only 5
         // digits) or "AB-12" go as article. The trimmed value is what gets sent.
         if (PRODUCT_BARCODE.matches(clean)) put("productBarcode", clean) else put("article", clean)
      }
      val res = http.postJson("${base(t)}/scan-product", json.obj(body), auth(token))
      return res.step()
   }

   fun scanPallet(t: TenantAddress, token: String, sessionId: String, palletBarcode: String, locationBarcode: String): ReceivingStep {
      // The pallet and location barcodes are sent as given, without the trimming that scanProduct
      // applies.
      val body = linkedMapOf<String, Any>("sessionId" to sessionId, "palletBarcode" to palletBarcode, "locationBarcode" to locationBarcode)
      val res = http.postJson("${base(t)}/scan-pallet", json.obj(body), auth(token))
      return res.step()
   }

   fun closePallet(t: TenantAddress, token: String, sessionId: String): ReceivingStep {
      val res = http.postJson("${base(t)}/close-pallet", json.obj(mapOf("sessionId" to sessionId)), auth(token))
      return res.step()
   }

   fun reopenPallet(t: TenantAddress, token: String, sessionId: String, palletId: Int): ReceivingStep {
      val res = http.postJson(
         "${base(t)}/reopen-pallet",
         json.obj(mapOf("sessionId" to sessionId, "palletId" to palletId)),
         auth(token)
      )
      // Only this command fills palletBarcode and palletLocation. Missing fields become empty
      // strings.
      return res.step().copy(
         // штрихкод и адрес открытой коробки берутся из ответа
         palletBarcode = json.string(res.body, "palletBarcode").orEmpty(),
         palletLocation = json.string(res.body, "locationAddress").orEmpty()
      )
   }

   fun finish(t: TenantAddress, token: String, sessionId: String): ReceivingStep {
      val res = http.postJson("${base(t)}/finish", json.obj(mapOf("sessionId" to sessionId)), auth(token))
      // ответ может нести summary (сверка ожидание↔факт) — показываем, не глотаем
      return res.step().copy(finish = finishSummary(res.body))
   }

   private fun finishSummary(body: String): ReceivingScreen.Finish? {
      val summary = json.objectFields(body, "summary")
      // A reply without a summary object gives a null finish, leaving the rest of the step
      // unchanged.
      if (summary.isEmpty()) return null
      // Counts are parsed the same way as quantities: ".0" is stripped, and anything unparsable
      // becomes 0.
      fun n(key: String): Int = summary[key]?.trim()?.removeSuffix(".0")?.toIntOrNull() ?: 0
      return ReceivingScreen.Finish(
         mode = summary["mode"].orEmpty().ifBlank { RECEIVING },
         total = n("totalItems"),
         unique = n("uniqueProducts"),
         pallets = n("palletsCount"),
         cells = n("cellsCount"),
         expected = n("expected"),
         actual = n("actual"),
         discrepancies = json.pathObjects(body, listOf("summary", "discrepancies")).map { d ->
            fun q(key: String): Int = d[key]?.trim()?.removeSuffix(".0")?.toIntOrNull() ?: 0
            // Each discrepancy row is parsed independently. Missing text fields become empty and
            // missing numbers become 0.
            ReceivingScreen.Discrepancy(
               name = d["name"].orEmpty(), article = d["article"].orEmpty(),
               barcode = d["barcode"].orEmpty(), status = d["status"].orEmpty(),
               expected = q("expected"), received = q("received"), diff = q("diff")
            )
         }
      )
   }

   private fun HttpResult.step(): ReceivingStep {
      // HTTP 2xx is transport, ok=true is domain truth.
      val ok = status in 200..299 && json.exactFields(body)?.exactFlag("ok") == true
      return ReceivingStep(
         ok = ok,
         duplicate = json.bool(body, "duplicate") ?: false,
         acceptedQty = json.int(body, "acceptedQty") ?: 0,
         // error || message || detail
         message = json.string(body, "error") ?: json.string(body, "message") ?: json.string(body, "detail").orEmpty(),
         networkError = status == 0,
         productId = json.string(body, "productId") ?: json.int(body, "productId")?.toString().orEmpty(),
         productName = json.string(body, "productName").orEmpty(),
         productImage = json.string(body, "productImage").orEmpty(),
         productBarcodes = json.arrays(body, "productBarcodes").map { it.trim().trim('"') },
         // счётчики коробки/сессии берутся корневыми полями ответа
         currentScanCount = json.int(body, "currentScanCount") ?: 0,
         totalScanned = json.int(body, "totalScanned") ?: 0,
      )
   }

   companion object {
      const val INVENTORY = "inventory"
      /**
       * RECEIVING is the default mode for start, the mode query sent by clients, and the fallback
       * mode in the finish summary.
       */
      const val RECEIVING = "receiving"

      // строка из 6..14 цифр целиком — штрихкод товара
      private val PRODUCT_BARCODE = "^\\d{6,14}$".toRegex()
   }
}
