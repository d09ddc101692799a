/*
 * Builds the Russian user-facing strings for the FBO shipping screen as pure functions with no
 * Android dependencies: status texts, day headings, counted nouns with Russian plural agreement,
 * per-deal list labels, and messages for save and completion outcomes. canFinish is the gate
 * behind whyCannotFinish, and completeNotStarted wraps saveFailedMessage when a counter save fails
 * before completion. The object holds no mutable state.
 */
package ru.elmelix.tds.core

object FboShippingBoard {

    const val LOADING = "Читаю сделки…"
    const val LOAD_ERROR = "Сделки получить не удалось — проверьте связь"
    const val NOT_LOGGED_IN = "Нужен вход в кабинет"

    const val COMPLETING = "Завершаю отгрузку…"
    const val COMPLETE_WHY_EMPTY = "Отметьте отгрузку: фото или количество коробов и паллет"
    const val COMPLETE_WHY_NOTHING = "Добавьте фото или укажите количество коробов/паллет"

    const val COMPLETE_TITLE = "Завершить отгрузку и отправить в Telegram?"
    const val COMPLETE_NO = "Отмена"
    const val COMPLETE_YES = "Завершить и отправить"

    // ── Тексты (чистые, без Android) ────────────────────────────────────────

    fun dayTitle(day: String, today: String, tomorrow: String): String = when (day) {
        // Today and tomorrow are matched first; any other value loses everything from 'T' on, and
        // if it splits into exactly three dash parts it becomes third part, dot, second part,
        // otherwise it is returned unchanged.
        today -> "Сегодня"
        tomorrow -> "Завтра"
        else -> day.substringBefore('T').split('-')
            .takeIf { it.size == 3 }?.let { "${it[2]}.${it[1]}" } ?: day
    }

    /**
     * Chooses the form from the last digit and the last two digits and prints the absolute value:
     * 1 and 21 take one; 2 to 4 and 22 take few; 0, 5 to 20 and 11 to 14 take many; -3 prints as 3
     * with few.
     */
    fun plural(n: Int, one: String, few: String, many: String): String {
        val abs = if (n < 0) -n else n
        val mod10 = abs % 10
        val mod100 = abs % 100
        val word = when {
            mod10 == 1 && mod100 != 11 -> one
            mod10 in 2..4 && (mod100 !in 12..14) -> few
            else -> many
        }
        return "$abs $word"
    }

    fun boxesWord(n: Int) = plural(n, "короб", "короба", "коробов")
    fun palletsWord(n: Int) = plural(n, "паллета", "паллеты", "паллет")
    fun dealsWord(n: Int) = plural(n, "сделка", "сделки", "сделок")

    /** Подпись сделки в списке дня: название + площадка/склад + размечено коробов + отметка просрочки. */
    fun dealLabel(deal: ShipmentDeal): String = buildList {
        add(deal.title)
        if (deal.marketLabel.isNotBlank()) add(deal.marketLabel)
        if (deal.warehouse.isNotBlank()) add(deal.warehouse)
        // The box count is always added, even at zero, giving "0 коробов размечено".
        add(boxesWord(deal.packingBoxes) + " размечено")
        if (deal.overdue) add("просрочена")
    }.joinToString(" · ")

    fun listNote(deals: List<ShipmentDeal>?, day: String): String = when {
        // Null means loading failed, which is reported differently from an empty day.
        deals == null -> LOAD_ERROR
        deals.isEmpty() -> "На $day отгрузок нет"
        else -> "${dealsWord(deals.size)} на $day"
    }

    /** Сообщение о несохранённых счётчиках по HTTP-статусу. */
    fun saveFailedMessage(status: Int, detail: String): String {
        // A blank detail adds nothing; otherwise it follows the message in parentheses.
        val d = if (detail.isBlank()) "" else " ($detail)"
        // Checked top to bottom: the session-expiry status, then 403, then any status from 500 up,
        // then any other positive status; zero or below is treated as no response and drops the
        // detail.
        return when {
            status == SessionExpiry.UNAUTHORIZED -> "Сессия истекла — войдите заново$d"
            status == 403 -> "Нет прав менять эту сделку$d"
            status >= 500 -> "Сервер не сохранил счётчики — ошибка $status$d"
            status > 0 -> "Счётчики не сохранились — ответ сервера $status$d"
            else -> "Счётчики не сохранились — проверьте связь"
        }
    }

    /**
     * Null means the save succeeded and completion may go on; otherwise the save error gets a
     * prefix.
     */
    internal fun completeNotStarted(saved: SaveResult): String? =
        if (saved.ok) null
        else "Отгрузка не начата — ${saveFailedMessage(saved.status, saved.detail)}"

    /**
     * An empty string means finishing is allowed.
     */
    fun whyCannotFinish(boxes: Int, pallets: Int, photos: Int): String =
        if (canFinish(boxes, pallets, photos)) "" else COMPLETE_WHY_NOTHING

    /**
     * Итог завершения отгрузки: ошибка, проблема с фото, нет чата с клиентом,
     * уведомление отправлено или не подтверждено сервером.
     */
    fun completeMessage(result: ShipCompleteResult): String = when {
        // Branch order sets priority, so a result with both photoProblem and tgSent reports only
        // the photo issue.
        !result.ok -> "Отгрузка НЕ завершена: ${result.message.ifBlank { "сервер не назвал причину" }}"
        result.photoProblem -> {
            // Counts show only when the total is positive, for example " (2 из 5)".
            val of = if (result.photosTotal > 0) " (${result.photosSent} из ${result.photosTotal})" else ""
            "Отгрузка завершена, но фото не ушли$of. " +
                result.message.ifBlank { "Клиент не получит снимки машины — догрузите фото и проверьте отправку." }
        }
        result.noChat -> "Отгрузка завершена. У кабинета нет чата с клиентом — уведомление отправить некуда."
        // The server message is appended after a space only when it is not blank.
        result.tgSent -> "Отгрузка завершена, уведомление клиенту отправлено." +
            result.message.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
        else -> "Отгрузка завершена, но сервер не подтвердил отправку уведомления. " +
            result.message.ifBlank { "Проверьте чат клиента." }
    }

    /**
     * Any one positive count is enough; zero or negative counts do not qualify.
     */
    fun canFinish(boxes: Int, pallets: Int, photos: Int): Boolean =
        photos > 0 || boxes > 0 || pallets > 0
}
