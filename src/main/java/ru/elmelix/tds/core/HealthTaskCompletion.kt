package ru.elmelix.tds.core

import kotlin.text.Regex

import org.json.JSONException

/** Prepare-or-resume the single durable intent for a scanned task. */
class HealthTaskCompletion(private val store: HealthIntentStore) {

    /** Create or recover the one intent for [progress]. */
    @Throws(JSONException::class)
    fun prepare(progress: HealthTaskProgress, operationId: String): HealthPending {
        require(progress.ready && progress.task.canComplete)
        require(progress.task.id > 0 && progress.task.clientId > 0)
        // matches needs the whole string to be a hyphenated UUID, so braces or spaces fail.
        require(operationId.matches(UUID_RE))
        // A stored intent is returned as is, keeping its original operationId and scans; a
        // different owner, task or client throws rather than being replaced.
        store.load()?.let {
            require(it.owner == progress.owner && it.taskId == progress.task.id &&
                it.clientId == progress.task.clientId)
            return it // resume the single pending intent for this task
        }
        val intent = HealthPending(
            progress.owner,
            progress.task.clientId,
            progress.task.problemId,
            progress.task.id,
            operationId,
            progress.scannedSource,
            progress.scannedProduct,
            progress.scannedTarget,
            progress.task.foundQuantity,
        )
        check(store.save(intent)) // fail if the intent could not be persisted
        return intent
    }

    /**
     * Another owner's intent is hidden, not cleared.
     */
    fun pending(owner: String): HealthPending? =
        store.load()?.takeIf { it.owner == owner }

    /**
     * Only a "done" snapshot for the exact pending identity may clear it;
     * otherwise it is kept. Returns true when cleared.
     */
    fun readback(p: HealthPending, task: HealthTask): Boolean {
        // A done task finished under another operationId leaves the intent stored.
        if (task.id == p.taskId && task.clientId == p.clientId &&
            task.problemId == p.problemId &&
            task.state == "done" && task.operationId == p.operationId
        ) return store.clear(p)
        return false
    }

    private companion object {
        val UUID_RE = Regex(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-" +
                "[0-9a-fA-F]{12}"
        )
    }
}
