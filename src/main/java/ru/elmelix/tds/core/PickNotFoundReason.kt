package ru.elmelix.tds.core

/**
 * Причина «товар не найден».
 */
object PickNotFoundReason {
    /**
     * Matching is exact and case-sensitive. An unknown string gets no label and never freezes
     * stock. DAMAGED and MISPLACED leave the cell unfrozen.
     */
    const val PHYSICAL_MISSING = "physical_missing"
    const val LESS_THAN_SYSTEM = "less_than_system"
    const val DAMAGED = "damaged"
    const val MISPLACED = "misplaced"

    /** Все 4 допустимых значения. */
    val ALL: List<String> = listOf(PHYSICAL_MISSING, LESS_THAN_SYSTEM, DAMAGED, MISPLACED)

    /** Человеческий текст причины; неизвестная причина возвращается как есть. */
    fun label(reason: String): String = when (reason) {
        PHYSICAL_MISSING -> "нет физически на складе"
        LESS_THAN_SYSTEM -> "меньше, чем в системе"
        MISPLACED -> "сместился в другую ячейку"
        DAMAGED -> "повреждён / вскрыт"
        else -> reason
    }

    /**
     * Две физические причины замораживают исходную ячейку.
     */
    fun freezesStock(reason: String): Boolean =
        reason == PHYSICAL_MISSING || reason == LESS_THAN_SYSTEM
}
