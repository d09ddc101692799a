/*
 * Supplies fixed Russian screen texts and pure mapping functions for a receiving flow: the pallet
 * change prompt, the dialog listing this intake's boxes, and the finish summary. Box rows get
 * their state from raw server fields through stateOf, and boxAction turns that state, plus whether
 * the row is the current box, into the action the row offers. Finish picks its title and note from
 * its mode and discrepancy list and builds four counter tiles. Nothing here keeps state, so each
 * result is computed from its inputs on every call.
 */
package ru.elmelix.tds.core

/**
 * Pure presentation of the boxes-of-this-intake list, the "swap a box" step
 * and the Finish screen.
 */
object ReceivingScreen {

    // ---- PalletChange ---------------------------------------------------------------------------

    const val PALLET_CHANGE = "Сменить"
    const val PALLET_CHANGE_HINT =
        "Сканируйте новый короб / паллету."

    // ---- BoxesDialog ----------------------------------------------------------------------------

    const val BOXES_TITLE = "Короба этой приёмки"
    const val BOXES_EMPTY =
        "Пока нет ни одного короба. Отсканируйте STR-этикетку."
    const val BOXES_LOADING = "Загрузка…"
    /**
     * Ends with a colon and space so that a reason can be appended to it.
     */
    const val BOXES_FAILED = "Не удалось загрузить список коробов: "
    const val BOXES_FAILED_NO_ANSWER = "нет ответа сервера"
    /**
     * Both parts are literals, so the joined value is still a compile-time constant.
     */
    const val BOX_RETURN = "Доскан" + "ировать"
    const val BOX_IN_CELL = "Уже в ячейке"
    const val BOX_CURRENT = "сейчас"
    const val BOX_REOPENED_PREFIX = "Короб "
    const val BOX_REOPENED_SUFFIX = " снова открыт. Сканируйте товары."
    const val BOX_REOPEN_FAILED = "Не удалось открыть короб: "

    const val BOX_STATUS_OPEN = "Открыт"
    const val BOX_STATUS_CLOSED = "Закрыт"
    const val BOX_STATUS_PLACED = "Размещён"
    const val BOX_STATUS_CANCELLED = "Удалён"

    const val BOX_META_SEPARATOR = " шт · "

    /** Where a box stands in its own life cycle. */
    enum class BoxState(val label: String) {
        OPEN(BOX_STATUS_OPEN),
        CLOSED(BOX_STATUS_CLOSED),
        PLACED(BOX_STATUS_PLACED),
        CANCELLED(BOX_STATUS_CANCELLED),
    }

    /** One carton of this intake, as the server reports it. */
    data class Box(
        val id: Int = 0,
        val barcode: String = "",
        val quantity: Int = 0,
        val receivingState: String = "",
        val status: String = "",
        val closedAt: String = "",
    ) {
        /**
         * Computed on every read rather than stored, so a copy with changed fields gets a fresh
         * state. For example, receivingState " Closed " gives CLOSED. An unknown state with status
         * "buffer" and a nonblank closedAt also gives CLOSED. Status is only trimmed, not
         * lowercased, so "Buffer" falls through to OPEN.
         */
        val state: BoxState get() = stateOf(receivingState, status, closedAt)
    }

    /** Maps the server's receiving state (case- and whitespace-insensitive) to a [BoxState]. */
    fun stateOf(receivingState: String, status: String, closedAt: String): BoxState =
        when (receivingState.trim().lowercase()) {
            "open" -> BoxState.OPEN
            "closed" -> BoxState.CLOSED
            "placed" -> BoxState.PLACED
            "cancelled" -> BoxState.CANCELLED
            else ->
                // Unknown state: a box in the buffer with a closing time counts as closed.
                if (status.trim() == "buffer" && closedAt.isNotBlank()) BoxState.CLOSED
                else BoxState.OPEN
        }

    /**
     * For example, quantity 12 on a CLOSED box gives "12 шт · Закрыт".
     */
    fun boxMeta(box: Box): String = "${box.quantity}$BOX_META_SEPARATOR${box.state.label}"

    /** What a row offers. Empty for the current box — there is nothing to do but keep scanning. */
    enum class BoxAction(val label: String) {
        /**
         * The empty label means the row shows no action text.
         */
        NOTHING(""),
        RETURN(BOX_RETURN),
        LOCKED_IN_CELL(BOX_IN_CELL),
        /**
         * Uses the same text as the CANCELLED status, written as its own literal.
         */
        LOCKED_REMOVED("Удалён"),
    }

    /**
     * isCurrent is tested first, so the current box offers nothing even when it is closed. An OPEN
     * box that is not current also gets NOTHING.
     */
    fun boxAction(state: BoxState, isCurrent: Boolean): BoxAction = when {
        isCurrent -> BoxAction.NOTHING
        state == BoxState.CLOSED -> BoxAction.RETURN
        state == BoxState.PLACED -> BoxAction.LOCKED_IN_CELL
        state == BoxState.CANCELLED -> BoxAction.LOCKED_REMOVED
        else -> BoxAction.NOTHING
    }

    // ---- Finish ---------------------------------------------------------------------------------

    const val FINISH_TITLE = "Приёмка завершена!"
    const val FINISH_TITLE_INVENTORY = "Инвентаризация завершена!"
    const val FINISH_NOTE_MATCHED = "Заявка совпала с фактом — всё принято."
    const val FINISH_NOTE_DISCREPANCIES_PREFIX = "Заявлено "
    const val FINISH_NOTE_DISCREPANCIES_MIDDLE = " шт, принято "
    const val FINISH_NOTE_DISCREPANCIES_SUFFIX = " шт. Расхождения ниже."
    const val FINISH_NOTE_INVENTORY =
        "Остатки клиента обновлены. Уведомление отправлено в Telegram."
    const val FINISH_TO_LIST = "К списку приёмок"

    const val DISCREPANCY_MISSING = "Не привезли"
    const val DISCREPANCY_SHORTAGE = "Недостача "
    const val DISCREPANCY_SURPLUS = "Сверх "
    /**
     * facts joins the trimmed barcode with these pieces. Barcode " ABC ", expected 10 and received
     * 8 give "ABC · заявлено 10, принято 8".
     */
    const val DISCREPANCY_FACTS_PREFIX = " · заявлено "
    const val DISCREPANCY_FACTS_MIDDLE = ", принято "

    /** The reconciliation of one line. */
    data class Discrepancy(
        val name: String = "",
        val article: String = "",
        val barcode: String = "",
        val status: String = "",
        val expected: Int = 0,
        val received: Int = 0,
        val diff: Int = 0,
    ) {
        /**
         * Falls back from name to article to a dash, so a title is never blank.
         */
        val title: String get() = name.trim().ifEmpty { article.trim().ifEmpty { "—" } }
        val label: String get() = discrepancyLabel(status, diff)
        val facts: String
            get() = "${barcode.trim()}$DISCREPANCY_FACTS_PREFIX$expected$DISCREPANCY_FACTS_MIDDLE$received"
    }

    /**
     * abs makes diff -3 and diff 3 both show as 3. Any other status, including blank, gives an
     * empty label.
     */
    fun discrepancyLabel(status: String, diff: Int): String = when (status.trim().lowercase()) {
        "missing" -> DISCREPANCY_MISSING
        "shortage" -> "$DISCREPANCY_SHORTAGE${kotlin.math.abs(diff)}"
        "surplus" -> "$DISCREPANCY_SURPLUS${kotlin.math.abs(diff)}"
        else -> ""
    }

    /** Everything the Finish screen shows. */
    data class Finish(
        val mode: String = "receiving",
        val total: Int = 0,
        val unique: Int = 0,
        val pallets: Int = 0,
        val cells: Int = 0,
        val expected: Int = 0,
        val actual: Int = 0,
        val discrepancies: List<Discrepancy> = emptyList(),
    ) {
        /**
         * Only "inventory" in any case, with any surrounding whitespace, switches modes. Every
         * other value is treated as receiving.
         */
        val inventory: Boolean get() = mode.trim().lowercase() == "inventory"

        fun title(): String = if (inventory) FINISH_TITLE_INVENTORY else FINISH_TITLE

        /** The four counter tiles. */
        fun tiles(): List<ReceivingCounters.Cell> = listOf(
            ReceivingCounters.Cell(total, "Принято шт"),
            ReceivingCounters.Cell(unique, "Уникальных"),
            ReceivingCounters.Cell(pallets, "Коробов / паллет"),
            ReceivingCounters.Cell(cells, "Ячеек"),
        )

        /**
         * Inventory wins over discrepancies. With discrepancies, expected 100 and actual 95 give
         * "Заявлено 100 шт, принято 95 шт. Расхождения ниже." The matched note appears whenever
         * the list is empty, even if expected and actual differ.
         */
        fun note(): String = when {
            inventory -> FINISH_NOTE_INVENTORY
            discrepancies.isNotEmpty() ->
                "$FINISH_NOTE_DISCREPANCIES_PREFIX$expected" +
                    "$FINISH_NOTE_DISCREPANCIES_MIDDLE$actual$FINISH_NOTE_DISCREPANCIES_SUFFIX"
            else -> FINISH_NOTE_MATCHED
        }
    }
}
