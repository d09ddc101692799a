/*
 * Runs quantity-picking reads on daemon threads under a shared deadline. withDeadline runs one
 * action on a single worker and passes it a Budget, so the action can check for cancellation and
 * size its own waits. readAll spreads keys over up to four threads and collects results as they
 * finish. Both cancel outstanding work and shut their executor down on return or throw, and report
 * an expired deadline as TimeoutException.
 */
package ru.elmelix.tds.core

import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** Чтения для количественного сбора с общим дедлайном и отменой. */
object PickQuantityReads {
    /**
     * The Budget throws rather than returning a flag, so one check anywhere inside the action
     * aborts the whole action.
     */
    class Budget(
        private val deadline: Long,
        private val stillWanted: () -> Boolean,
    ) {
        fun checkActive() {
            if (Thread.currentThread().isInterrupted || !stillWanted()) {
                throw CancellationException("Quantity READ context changed")
            }
            if (deadline - System.nanoTime() <= 0) throw TimeoutException("Quantity READ deadline")
        }

        fun remainingMillis(): Long {
            checkActive()
            // The result is clamped to at least 1 ms, so a deadline less than a millisecond away
            // still gives a positive wait instead of 0.
            return maxOf(1L, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()))
        }
    }

    fun <T> withDeadline(
        timeoutMillis: Long = 20_000,
        stillWanted: () -> Boolean = { true },
        action: (Budget) -> T,
    ): T {
        require(timeoutMillis > 0)
        val budget = Budget(System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis), stillWanted)
        val worker = Executors.newSingleThreadExecutor { task ->
            Thread(task, "pick-quantity-preflight").apply { isDaemon = true }
        }
        val future = worker.submit<T> {
            budget.checkActive()
            action(budget)
        }
        try {
            // This wait is measured from here, while the Budget deadline was fixed before submit.
            // The action's own checks therefore expire slightly earlier.
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (error: ExecutionException) {
            // The exception is unwrapped so callers see the action's own CancellationException,
            // TimeoutException or other error.
            throw error.cause ?: error
        } finally {
            future.cancel(true)
            worker.shutdownNow()
        }
    }

    /** Возвращает результаты в порядке запроса; при дедлайне отменяет ещё не завершившиеся вызовы. */
    fun <K, V> readAll(keys: List<K>, timeoutMillis: Long = 20_000, read: (K) -> V): List<V> {
        require(timeoutMillis > 0)
        if (keys.isEmpty()) return emptyList()
        val pool = Executors.newFixedThreadPool(minOf(4, keys.size)) { task ->
            Thread(task, "pick-quantity-read").apply { isDaemon = true }
        }
        val completion = ExecutorCompletionService<Pair<Int, V>>(pool)
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        val futures = ArrayList<Future<Pair<Int, V>>>()
        return try {
            // Each task carries its index, so results arriving in completion order can be put back
            // in request order for the final map.
            keys.forEachIndexed { index, key -> futures += completion.submit(Callable { index to read(key) }) }
            val values = HashMap<Int, V>()
            repeat(keys.size) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) throw TimeoutException("Quantity READ deadline")
                // On a failed read, get throws ExecutionException, which is not unwrapped here; a
                // null poll means the deadline passed.
                val value = completion.poll(remaining, TimeUnit.NANOSECONDS)?.get()
                    ?: throw TimeoutException("Quantity READ deadline")
                values[value.first] = value.second
            }
            keys.indices.map { values.getValue(it) }
        } finally {
            futures.forEach { it.cancel(true) }
            pool.shutdownNow()
        }
    }
}
