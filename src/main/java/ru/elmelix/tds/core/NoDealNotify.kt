package ru.elmelix.tds.core

/**
 * What actually landed, per channel — the screen shows it in the
 * completion toast so a missing Telegram link or a vanished photo is
 * visible.
 */
data class NoDealNotify(
    val internalChat: Boolean = false,
    val clientTelegram: Boolean = false,
    val clientChat: Boolean = false,
    val photos: Int = 0,
    val errors: List<String> = emptyList(),
)
