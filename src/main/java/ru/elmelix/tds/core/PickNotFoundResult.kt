package ru.elmelix.tds.core

/**
 * Every field except ok has a default, so a failure may carry only a code and message.
 */
data class PickNotFoundResult(
    val ok: Boolean,
    val code: String = "",
    val message: String = "",
    val requestedQty: Int = 0,
    val placedQty: Int = 0,
    val markedOrders: Int = 0,
    val operatorNotified: Boolean = false,
    val sheetsCompleted: List<Int> = emptyList(),
    val networkError: Boolean = false,
    /**
     * Три состояния:
     * - true/false — ответ прочитан; заморозка источника подтверждена/опровергнута
     * - null — состояние НЕИЗВЕСТНО
     */
    val sourceFrozen: Boolean? = null,
)
