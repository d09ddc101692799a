package ru.elmelix.tds.core

import java.util.Calendar
import java.util.TimeZone

/**
 * Ежедневная автоматическая проверка обновлений в фиксированное время [HOUR_OF_DAY]:[MINUTE]
 * по локальному времени телефона. Пропуск окна определяется по его границам: «последняя проверка
 * раньше начала текущего окна», а не по разнице в часах.
 */
object UpdateSchedule {
    /**
     * Changing HOUR_OF_DAY or MINUTE does not update NOT_ARMED_LABEL, because its text spells out
     * 05:00 by hand.
     */
    const val HOUR_OF_DAY: Int = 5
    const val MINUTE: Int = 0

    /** Локальная дата в формате yyyy-MM-dd. */
    fun localDay(nowMillis: Long, zone: TimeZone = TimeZone.getDefault()): String {
        val calendar = Calendar.getInstance(zone); calendar.timeInMillis = nowMillis
        // Calendar.MONTH counts from zero, so January reads as 0 and prints as 01.
        return "%04d-%02d-%02d".format(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
        )
    }

    /** Момент (epoch-millis) ближайшего [HOUR_OF_DAY]:[MINUTE] строго после [nowMillis]. */
    fun nextRunAt(nowMillis: Long, zone: TimeZone = TimeZone.getDefault()): Long {
        val slot = Calendar.getInstance(zone).apply {
            timeInMillis = nowMillis
            set(Calendar.HOUR_OF_DAY, HOUR_OF_DAY)
            set(Calendar.MINUTE, MINUTE)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // The comparison is <= so a call at exactly 05:00:00.000 schedules tomorrow, and the
        // result is always strictly later than nowMillis. Calendar.add rolls over month and year
        // ends.
        if (slot.timeInMillis <= nowMillis) slot.add(Calendar.DAY_OF_YEAR, 1) // сегодняшнее время уже прошло — завтра
        return slot.timeInMillis
    }

    /**
     * Начало текущего окна проверок — последнее [HOUR_OF_DAY]:[MINUTE] не позже [nowMillis].
     * Используется для определения пропущенного окна.
     */
    fun currentWindowStart(nowMillis: Long, zone: TimeZone = TimeZone.getDefault()): Long {
        val slot = Calendar.getInstance(zone).apply {
            timeInMillis = nowMillis
            set(Calendar.HOUR_OF_DAY, HOUR_OF_DAY)
            set(Calendar.MINUTE, MINUTE)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // The comparison is > so at exactly 05:00 the window starts now, while at 04:30 it starts
        // at 05:00 the previous day.
        if (slot.timeInMillis > nowMillis) slot.add(Calendar.DAY_OF_YEAR, -1)
        return slot.timeInMillis
    }

    /** Проверка уже была внутри текущего окна → «пропущенного окна» нет. */
    fun checkedInWindow(lastCheckAt: Long, nowMillis: Long, zone: TimeZone = TimeZone.getDefault()): Boolean =
        lastCheckAt > 0 && lastCheckAt >= currentWindowStart(nowMillis, zone)

    val atText: String get() = "%02d:%02d".format(HOUR_OF_DAY, MINUTE)

    /** Статус-подпись на экране: явное «сегодня/завтра в HH:MM». */
    fun nextRunLabel(armed: Boolean, nowMillis: Long, zone: TimeZone = TimeZone.getDefault()): String {
        if (!armed) return NOT_ARMED_LABEL
        val today = localDay(nowMillis, zone)
        val next = nextRunAt(nowMillis, zone)
        // nextRunAt lands on today's local date or the next one, so these two words cover every
        // case.
        val whenStr = if (localDay(next, zone) == today) "сегодня в $atText" else "завтра в $atText"
        return "Автоматическая проверка: каждый день в $atText. Следующая — $whenStr."
    }

    const val NOT_ARMED_LABEL: String =
        "Автоматическая проверка выключена: приложение не смогло поставить проверку на 05:00. " +
            "Нажмите «Проверить обновление» вручную или перезапустите приложение."
}
