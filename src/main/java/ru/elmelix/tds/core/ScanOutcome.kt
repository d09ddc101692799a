package ru.elmelix.tds.core

/** Итог сканирования. */
sealed class ScanOutcome {
    /** Позиция подтверждена (новая или уже применённая ранее). */
    data class Applied(
        val confirmedQty: Int,
        val alreadyApplied: Boolean,
        val box: LayoutBox,
        val updatedAt: String,
    ) : ScanOutcome()

    /** Итог неизвестен. */
    data object Unknown : ScanOutcome()

    /** Скан отклонён с кодом [code] и пояснением [message]. */
    data class Rejected(val code: String, val message: String) : ScanOutcome()
}
