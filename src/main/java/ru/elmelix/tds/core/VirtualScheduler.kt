/*
 * Holds virtual time and a list of pending jobs. Each run method repeatedly removes the earliest
 * uncanceled job, moves now to that job's due time and runs it, so an action can schedule further
 * jobs that run in the same pass.
 */
package ru.elmelix.tds.core

/**
 * Детерминированные часы: [advanceBy] выполняет задачи по возрастанию (at, seq),
 * при равном [Job.at] раньше обрабатывается задание с меньшим seq.
 */
class VirtualScheduler(private var now: Long = 0L) : ScanScheduler, ScanClock {
    override fun nowMs(): Long = now

    private var seq = 0L
    private val jobs = mutableListOf<Job>()

    override fun schedule(delayMs: Long, action: () -> Unit): Cancelable {
        val job = Job(now + delayMs, seq++, action)
        jobs += job
        // Cancel only sets a flag; the job stays in the list but is never picked again.
        return Cancelable { job.canceled = true }
    }

    fun advanceBy(ms: Long) {
        val target = now + ms
        while (true) {
            val next = jobs.filter { !it.canceled && it.at <= target }
                .minWithOrNull(compareBy({ it.at }, { it.seq }))
                ?: break
            jobs.remove(next)
            now = next.at
            next.action()
        }
        // Time ends at target even when nothing was due: at now 100, advanceBy(50) with no jobs
        // leaves now at 150.
        now = target
    }

    fun runPending() {
        while (true) {
            val next = jobs.filter { !it.canceled }.minWithOrNull(compareBy({ it.at }, { it.seq })) ?: break
            jobs.remove(next)
            now = next.at
            next.action()
        }
    }

    private data class Job(val at: Long, val seq: Long, val action: () -> Unit, var canceled: Boolean = false)
}
