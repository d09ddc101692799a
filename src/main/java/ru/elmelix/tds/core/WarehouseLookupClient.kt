/*
 * Classifies scanned codes and reads warehouse lookup endpoints over HTTP. Each public method
 * checks its input and builds a URL under the tenant base URL with percent-encoded values. It then
 * hands a parser to get, which turns transport, size, status and ok=false failures into
 * LookupReadFailure values. The clients, products and places parsers check replies strictly with
 * require and error, so any schema or consistency mismatch becomes UNSUPPORTED. Paged reads take
 * an after id or cursor and get the next one only when hasMore is set, and callers pass an earlier
 * scope as expected so later pages must match it.
 */
package ru.elmelix.tds.core

import java.net.URLEncoder

/**
 * Trims and uppercases first, so "cell-5" and " a-1-2-3 " are both cells: a CELL- prefix, or one
 * Latin or Cyrillic letter followed by three dash-separated numbers. A STR- prefix means a box,
 * and anything else is treated as a product barcode.
 */
fun lookupCodeKind(raw: String): LookupCodeKind {
    val code = raw.trim().uppercase()
    return when {
        code.startsWith("CELL-") || Regex("""^[A-ZА-ЯЁ]-\d+-\d+-\d+$""").matches(code) -> LookupCodeKind.CELL
        code.startsWith("STR-") -> LookupCodeKind.BOX
        else -> LookupCodeKind.PRODUCT
    }
}

class WarehouseLookupClient(
    private val http: HttpClient,
    private val json: WarehouseLookupJson,
) {
    private fun url(t: TenantAddress) = t.baseUrl + "/api/v1/warehouse/product-lookup"

    /**
     * URLEncoder uses form encoding with + for spaces; replacing it gives %20, which also works in
     * the path segments used by cell and box, while a literal plus is already %2B and is
     * unaffected.
     */
    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Any status not listed, such as 500 or 302, maps to UNAVAILABLE.
     */
    private fun fail(status: Int) = when (status) {
        401, 403 -> LookupReadFailure.NO_ACCESS
        404 -> LookupReadFailure.NOT_FOUND
        405, 501 -> LookupReadFailure.UNSUPPORTED
        else -> LookupReadFailure.UNAVAILABLE
    }

    /**
     * Any exception from the HTTP call gives UNAVAILABLE, and a non-200 status gives a mapped
     * failure. With notFoundUnsupported set, NOT_FOUND is reported as UNSUPPORTED; cell and box
     * pass false so an unknown code stays NOT_FOUND.
     */
    private fun <T> get(
        path: String,
        token: String,
        notFoundUnsupported: Boolean = true,
        parse: (Map<String, Any?>) -> T,
    ): LookupRead<T> {
        val response = try {
            http.getJson(path, mapOf("Authorization" to "Bearer $token"))
        } catch (e: Exception) {
            return LookupRead(null, LookupReadFailure.UNAVAILABLE)
        }
        // Checked before the status, so even an error body over 2_097_152 characters is rejected
        // as UNSUPPORTED without parsing.
        if (response.body.length > 2_097_152) {
            return LookupRead(null, LookupReadFailure.UNSUPPORTED)
        }
        if (response.status != 200) {
            val failure = fail(response.status)
            return LookupRead(
                failure = if (failure == LookupReadFailure.NOT_FOUND && notFoundUnsupported) {
                    LookupReadFailure.UNSUPPORTED
                } else failure,
            )
        }
        return try {
            // A body that is not a JSON object throws here and is caught below as UNSUPPORTED.
            val body = checkNotNull(json.objectValue(response.body)) { "object" }
            if (body["ok"] != true) {
                val message = (body["error"] as? String).orEmpty()
                // Only an error text containing "не найдено" (any case) counts as NOT_FOUND; any
                // other ok=false reply, including one with no error text, is UNSUPPORTED.
                val failure = if (message.contains("не найдено", ignoreCase = true)) {
                    LookupReadFailure.NOT_FOUND
                } else LookupReadFailure.UNSUPPORTED
                return LookupRead(
                    failure = if (failure == LookupReadFailure.NOT_FOUND && notFoundUnsupported) {
                        LookupReadFailure.UNSUPPORTED
                    } else failure,
                )
            }
            // Exceptions from the parser, such as a failed require or error call, land in the
            // catch below as UNSUPPORTED.
            LookupRead(parse(body))
        } catch (e: Exception) {
            LookupRead(failure = LookupReadFailure.UNSUPPORTED)
        }
    }

    /**
     * Only Int and Long are accepted; a Double such as 3.0 or a numeric string gives null.
     */
    private fun number(v: Any?): Long? = when (v) {
        is Int -> v.toLong()
        is Long -> v
        else -> null
    }

    // Identifiers must be positive and below 2^53.
    private fun id(v: Any?): Long =
        number(v)?.takeIf { it in 1L..9_007_199_254_740_991 }
            ?: error("identity")

    private fun Map<String, Any?>.text(key: String): String = this[key] as? String ?: error(key)

    private fun Map<String, Any?>.bool(key: String): Boolean = this[key] as? Boolean ?: error(key)

    /**
     * The key must be present, and a missing key fails require. It may hold null, meaning unknown,
     * but any other value must be a non-negative integer.
     */
    private fun Map<String, Any?>.optionalCount(key: String): Long? {
        require(containsKey(key))
        if (this[key] == null) return null
        return (number(this[key])?.takeIf { it >= 0 })
            ?: error(key)
    }

    /**
     * Fails on a non-list, more than max entries, a non-object entry or a non-string key; the
     * unchecked cast holds because all keys were checked to be strings.
     */
    private fun Map<String, Any?>.rows(key: String, max: Int): List<Map<String, Any?>> {
        val arr = this[key] as? List<*> ?: error(key)
        require(arr.size <= max)
        return arr.map {
            val row = it as? Map<*, *> ?: error(key)
            require(row.keys.all { k -> k is String })
            @Suppress("UNCHECKED_CAST")
            row as Map<String, Any?>
        }
    }

    /**
     * The tenant must be non-blank and at most 128 characters. The whole scope must equal expected
     * when given, and the actor must equal actorId when given, so a reply for another session is
     * rejected.
     */
    private fun Map<String, Any?>.scope(expected: LookupScope?, actorId: Long?): LookupScope {
        @Suppress("UNCHECKED_CAST")
        val scope = this["scope"] as? Map<String, Any?> ?: error("scope")
        val tenant = scope["tenant"] as? String ?: error("tenant")
        if (tenant.isBlank() || tenant.length > 128) error("tenant")
        return LookupScope(
            tenant,
            id(scope["actorId"]),
            scope["warehouseCode"] as? String ?: error("warehouse"),
        ).also {
            require(expected == null || it == expected)
            require(actorId == null || it.actorId == actorId)
        }
    }

    /**
     * When hasMore is set, nextAfterId must equal the last row's id and exceed after, so paging
     * always moves forward; otherwise it must be absent or null. Example: after 0 with rows 3, 7,
     * 9 and hasMore requires nextAfterId 9.
     */
    private fun Map<String, Any?>.next(hasMore: Boolean, after: Long, last: Long?): Long? {
        val next = this["nextAfterId"]?.let { id(it) }
        require(!hasMore || (next != null && next > after && next == last))
        require(hasMore || next == null)
        return next
    }

    fun clients(
        t: TenantAddress,
        token: String,
        after: Long = 0,
        expected: LookupScope? = null,
        actorId: Long? = null,
    ): LookupRead<LookupClients> {
        // A negative position is rejected locally without any request.
        if (after < 0) return LookupRead(failure = LookupReadFailure.INVALID_SELECTION)
        return get(
            "${url(t)}/clients?after_id=$after&limit=20",
            token,
        ) { body ->
            val scope = body.scope(expected, actorId)
            val rows = body.rows("clients", 20)
                .map { LookupClientRef(id(it["id"]), it.text("name")) }
            // Ids must be strictly ascending and all above after, which rules out duplicates and
            // rows repeated from earlier pages.
            require(rows.zipWithNext().all { (a, b) -> a.id < b.id })
            require(rows.all { it.id > after })
            val hasMore = body.bool("hasMore")
            LookupClients(scope, rows, hasMore, body.next(hasMore, after, rows.lastOrNull()?.id))
        }
    }

    fun products(
        t: TenantAddress,
        token: String,
        clientId: Long,
        barcode: String,
        expected: LookupScope,
        after: Long = 0,
    ): LookupRead<LookupProducts> {
        // A barcode is rejected locally if it is blank, longer than 160 characters or holds any
        // character below 0x20.
        val invalidBarcode = barcode.isBlank() || barcode.length > 160 ||
            barcode.any { it.code < 0x20 }
        if (clientId <= 0 || invalidBarcode || after < 0) {
            return LookupRead(failure = LookupReadFailure.INVALID_SELECTION)
        }
        return get(
            "${url(t)}?client_id=$clientId&barcode=${encode(barcode)}&after_id=$after" +
                "&limit=20",
            token,
        ) { body ->
            val scope = body.scope(expected, expected.actorId)
            // The echoed client id and barcode must equal the request, so a reply to a different
            // query is rejected.
            require(id(body["clientId"]) == clientId && body.text("barcode") == barcode)
            val rows = body.rows("candidates", 20).map {
                // Each candidate may carry at most 50 barcodes, all strings. Name, article and
                // imageUrl are required, while size, color and sellerArticle default to empty.
                val codes = it["barcodes"] as? List<*> ?: error("barcodes")
                require(codes.size <= 50)
                require(codes.all { value -> value is String })
                LookupProduct(
                    id(it["productId"]),
                    id(it["catalogClientId"]),
                    it.text("name"),
                    it.text("article"),
                    codes.filterIsInstance<String>(),
                    it.text("imageUrl"),
                    it["size"] as? String ?: "",
                    it["color"] as? String ?: "",
                    it["sellerArticle"] as? String ?: "",
                )
            }
            require(rows.zipWithNext().all { (a, b) -> a.productId < b.productId })
            require(rows.all { it.productId > after })
            val hasMore = body.bool("hasMore")
            val ambiguous = body.bool("ambiguous")
            // With ambiguous false, the reply must be exactly one product on the first page with
            // no more pages; for example, two rows with ambiguous false fail the read.
            require(ambiguous || (rows.size == 1 && !hasMore && after == 0L))
            LookupProducts(
                scope,
                rows,
                ambiguous,
                hasMore,
                body.next(hasMore, after, rows.lastOrNull()?.productId),
            )
        }
    }

    fun places(
        t: TenantAddress,
        token: String,
        clientId: Long,
        product: LookupProduct,
        barcode: String,
        expected: LookupScope,
        cursor: String? = null,
    ): LookupRead<LookupPlaces> {
        val invalidBarcode = barcode.isBlank() || barcode.length > 160 ||
            barcode.any { it.code < 0x20 }
        // Besides the barcode rules, all ids must be positive and a cursor may be at most 256
        // characters; the first page sends no cursor parameter.
        if (
            clientId <= 0 || product.productId <= 0 || product.catalogClientId <= 0 ||
            invalidBarcode || (cursor?.length ?: 0) > 256
        ) return LookupRead(failure = LookupReadFailure.INVALID_SELECTION)
        val suffix = if (cursor == null) "" else "&cursor=${encode(cursor)}"
        val path = "${url(t)}/places?client_id=$clientId&catalog_client_id=${product.catalogClientId}" +
            "&product_id=${product.productId}&barcode=${encode(barcode)}$suffix"
        return get(path, token) { body ->
            val scope = body.scope(expected, expected.actorId)
            require(id(body["clientId"]) == clientId)
            require(id(body["catalogClientId"]) == product.catalogClientId)
            require(id(body["productId"]) == product.productId)
            // Only replies whose quantities are in the fbs scope are accepted.
            require(body.text("quantityScope") == "fbs")
            val rows = body.rows("rows", 100).map {
                val known = it.bool("availabilityKnown")
                val quantity = it.optionalCount("quantity")
                val reserved = it.optionalCount("reserved")
                val held = it.optionalCount("heldQuantity")
                val available = it.optionalCount("availableQuantity")
                val frozen = it.bool("isFrozen")
                // Known availability requires all four counts to be present. A frozen place may
                // report no available count or zero, so frozen with availableQuantity 2 fails the
                // whole read.
                if (known) require(listOf(quantity, reserved, held, available).all { n -> n != null })
                require(!frozen || available == null || available == 0L)
                LookupPlace(
                    id(it["stockId"]),
                    it.text("boxBarcode"),
                    it.text("cellAddress").also { address -> require(address.isNotBlank()) },
                    it.optionalCount("warehouseQuantity"),
                    it.optionalCount("warehouseReserved"),
                    quantity,
                    reserved,
                    held,
                    available,
                    known,
                    frozen,
                    it.text("reason"),
                )
            }
            // Duplicate stockIds within one page are rejected.
            require(rows.map { it.stockId }.distinct().size == rows.size)
            val hasMore = body.bool("hasMore")
            val nextCursor = body["nextCursor"]?.let { it as? String ?: error("cursor") }
            // A continuing page needs a non-blank cursor of at most 256 characters that differs
            // from the one just sent, so the same page cannot be requested again in a loop; a last
            // page must carry no cursor.
            require(
                !hasMore || (!nextCursor.isNullOrBlank() &&
                    nextCursor.length <= 256 && nextCursor != cursor),
            )
            require(hasMore || nextCursor == null)
            LookupPlaces(scope, rows, hasMore, nextCursor, body.bool("truncated"))
        }
    }

    /**
     * Used by the box parsers: missing, non-integer and negative values all become null rather
     * than failing.
     */
    private fun Map<String, Any?>.optionalNumber(key: String): Long? = number(this[key])?.takeIf { it >= 0 }

    /**
     * The cell and box parsers are tolerant. Non-object rows and clients with blank names are
     * dropped, missing text becomes empty, missing counts become 0, and a missing or non-list
     * array yields an empty list.
     */
    private fun cellClients(body: Map<String, Any?>): List<LookupCellClient> =
        (body["clients"] as? List<*>)?.mapNotNull { item ->
            @Suppress("UNCHECKED_CAST")
            val row = item as? Map<String, Any?> ?: return@mapNotNull null
            val name = (row["name"] as? String)?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            LookupCellClient(name, number(row["count"]) ?: 0)
        }.orEmpty()

    private fun cellProducts(body: Map<String, Any?>): List<LookupCellProduct> =
        (body["products"] as? List<*>)?.mapNotNull { item ->
            @Suppress("UNCHECKED_CAST")
            val row = item as? Map<String, Any?> ?: return@mapNotNull null
            LookupCellProduct(
                row["productName"] as? String ?: "",
                row["article"] as? String ?: "",
                row["barcode"] as? String ?: "",
                number(row["quantity"]) ?: 0,
            )
        }.orEmpty()

    private fun boxRows(body: Map<String, Any?>): List<LookupBoxRow> =
        (body["stockContents"] as? List<*>)?.mapNotNull { item ->
            @Suppress("UNCHECKED_CAST")
            val row = item as? Map<String, Any?> ?: return@mapNotNull null
            // The last field is true only when blockedReasons is a non-empty list.
            LookupBoxRow(
                row["productName"] as? String ?: "",
                row["article"] as? String ?: "",
                row["barcode"] as? String ?: "",
                row.optionalNumber("quantity"),
                row.optionalNumber("fbsQuantity"),
                row.optionalNumber("physicalQuantity"),
                row["clientName"] as? String ?: "",
                !(row["blockedReasons"] as? List<*>).isNullOrEmpty(),
            )
        }.orEmpty()

    /**
     * Codes follow the same input rules as barcodes. Only a non-blank cell address is mandatory in
     * the reply.
     */
    fun cell(t: TenantAddress, token: String, code: String): LookupRead<LookupCell> {
        if (code.isBlank() || code.length > 160 ||
            code.any { it.code < 0x20 }
        ) return LookupRead(failure = LookupReadFailure.INVALID_SELECTION)
        return get("${t.baseUrl}/api/v1/receiving-v2/cell/${encode(code)}/summary", token, false) { body ->
            @Suppress("UNCHECKED_CAST")
            val cell = body["cell"] as? Map<String, Any?> ?: error("cell")
            LookupCell(
                (cell["address"] as? String)?.takeIf { it.isNotBlank() } ?: error("address"),
                cell["barcode"] as? String ?: "",
                number(body["count"]) ?: 0,
                cellClients(body),
                cellProducts(body),
                body["lastPlacedAt"] as? String ?: "",
            )
        }
    }

    /**
     * Falls back to the scanned code when the place has no non-blank barcode, and to locationName
     * when location is absent. The product count falls back to the number of parsed rows when
     * productCount is missing.
     */
    fun box(t: TenantAddress, token: String, code: String): LookupRead<LookupBox> {
        if (code.isBlank() || code.length > 160 ||
            code.any { it.code < 0x20 }
        ) return LookupRead(failure = LookupReadFailure.INVALID_SELECTION)
        return get("${t.baseUrl}/api/v1/storage/scan/${encode(code)}", token, false) { body ->
            @Suppress("UNCHECKED_CAST")
            val place = body["place"] as? Map<String, Any?> ?: error("place")
            @Suppress("UNCHECKED_CAST")
            val summary = body["contentSummary"] as? Map<String, Any?> ?: emptyMap()
            LookupBox(
                (place["barcode"] as? String)?.takeIf { it.isNotBlank() } ?: code,
                place["clientName"] as? String ?: "",
                place["location"] as? String ?: (place["locationName"] as? String ?: ""),
                boxRows(body),
                number(summary["productCount"]) ?: boxRows(body).size.toLong(),
                summary.optionalNumber("physicalQuantity"),
                number(summary["blockedRows"]) ?: 0,
            )
        }
    }
}
