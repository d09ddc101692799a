package ru.elmelix.tds

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import ru.elmelix.tds.core.UpdateSchedule

/**
 * Ежедневная проверка обновлений: будильник на [UpdateSchedule.nextRunAt] шлёт
 * [ACTION_CHECK_UPDATE] в [UpdateCheckReceiver], а сама проверка идёт вне UI-потока.
 */
object UpdateScheduler {
    const val ACTION_CHECK_UPDATE = "ru.elmelix.tds.action.CHECK_UPDATE"

    /** Не больше стольких фоновых проверок за сутки: перезагрузки не должны долбить кабинет. */
    private const val MAX_ATTEMPTS_PER_DAY = 3

    /** Одна фоновая проверка за раз. */
    private val running = AtomicBoolean()

    /**
     * Ставит (или переставляет) будильник на ближайшее окно. Если система отказала, намерение
     * снимается, и [isArmed] честно говорит «выключено».
     */
    fun armNext(context: Context) {
        val app = context.applicationContext
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val operation = pending(app, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        try {
            // Inexact but allowed while idle: no exact-alarm permission is needed, and the check
            // still runs near 05:00 on a sleeping terminal.
            alarms.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                UpdateSchedule.nextRunAt(System.currentTimeMillis()),
                operation,
            )
        } catch (_: Exception) {
            operation.cancel()
        }
    }

    /** Будильник стоит, если его намерение ещё существует. */
    fun isArmed(context: Context): Boolean =
        pending(context.applicationContext, PendingIntent.FLAG_NO_CREATE) != null

    /**
     * Проверяет и скачивает обновление в фоне; готовое к установке показывается уведомлением.
     * Попытки считаются по локальному дню.
     */
    fun enqueueNow(context: Context) {
        val app = context.applicationContext
        val store = UpdateStore(app)
        val day = UpdateSchedule.localDay(System.currentTimeMillis())
        if (store.attemptsToday(day) >= MAX_ATTEMPTS_PER_DAY) return
        if (!running.compareAndSet(false, true)) return
        store.countAttempt(day)
        thread(name = "tds-update-check") {
            try {
                val state = UpdateEngine(app).run(true)
                if (state.readyToInstall) UpdateNotifier.notifyReady(app, state)
            } catch (_: Exception) {
                // A failed background check waits for the next window or a manual check.
            } finally {
                running.set(false)
            }
        }
    }

    private fun pending(context: Context, flag: Int): PendingIntent? {
        val intent = Intent(context, UpdateCheckReceiver::class.java).setAction(ACTION_CHECK_UPDATE)
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flag or PendingIntent.FLAG_IMMUTABLE)
    }

    private const val REQUEST_CODE = 5001
}
