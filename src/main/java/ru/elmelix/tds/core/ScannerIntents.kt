package ru.elmelix.tds.core

/** Intent-экшены приёмников сканера. */
object ScannerIntents {
    /** Возможные action результата сканирования разных производителей. */
    val ACTIONS = listOf(
        "android.intent.ACTION_DECODE_DATA",
        "com.urovo.rcv.message",
        "com.motorolasolutions.emdk.datawedge.api.ACTION_RESULT",
        "com.motorolasolutions.emdk.datawedge.data_string",
        "com.honeywell.decode.intent.action.ACTION_SEND_RESULT",
        "com.chainway.scanner.ACTION_SCAN_RESULT",
        "android.intent.action.SCAN_RESULT",
    )

    /**
     * Order is priority: the first key with a non-blank value wins, so "barcode_string" beats
     * "data".
     */
    val EXTRA_KEYS = listOf("barcode_string", "barcode", "data_string", "data", "SCAN_RESULT", "value")

    /** Достаёт непустой код из extras результата сканирования (первый подходящий ключ). */
    fun codeFrom(extras: Map<String, Any?>?): String? {
        if (extras.isNullOrEmpty()) return null
        for (key in EXTRA_KEYS) {
            // Any value is stringified and trimmed; a null or whitespace-only value falls through
            // to the next key.
            val value = extras[key]?.toString()?.trim().orEmpty()
            if (value.isNotEmpty()) return value
        }
        // Null when no key holds a non-blank value.
        return null
    }
}
