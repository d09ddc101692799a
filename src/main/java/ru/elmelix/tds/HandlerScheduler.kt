/*
 * Serves the burst detector as both clock and delayed-action scheduler, posting actions to the
 * main looper.
 */
package ru.elmelix.tds

import android.os.Handler
import android.os.Looper

import ru.elmelix.tds.core.Cancelable
import ru.elmelix.tds.core.ScanClock
import ru.elmelix.tds.core.ScanScheduler

/**
 * Runs the burst detector's delayed actions on the main looper.
 */
class HandlerScheduler : ScanScheduler, ScanClock {
    private val handler = Handler(Looper.getMainLooper())

    override fun nowMs(): Long = System.currentTimeMillis()

    override fun schedule(delayMs: Long, action: () -> Unit): Cancelable {
        // Each call wraps its own Runnable, so cancelling removes only that post.
        val runnable = Runnable { action() }
        handler.postDelayed(runnable, delayMs)
        return Cancelable { handler.removeCallbacks(runnable) }
    }
}
