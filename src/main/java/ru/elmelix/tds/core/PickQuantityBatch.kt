/*
 * Batches queued manual-quantity pick scans into groups of at most 32 and reads back the server's
 * per-item results. optIn stamps a shared quantityBatchId only when every stamped scan shares one
 * scope and each 32-scan chunk passes valid. queueHeads keeps every unbatched scan and the first
 * scan of each batch. chunk rebuilds a batch from that head scan, and command turns each scan into
 * a request map. parse walks the response in order, confirming a prefix of scans and reporting at
 * most one scan as unconfirmed.
 */
package ru.elmelix.tds.core

import com.google.gson.JsonParser
import java.util.UUID

object PickQuantityBatch {
    const val MAX_COMMANDS = 32

    /**
     * True only when every scope field matches, including quantityBatchId, so stamped scans must
     * still share owner, actor, expected ids, card and session.
     */
    fun sameScope(first: QueuedPickScan, next: QueuedPickScan): Boolean =
        next.ownerKey == first.ownerKey &&
            next.receiptActorId == first.receiptActorId &&
            next.expectedClientId == first.expectedClientId &&
            next.expectedProductId == first.expectedProductId &&
            next.expectedStockId == first.expectedStockId &&
            next.summaryCardKey == first.summaryCardKey &&
            next.sessionInstanceId == first.sessionInstanceId &&
            next.quantityBatchId == first.quantityBatchId

    fun valid(scans: List<QueuedPickScan>): Boolean {
        if (scans.size !in 1..MAX_COMMANDS) return false
        val first = scans.first()
        if (scans.map { it.operationId }.distinct().size != scans.size) return false
        if (scans.map { it.orderId to it.lineId }.distinct().size != scans.size) return false
        return scans.all {
            // The UUID check needs the text to round-trip exactly, so an uppercase or otherwise
            // non-canonical id fails.
            it.receiptVersion == 1 && PickReceiptProtocol.identityReady(it) &&
                it.method == "manual_qty" && !it.confirmRepeat && it.orderId > 0 &&
                it.qty > 0 && it.barcode.isNotBlank() &&
                runCatching { UUID.fromString(it.operationId).toString() == it.operationId }
                    .getOrDefault(false) &&
                sameScope(first, it)
        }
    }

    /**
     * Returns the input unchanged unless batching is supported, the group id is not blank, there
     * are at least two scans and none is already batched; a failed check on the stamped copies
     * also falls back to the input.
     */
    fun optIn(
        scans: List<QueuedPickScan>,
        groupId: String,
        supported: Boolean,
    ): List<QueuedPickScan> = if (
        !supported || groupId.isBlank() || scans.size < 2 ||
        scans.any { it.quantityBatchId.isNotBlank() }
    ) {
        scans
    } else {
        val grouped = scans.map { it.copy(quantityBatchId = groupId) }
        // Checks the stamped scans in chunks of MAX_COMMANDS, so 40 scans are checked as 32 plus
        // 8, and both chunks must pass valid.
        if (grouped.all { sameScope(grouped.first(), it) } &&
            grouped.chunked(MAX_COMMANDS).all(::valid)
        ) {
            grouped
        } else {
            scans
        }
    }

    fun queueHeads(pending: List<QueuedPickScan>): List<QueuedPickScan> {
        val started = HashSet<String>()
        // Set.add returns false for an id already seen, so ids A, A, blank, A keep the first A and
        // the blank scan.
        return pending.filter { it.quantityBatchId.isBlank() || started.add(it.quantityBatchId) }
    }

    fun chunk(
        head: QueuedPickScan,
        pending: List<QueuedPickScan>,
        permitted: (QueuedPickScan) -> Boolean,
    ): List<QueuedPickScan> {
        if (head.quantityBatchId.isBlank()) return emptyList()
        val grouped = pending.filter { it.quantityBatchId == head.quantityBatchId }
        // The head must be the first pending scan with its batch id; otherwise no batch is formed.
        if (grouped.firstOrNull() != head) return emptyList()
        // takeWhile stops at the first scan that is not permitted, and a result that fails valid
        // yields an empty list rather than a partial batch.
        val batch = grouped.take(MAX_COMMANDS).takeWhile(permitted)
        return batch.takeIf(::valid).orEmpty()
    }

    internal fun command(scan: QueuedPickScan): Map<String, Any?> = linkedMapOf(
        "orderId" to scan.orderId,
        "barcode" to scan.barcode,
        "qty" to scan.qty,
        "method" to scan.method,
        "operationId" to scan.operationId,
        "confirmRepeat" to scan.confirmRepeat,
        "receiptVersion" to scan.receiptVersion,
        "summaryCardKey" to scan.summaryCardKey,
        "lineId" to scan.lineId,
        "expectedStockId" to scan.expectedStockId,
        "sessionInstanceId" to scan.sessionInstanceId,
    )

    internal fun unknown(scan: QueuedPickScan, code: String = "quantity_batch_unconfirmed") =
        PickQuantityBatchResult(
            emptyList(),
            scan to PickScanOutcome(false, code, networkError = true),
        )

    internal fun parse(
        scans: List<QueuedPickScan>,
        response: HttpResult,
        parseScan: (HttpResult) -> PickScanOutcome,
        matches: (QueuedPickScan, PickScanOutcome) -> Boolean,
    ): PickQuantityBatchResult {
        val expected = scans.first()
        // For a non-2xx status, 401 and 403 hold the first scan for review, 429 is neither held
        // nor a network error, and any other status counts as a network error.
        if (response.status !in 200..299) {
            return PickQuantityBatchResult(
                emptyList(),
                expected to PickScanOutcome(
                    false,
                    "quantity_batch_unconfirmed",
                    networkError = response.status != 401 && response.status != 403 &&
                        response.status != 429,
                    httpStatus = response.status,
                    holdForReview = response.status == 401 || response.status == 403,
                ),
            )
        }
        val body = StrictJsonFields.parse(response.body)
        val results = body?.exactArray("results") ?: return unknown(expected)
        // Fewer results than scans are allowed; the first scan without a result is reported after
        // the loop.
        if (results.size > scans.size) return unknown(expected)
        // Parses the body again with Gson so each item's body JSON can be passed to parseScan.
        val raw = JsonParser.parseString(response.body).asJsonObject.getAsJsonArray("results")
        // Each result must echo its command's operation and order, in the same order as sent.
        val status = results.mapIndexed { index, field ->
            val item = (field as? ExactJsonField.ObjectValue)?.fields
                ?: return unknown(expected)
            val scan = scans[index]
            if (item.exactText("operationId") != scan.operationId ||
                item.exactInt("orderId") != scan.orderId ||
                item.exactObject("body") == null
            ) {
                return unknown(expected)
            }
            (item.exactInt("status")?.takeIf { it in 200..599 }
                ?: return unknown(expected)) to
                (item.exactObject("body")?.exactFlag("ok") == true)
        }
        val confirmed = ArrayList<Pair<QueuedPickScan, PickScanOutcome>>()
        // The first item that is not confirmed stops the batch; the items before it stay confirmed.
        status.forEachIndexed { index, (itemStatus, ok) ->
            val scan = scans[index]
            val outcome = parseScan(
                HttpResult(itemStatus, raw[index].asJsonObject.getAsJsonObject("body").toString()),
            )
            if (!ok || !outcome.ok || !matches(scan, outcome)) return PickQuantityBatchResult(
                confirmed,
                scan to when {
                    // An item rejected with a 4xx keeps its own code. holdForReview is set for every
                    // such status except 429.
                    !outcome.ok && outcome.httpStatus in 400..499 ->
                        outcome.copy(holdForReview = outcome.httpStatus != 429)
                    else -> outcome.copy(
                        ok = false,
                        code = "quantity_batch_unconfirmed",
                        networkError = true,
                    )
                },
            )
            confirmed += scan to outcome
        }
        // If the server returned fewer results than scans, only the first scan without a result is
        // reported unconfirmed; later scans appear in neither list.
        val remaining = scans.getOrNull(confirmed.size)
        return PickQuantityBatchResult(
            confirmed,
            remaining?.let {
                it to PickScanOutcome(false, "quantity_batch_unconfirmed", networkError = true)
            },
        )
    }
}
