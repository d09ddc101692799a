package ru.elmelix.tds.core

/**
 * Решение "держать ли экран включенным во время приемки", без
 * Android-зависимостей.
 */
object ReceivingAwake {
    /**
     * @param resumed приложение на переднем плане
     * @param active  экран приемки активен
     * @param finished приемка завершена
     * @param blocked экран заблокирован
     */
    fun keepOn(resumed: Boolean, active: Boolean, finished: Boolean, blocked: Boolean = false): Boolean =
        resumed && active && !finished && !blocked

    /** Тот же контур по состоянию панели приемки. */
    fun receivingV2(
        resumed: Boolean,
        pane: ru.elmelix.tds.core.ReceivingV2Board.Pane,
        hasWorkspace: Boolean,
        finished: Boolean,
        blocked: Boolean,
        marking: Boolean = false,
    ): Boolean = keepOn(
        resumed,
        hasWorkspace && (pane in setOf(
            ru.elmelix.tds.core.ReceivingV2Board.Pane.PALLET,
            ru.elmelix.tds.core.ReceivingV2Board.Pane.ITEMS,
            ru.elmelix.tds.core.ReceivingV2Board.Pane.PLACE,
        ) || marking),
        finished,
        blocked,
    )
}
