package ru.elmelix.tds.core

/**
 * Pure rules behind the no-deal shipment screen: when the button may light
 * up (ONE rule for the button and the "why not" note), the counters line,
 * the client search, the client-list note, and the close/notify toasts.
 * No Android types here, so the rules stay unit-testable.
 */
object NoDealShipmentBoard {
    const val TITLE = "Отгрузка без сделки"
    const val WHY_NO_CLIENT = "Выберите клиента"
    const val WHY_NO_COUNTS = "Укажите число коробов или паллет"
    const val MAX_PHOTOS = 5
    const val NO_CLIENTS = "Активных клиентов нет"
    const val NOT_LOGGED_IN = "Нужен вход в кабинет"
    const val SENDING = "Отправляю отгрузку…"
    const val LOADING = "Читаю клиентов…"
    const val LOAD_ERROR = "Клиентов получить не удалось — проверьте связь"
    const val NO_CAMERA = "На этом ТСД камера недоступна"
    const val PHOTO_CANCELLED = "Фото не сделано"
    /**
     * The count is written into this text, so it has to change along with MAX_PHOTOS.
     */
    const val PHOTO_LIMIT = "Фото: 5 из 5 — больше не добавить"
    const val PHOTO_FAILED = "Снимок не сохранился — сделайте ещё раз"
    const val DRAFT_KEPT = "черновик ждёт — повторите «Завершить», второй документ не появится"

    /** Same rule as the button's enablement — kept in ONE place so the
     *  "why not" note can never disagree with it: a client must be chosen
     *  and at least one box or pallet given. */
    fun canSend(clientId: Int?, boxes: Int, pallets: Int): Boolean =
        clientId != null && clientId > 0 && boxes + pallets > 0

    /** The ONE reason the button is dark, named out loud; empty when it
     *  may be pressed. */
    fun whyCannotSend(clientId: Int?, boxes: Int, pallets: Int): String = when {
        // A null or non-positive id both count as no client; this check comes first, so with
        // neither set the note asks for the client.
        clientId == null || clientId <= 0 -> WHY_NO_CLIENT
        // Only the sum matters: 0 boxes and 2 pallets is enough to send.
        boxes + pallets <= 0 -> WHY_NO_COUNTS
        else -> ""
    }

    /** `shown` = after the filter, `total` = active before it. */
    fun clientsNote(shown: Int, total: Int, query: String): String = when {
        // An empty active list wins over any search text, so "no clients" is never mistaken for
        // "nothing found".
        total == 0 -> NO_CLIENTS
        shown == 0 -> "По «${query.trim()}» никого не нашлось"
        // A blank query, or one matching everyone, shows the plain total rather than "found N of
        // N".
        query.trim().isEmpty() -> "Клиентов: $total"
        shown == total -> "Клиентов: $total"
        else -> "Нашлось $shown из $total"
    }

    fun photoNote(photos: Int): String = "Фото: $photos из $MAX_PHOTOS"

    fun comment(raw: String): String = raw.trim()

    /** Delegates to the arrival rule for the counters line. */
    fun countersNote(boxes: Int, pallets: Int): String = ArrivalBoard.countersNote(boxes, pallets)

    /** Case-insensitive substring over the client name; blank query = full list. */
    fun filter(clients: List<MobileClientRef>, query: String): List<MobileClientRef> {
        val q = query.trim()
        // A whitespace-only query returns the given list itself, unfiltered.
        if (q.isEmpty()) return clients
        return clients.filter { it.name.contains(q, ignoreCase = true) }
    }

    /** Toast after starting the shipment fails: the server's reason
     *  passes through untouched. */
    fun startFailed(why: String): String =
        "Отгрузка НЕ заведена: ${why.ifBlank { "сервер не назвал причину" }}"

    /** The upload toast, with the server's own words. */
    fun photoFailed(why: String): String =
        "Фото не ушло: ${why.ifBlank { "сервер не назвал причину" }}"

    /** Toast when the box and pallet counts were not written. */
    fun countsFailed(why: String): String =
        "Коробa и паллеты не записались: ".replace("Коробa", "Короба") +
            why.ifBlank { "сервер не назвал причину" }

    /** Toast after the close: on failure the server's own words plus the
     *  note that the draft is kept; on success what landed per channel. */
    fun sentMessage(result: NoDealCompleted, photosSent: Int): String {
        if (!result.ok) {
            return "Отгрузка НЕ завершена: " +
                result.error.ifBlank { "сервер не назвал причину" } +
                " · " + DRAFT_KEPT
        }
        val n = result.notify
        val parts = mutableListOf(
            "Отгрузка без сделки №${result.shipmentId} проведена",
            "чат отгрузок: ${yesNo(n.internalChat)}",
            "клиенту в TG: ${yesNo(n.clientTelegram)}",
            "чат кабинета: ${yesNo(n.clientChat)}",
        )
        // Shown only on a real shortfall of delivered photos.
        if (photosSent > 0 && n.photos < photosSent) {
            // Example: 5 photos sent, 3 delivered gives "дошло фото 3 из 5"; with no photos sent
            // the part never appears.
            parts.add("дошло фото ${n.photos} из $photosSent")
        }
        var msg = parts.joinToString(" · ")
        // Server-side delivery errors go on their own line, joined by "; ", after the per-channel
        // summary.
        if (n.errors.isNotEmpty()) msg += "\n\u26a0\ufe0f ${n.errors.joinToString("; ")}"
        return msg
    }

    private fun yesNo(v: Boolean): String = if (v) "да" else "нет"

    fun photoLimitReached(photos: Int): Boolean = photos >= MAX_PHOTOS
}
