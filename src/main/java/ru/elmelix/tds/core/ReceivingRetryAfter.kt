/*
 * Converts a Retry-After style value into a delay in milliseconds after nowMs. A value made only
 * of digits is read as seconds. Anything else is tried against three HTTP date patterns in GMT.
 * The result is null for blank, overlong or unmatched input.
 */
package ru.elmelix.tds.core

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object ReceivingRetryAfter {
    private val formats = listOf(
        "EEE, dd MMM yyyy HH:mm:ss 'GMT'",
        "EEEE, dd-MMM-yy HH:mm:ss 'GMT'",
        "EEE MMM d HH:mm:ss yyyy",
    )

    fun parse(raw: String?, nowMs: Long): Long? {
        val value = raw?.trim()?.takeIf(String::isNotEmpty) ?: return null
        // Только ASCII-цифры — задержка в секундах, иначе HTTP-дата.
        if (value.all { it in '0'..'9' }) {
            // A digit string too long for Long still means a huge wait, so it saturates instead of
            // failing.
            val seconds = value.toLongOrNull() ?: return Long.MAX_VALUE
            // Checks the bound before multiplying so the result cannot overflow; for example, 120
            // gives 120000.
            return if (seconds > Long.MAX_VALUE / 1_000L) Long.MAX_VALUE else seconds * 1_000L
        }
        if (value.length > 128) return null
        for (pattern in formats) {
            // A new formatter is built for each attempt because SimpleDateFormat holds mutable
            // parse state.
            val format = SimpleDateFormat(pattern, Locale.US).apply {
                isLenient = false
                timeZone = TimeZone.getTimeZone("GMT")
            }
            val position = ParsePosition(0)
            val parsed = format.parse(value, position)
            // The whole string must be consumed, so trailing text makes that pattern fail.
            if (parsed != null && position.index == value.length) {
                return when {
                    // A past date means no wait; with a negative nowMs the difference could
                    // overflow, so it saturates.
                    parsed.time <= nowMs -> 0L
                    nowMs < 0L && parsed.time > nowMs + Long.MAX_VALUE -> Long.MAX_VALUE
                    else -> parsed.time - nowMs
                }
            }
        }
        return null
    }
}
