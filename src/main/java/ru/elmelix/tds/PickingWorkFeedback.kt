/*
 * Keeps a bounded, in-memory record of accepted picking confirmations. accept validates each
 * confirmation, drops repeated operation ids, updates the last status message and stores fully
 * completed keys as Completed rows. completed reads those rows, while restore rebuilds everything
 * by replaying saved rows through accept.
 */
package ru.elmelix.tds

class PickingWorkFeedback {
    data class Completed(
        val operationId: String,
        val key: String,
        val name: String,
        val barcode: String,
        val clientId: Int,
        val source: String,
        val picked: Int,
        val required: Int,
        val confirmedAt: Long,
    )

    /**
     * Set when a completed row is evicted over LIMIT, or by restore; only clear resets it.
     */
    var truncated = false
        private set
    private var last: String? = null
    private var lastKey: String? = null
    /**
     * Accepted operation ids in insertion order, capped at 512 by evicting the oldest.
     */
    private val seen = linkedSetOf<String>()
    private val rows = linkedMapOf<String, Completed>()

    /**
     * Returns the last status message, or null when a key is given that differs from the last
     * accepted key.
     */
    fun lastAccepted(key: String? = null) = if (key == null || key == lastKey) last else null

    fun clear() {
        seen.clear()
        rows.clear()
        truncated = false
        last = null
        lastKey = null
    }

    fun accept(
        operationId: String,
        key: String,
        name: String,
        barcode: String,
        clientId: Int,
        source: String,
        picked: Int,
        required: Int,
        done: Boolean,
        confirmedAt: Long,
    ): Boolean {
        // seen.add is evaluated last, so an id is recorded only when every other check passed; a
        // repeated id returns false.
        if (operationId.isBlank() || key.isBlank() || required <= 0 || picked < 0 ||
            picked > required || confirmedAt <= 0 || !seen.add(operationId)
        ) return false
        while (seen.size > 512) seen.remove(seen.first())
        last = "Принято $picked из $required"
        lastKey = key
        // Only the first full completion per key is stored; later ones still update last but keep
        // the original row.
        if (done && picked == required && !rows.containsKey(key)) {
            rows[key] = Completed(
                operationId.take(64),
                key.take(256),
                name.take(96),
                barcode.take(64),
                clientId,
                source.take(128),
                picked,
                required,
                confirmedAt,
            )
            // Drops the earliest inserted row, e.g. the 101st stored completion evicts the first.
            if (rows.size > LIMIT) {
                rows.remove(rows.keys.first())
                truncated = true
            }
        }
        return true
    }

    fun completed(clientId: Int? = null, query: String = "") = rows.values
        .filter {
            (clientId == null || it.clientId == clientId) && (
                query.isBlank() ||
                    "${it.name} ${it.barcode} ${it.source}".contains(query, true)
                )
        }
        .sortedByDescending { it.confirmedAt }

    fun restore(completed: List<Completed>, wasTruncated: Boolean) {
        clear()
        // Ascending confirmedAt replay keeps the newest 100 rows; accept re-validates and
        // deduplicates each, and the final one sets last and lastKey.
        completed.sortedBy { it.confirmedAt }.takeLast(LIMIT).forEach {
            accept(
                it.operationId,
                it.key,
                it.name,
                it.barcode,
                it.clientId,
                it.source,
                it.picked,
                it.required,
                true,
                it.confirmedAt,
            )
        }
        // Overrides whatever accept set during the replay.
        truncated = wasTruncated || completed.size > LIMIT
    }

    companion object {
        const val LIMIT = 100
        fun confirmedNew(
            ok: Boolean,
            networkError: Boolean,
            idempotent: Boolean,
            stale: Boolean,
            needsRepeatConfirmation: Boolean,
        ) = ok && !networkError && !idempotent && !stale && !needsRepeatConfirmation
    }
}
