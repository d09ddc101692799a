package ru.elmelix.tds.core

/**
 * Решения по очереди op'ов после flush-волны: что из очереди убрать, что оставить на повтор.
 * [ScanOutcome.Unknown] решённым не считается и остаётся в очереди.
 */
object DealLayoutQueueRules {

    /** Id op'ов с любым исходом, кроме [ScanOutcome.Unknown]. */
    fun decidedIds(results: List<DealLayoutClient.FlushOutcome>): Set<String> = results
        .filter { it.outcome !is ScanOutcome.Unknown }
        .map { it.op.id }
        .toSet()

    /** Очередь без op'ов, решённых в [results]. */
    fun remaining(currentQueue: List<ScanOp>, results: List<DealLayoutClient.FlushOutcome>): List<ScanOp> {
        val decided = decidedIds(results)
        return currentQueue.filterNot { it.id in decided }
    }

    /** True, если хотя бы один op получил [ScanOutcome.Applied]. */
    fun hasProgress(results: List<DealLayoutClient.FlushOutcome>): Boolean =
        results.any { it.outcome is ScanOutcome.Applied }

    /** Следующая порция — то, что осталось в очереди после [results]. */
    fun nextBatch(currentQueue: List<ScanOp>, results: List<DealLayoutClient.FlushOutcome>): List<ScanOp> =
        remaining(currentQueue, results)
}
