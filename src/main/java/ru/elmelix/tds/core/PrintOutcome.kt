package ru.elmelix.tds.core

data class PrintOutcome(
    val ok: Boolean,
    /** Короткое объяснение исхода. */
    val detail: String,
)
