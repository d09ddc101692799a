package ru.elmelix.tds.core

/** Результат попытки печати. */
data class DuplicateResult(
    val ok: Boolean,
    val reason: String,
    val warning: String,
    val operationId: String = "",
    val job: DuplicateJob? = null,
    val printerName: String = "",
    val status: Int = 0,
    val elapsedMs: Int = 0
)
