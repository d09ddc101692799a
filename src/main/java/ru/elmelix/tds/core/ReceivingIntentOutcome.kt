package ru.elmelix.tds.core

/**
 * Результат сканирования при приёмке вместе с признаком [terminal],
 * который отмечает, что эта ветка завершает приёмку.
 */
data class ReceivingIntentOutcome(
    val result: ReceivingScanResult,
    val terminal: Boolean
)
