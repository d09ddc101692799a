package ru.elmelix.tds.core

/**
 * Логика экрана «Поступление»: список шагов (подсветка ИБ) и
 * сборка строки паллеты.
 */
object ReceivingSteps {
    enum class State { DONE, WAIT, TODO }

    data class Step(val number: Int, val text: String, val state: State)

    /**
     * Шаги приёмки с подсветкой по текущему состоянию ИБ.
     *
     * Правило:
     *  - ничего не отсканировано           → шаг 1 ждёт паллету, шаг 2 ещё не сделан;
     *  - паллета есть, ячейки нет          → шаг 1 выполнен, шаг 2 ждёт ячейку;
     *  - паллета + ячейка есть             → оба выполнены, шаг 3 ждёт товары.
     */
    fun start(palletBarcode: String = "", cellBarcode: String = ""): List<Step> {
        /**
         * Whitespace-only input counts as not scanned, so "  " leaves step 1 waiting.
         */
        val hasPallet = palletBarcode.trim().isNotEmpty()
        val hasCell = cellBarcode.trim().isNotEmpty()

        val palletState = if (hasPallet) State.DONE else State.WAIT
        val cellState = when {
            !hasPallet -> State.TODO
            hasCell -> State.DONE
            else -> State.WAIT
        }
        val productState = when {
            // Exactly one step is WAIT in every case; with nothing scanned it is step 1.
            hasPallet && hasCell -> State.WAIT
            else -> State.TODO
        }

        return listOf(
            Step(1, "Просканируйте STR-этикетку короба / паллеты (формат STR-1000001).", palletState),
            Step(2, "Просканируйте ШК ячейки, куда ставите короб / паллету.", cellState),
            Step(3, "Сканируйте товары по одному — они попадут в короб / паллету.", productState),
        )
    }

    /**
     * Строка паллеты: «<ШК паллеты> → <ячейка>».
     * Когда паллеты ещё нет (пусто) — возвращаем пустую строку.
     * Если паллета есть, а ячейка пуста — показываем «→ —».
     */
    fun palletPlate(palletBarcode: String, location: String): String {
        val pallet = palletBarcode.trim()
        if (pallet.isEmpty()) return ""
        // Both parts are trimmed, e.g. (" STR-1000001 ", " ") gives "STR-1000001 → —".
        val place = location.trim().ifEmpty { "—" }
        return "$pallet → $place"
    }

    const val START_TITLE = "Чтобы начать приёмку:"
    const val PALLET_HINT = "Активный короб / паллета. Сканируйте товары в этот контейнер."
    const val FEED_TITLE = "Последние товары"
    const val EMPTY_FEED = "Ещё ничего не отсканировано."

    // Формулировки шагов приёмки.
    const val STEP_PALLET =
        "Просканируйте STR-этикетку короба / паллеты (формат STR-1000001)."
    const val STEP_CELL =
        "Просканируйте ШК ячейки, куда ставите короб / паллету."
    const val STEP_PRODUCT =
        "Сканируйте товары по одному — они попадут в короб / паллету."

    /** Подсказка, пока сканер активен. */
    const val SCANNER_LIVE = "Сканер активен — поднесите ТСД к ШК"
}
