package ru.elmelix.tds.core

/**
 * Результат обработки скана приёмки: товар, контейнер и флаги исхода.
 */
data class ReceivingScanResult(
    val ok: Boolean,
    val message: String = "",
    val container: ReceivingContainer? = null,
    val productName: String = "",
    val productId: String = "",
    val productImage: String = "",
    val productArticle: String = "",
    val replay: Boolean = false,
    val duplicate: Boolean = false,
    val ambiguous: Boolean = false,
    val needsBatchInput: Boolean = false,
    val networkError: Boolean = false,
    val choicePending: Boolean = false,
    val choiceNotApplied: Boolean = false,
    /** Сохранённый скан ещё не разрешён: исход не подтверждён, скан оставлен для повтора. */
    val resolutionPending: Boolean = false,
)
