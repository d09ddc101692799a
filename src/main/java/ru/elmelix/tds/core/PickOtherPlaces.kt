/*
 * Holds the fixed texts of the other-places screen and builds the confirmation question and a note
 * shown only when total exceeds shown, e.g. 5 of 12.
 */
package ru.elmelix.tds.core

// Строки экрана «Другие места».
object PickOtherPlaces {
    const val TITLE = "Где ещё лежит: "
    const val TITLE_FROZEN = "Короб заморожен — откуда взяли: "
    const val OTHERS = "Ещё этот товар лежит здесь:"
    const val NONE = "Других мест с этим товаром нет."
    const val OWN_ON_CHECK =
        "Этот короб на проверке — списывать с него больше нельзя. Выберите короб ниже."
    const val TAKE = "Беру отсюда"
    const val CONFIRM = "Да, беру отсюда"
    const val CANCEL = "Отмена"

    /**
     * A blank or whitespace-only name falls back to the NO_NUMBER text that PickOtherPlace also
     * uses.
     */
    fun confirmQuestion(name: String): String =
        "Взять отсюда: ${name.trim().ifBlank { PickOtherPlace.NO_NUMBER }}?"

    // Подпись, когда показаны не все места.
    fun shownNote(shown: Int, total: Int): String =
        if (total > shown)
            "Показаны первые $shown из $total. Остальные подскажет оператор."
        else
            ""
}
