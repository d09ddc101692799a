package ru.elmelix.tds.core

/**
 * Явный выбор товарной карточки в табе «Отбор».
 */
object PickSelecting {
    /** Ключ «ничего не выбрано». */
    const val NONE: String = ""

    /**
     * Ключ карточки: от первой строки, из которой она собрана, иначе
     * productKey@placeKey.
     */
    fun keyOf(card: PickBoard.Card): String =
        card.entries.firstOrNull()?.let { PickBoard.cardKey(it.line) }
            ?: "${card.productKey}@${card.placeKey}"

    /** Тап по карточке: выделить ИЛИ снять выделение, если выбрана она же. */
    fun toggle(current: String, card: PickBoard.Card): String =
        if (current == keyOf(card)) NONE else keyOf(card)

    /** Карточка по ключу; `null`, если ключа нет или карточки уже нет в списке. */
    fun selected(cards: List<PickBoard.Card>, key: String): PickBoard.Card? {
        // A blank key never selects, even if some card's key is blank.
        if (key.isBlank()) return null
        // With duplicate keys, only the first card can be selected.
        return cards.firstOrNull { keyOf(it) == key }
    }

    /** Тап открывает заказ только в ручном режиме, для активной и выделенной карточки. */
    fun opensOrderOnTap(manualDoneMode: Boolean, card: PickBoard.Card, keyAfterTap: String): Boolean =
        manualDoneMode && card.actionable && isSelected(keyAfterTap, card)

    /** Выделена ли именно эта карточка. */
    fun isSelected(key: String, card: PickBoard.Card): Boolean =
        key.isNotBlank() && key == keyOf(card)

    /**
     * Причина, по которой скан сейчас некуда писать; `null`, если выделенная
     * карточка есть и ещё активна.
     */
    fun blocked(cards: List<PickBoard.Card>, key: String): PickBlock? {
        // Checks run in order: nothing selected, then card gone, then card done. The first one
        // that applies is the reason returned.
        if (key.isBlank()) return PickBlock.NOTHING_SELECTED
        val card = selected(cards, key) ?: return PickBlock.GONE
        if (!card.actionable) return PickBlock.DONE
        return null
    }

    /** Цель для нового скана: выделенная карточка, если запись в неё не заблокирована. */
    fun scanTarget(cards: List<PickBoard.Card>, key: String): PickBoard.Card? =
        if (blocked(cards, key) == null) selected(cards, key) else null
}
