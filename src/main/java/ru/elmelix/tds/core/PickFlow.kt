/*
 * Turns server answers to pick actions (scan, "not found" mark, source-box switch) into ScanStory
 * values and Russian worker-facing text, and decides which order comes next, how long to wait
 * before an offline retry, and when a board or deadline needs a warning. All members are stateless
 * functions on one object: callers pass in outcomes, lists and clock readings, so equal inputs
 * give equal results. scanStory and notFoundStory choose one branch by flag precedence and set the
 * story flags (notSaved, refreshQueue, askRepeatConfirmation, requireRescan) that tell the caller
 * what to do next. deadlineNote depends on parseIsoMs for epoch millis, and the retry constants
 * feed nextRetryDelay.
 */
package ru.elmelix.tds.core

import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Pick flow texts and decisions: scan results, auto-advance across orders, retry backoff,
 * data freshness and repeat confirmations. Pure logic — no Android dependencies.
 */
object PickFlow {
    /** Board is considered stale after this many ms without a fresh load. */
    const val STALE_AFTER_MS = 5 * 60_000L

    /**
     * First delay nextRetryDelay returns when the previous delay is zero or negative; later delays
     * double it, so the sequence is 5000, 10000, 20000, 40000, then 60000 because 80000 is capped.
     */
    const val RETRY_FIRST_MS = 5_000L
    /**
     * Upper bound for the doubled delay; once reached, every later call keeps returning it.
     */
    const val RETRY_MAX_MS = 60_000L

    /**
     * Branch order sets precedence: a queued offline scan wins over every server flag, and a
     * network error wins over the outcome's other flags. Only the ok branch reports savedQty > 0.
     */
    fun scanStory(outcome: PickScanOutcome, requestedQty: Int = 1, queuedOffline: Boolean = false): ScanStory {
        // This is the caller's flag, checked before the outcome is read, so nothing in the outcome
        // matters once a scan is queued; unlike the network-error branch it does not set notSaved.
        if (queuedOffline) {
            return ScanStory(
                accepted = false,
                savedQty = 0,
                requestedQty = requestedQty,
                headline = "Сети нет — скан сохранён и уйдёт сам",
                detail = "Порядок сканов сохранится. Продолжайте сканировать: накопленное отправится, как только связь вернётся.",
                queuedOffline = true,
            )
        }
        // Comes before idempotent and ok, so a response marked as a network error is never
        // reported as saved even if other flags are set.
        if (outcome.networkError) {
            return ScanStory(
                accepted = false,
                savedQty = 0,
                requestedQty = requestedQty,
                headline = "Нет связи — отметка НЕ сохранена",
                detail = "Отсканируйте ещё раз, когда связь вернётся.",
                notSaved = true,
            )
        }
        // A repeated scan counts as success, but savedQty stays 0 so the same piece is not counted
        // twice.
        if (outcome.idempotent) {
            return ScanStory(
                accepted = true,
                savedQty = 0,
                requestedQty = requestedQty,
                headline = "${name(outcome)} — этот скан уже учтён, второй раз не засчитан",
                detail = progressLine(outcome),
            )
        }
        // The caller must ask the worker yes or no; nothing is written here, and a non-blank
        // server message replaces the default question.
        if (outcome.needsRepeatConfirmation) {
            return ScanStory(
                accepted = false,
                savedQty = 0,
                requestedQty = requestedQty,
                headline = outcome.message.ifBlank {
                    "Эту позицию только что отметили в другом сеансе — точно у вас ещё одна штука?"
                },
                detail = "«Да» — засчитаем эту штуку. «Нет» — ничего не пишем: введите количество, если не уверены.",
                askRepeatConfirmation = true,
            )
        }
        // A manual quantity was sent without a prior scan of the item; requireRescan asks the
        // caller to demand a scan first.
        if (outcome.needsRescan) {
            return ScanStory(
                accepted = false,
                savedQty = 0,
                requestedQty = requestedQty,
                headline = outcome.message.ifBlank {
                    "Сначала отсканируйте одну штуку этого товара"
                },
                detail = "Ввод количества работает только после скана — количество подтверждает уже найденный товар.",
                requireRescan = true,
                notSaved = true,
            )
        }
        if (outcome.needsKitComponents) {
            // The component list becomes one bullet block followed by the server message; blank
            // entries are filtered out below, so an empty list plus a blank message leaves detail
            // empty.
            val lines = buildList {
                if (outcome.components.isNotEmpty()) {
                    add(outcome.components.joinToString("\n") { "• ${it.name} — ${it.quantity} шт" })
                }
                add(outcome.message)
            }
            return ScanStory(
                accepted = false,
                savedQty = 0,
                requestedQty = requestedQty,
                headline = "Это набор — его собирают из компонентов",
                detail = lines.filter { it.isNotBlank() }.joinToString("\n"),
                notSaved = true,
            )
        }
        // An extra unit of a component already at its needed count; the worker is told to put it
        // back and nothing is saved.
        if (outcome.overScan) {
            return ScanStory(
                accepted = false,
                savedQty = 0,
                requestedQty = requestedQty,
                headline = outcome.message.ifBlank { "Этого компонента уже достаточно" },
                detail = "Лишнюю штуку не отмечаем — верните её на место.",
                notSaved = true,
            )
        }
        // The task changed on the server; refreshQueue makes the caller reload it.
        if (outcome.stale) {
            val message = when {
                // The code already_picked takes precedence over any server message, then a blank
                // message falls back to the generic text.
                outcome.code == "already_picked" -> "Эту штуку успел засчитать другой сборщик"
                outcome.message.isBlank() -> "Задание изменилось — обновите список"
                else -> outcome.message
            }
            return ScanStory(
                accepted = false,
                savedQty = 0,
                requestedQty = requestedQty,
                headline = message,
                detail = "Задание перечитано: работать дальше по новым числам.",
                refreshQueue = true,
                notSaved = true,
            )
        }
        // Only this branch reports savedQty greater than zero, and it echoes requestedQty rather
        // than a server count.
        if (outcome.ok) {
            // For scannedQty 2 and quantity 3 this yields "… 2 из 3"; the completion suffix
            // appears only when kitComplete is exactly true, so null counts as not complete.
            val kitLine = outcome.kit?.let {
                "Набор «${it.name}»: ${it.scannedQty} из ${it.quantity}${if (outcome.kitComplete == true) " — собран" else ""}"
            }.orEmpty()
            // Sheet id is reported only when the whole sheet got closed by this scan.
            val sheetId = if (outcome.sheetCompleted) outcome.sheetId else null
            // Precedence is sheet closed, then line complete, then a partial line with what is
            // left, then a plain mark; for lineQuantity 5 and linePickedQty 3 it shows 2 left, and
            // max keeps that at 0 if picked exceeds quantity.
            val title = when {
                sheetId != null -> "${name(outcome)} — собрано. Лист #$sheetId закрыт полностью"
                outcome.lineComplete -> "${name(outcome)} — собрано ${outcome.linePickedQty} из ${outcome.lineQuantity}"
                outcome.lineQuantity > 0 ->
                    "${name(outcome)} — собрано ${outcome.linePickedQty} из ${outcome.lineQuantity}, осталось взять ${max(0, outcome.lineQuantity - outcome.linePickedQty)}"
                else -> "${name(outcome)} — отмечено"
            }
            return ScanStory(
                accepted = true,
                savedQty = requestedQty,
                requestedQty = requestedQty,
                headline = title,
                detail = listOf(kitLine, progressLine(outcome)).filter { it.isNotBlank() }.joinToString("\n"),
                orderCompleted = outcome.orderComplete,
                sheetCompleted = sheetId,
            )
        }
        // Reached when the outcome is not ok and no known flag matched; detail comes from
        // retryHint and is empty for an unknown code.
        return ScanStory(
            accepted = false,
            savedQty = 0,
            requestedQty = requestedQty,
            headline = outcome.message.ifBlank { "Скан не принят" },
            detail = retryHint(outcome.code),
            notSaved = true,
        )
    }

    /** Result story for a "not found" mark. */
    fun notFoundStory(
        result: PickNotFoundResult,
        productName: String,
        requestedQty: Int,
        reason: String = "",
    ): ScanStory {
        // Mirrors scanStory: with no connection the mark is reported as not written.
        if (result.networkError) {
            return ScanStory(
                accepted = false,
                savedQty = 0,
                requestedQty = requestedQty,
                headline = "Нет связи — «не нашёл» НЕ записано",
                detail = "Повторите, когда связь вернётся.",
                notSaved = true,
            )
        }
        // On failure refreshQueue is set because the queue may have changed under the worker.
        if (!result.ok) {
            return ScanStory(
                accepted = false,
                savedQty = 0,
                requestedQty = requestedQty,
                headline = result.message.ifBlank { "Отметить не удалось — обновите список и повторите" },
                detail = retryHint(result.code),
                refreshQueue = true,
                notSaved = true,
            )
        }
        val name = productName.ifBlank { "товар" }
        // sourceFrozen is nullable; only an explicit true counts as a confirmed freeze.
        val frozen = result.sourceFrozen == true
        val freezeLine = when {
            frozen -> "Из этого короба больше не берите: сервер подтвердил заморозку источника."
            // When the reason is one that should freeze stock but the server did not confirm it,
            // the worker is told the freeze is unconfirmed.
            PickNotFoundReason.freezesStock(reason) -> "Заморозка короба не подтверждена сервером."
            else -> ""
        }
        // For requestedQty 3 and placedQty 1 the worker is asked to check and mark the rest again.
        val deficit = if (result.placedQty < result.requestedQty) {
            "Заявлено было ${result.requestedQty} шт — остальное проверьте и отметьте ещё раз."
        } else ""
        val operator = if (result.operatorNotified)
            "Оператор предупреждён."
        else
            "Доставка уведомления оператору не подтверждена."
        // Ids 12 and 15 become "#12, #15"; an empty list gives an empty string and the line is
        // dropped.
        val sheetLine = result.sheetsCompleted.joinToString(", ") { "#$it" }
            .let { if (it.isBlank()) "" else "Лист $it собран полностью и закрыт" }
        // Success uses placedQty and requestedQty from the result; the requestedQty parameter only
        // feeds the failure branches, and only the first closed sheet id is passed as
        // sheetCompleted.
        return ScanStory(
            accepted = true,
            savedQty = result.placedQty,
            requestedQty = result.requestedQty,
            headline = "Не хватает ${result.placedQty} шт «$name» — в разбор ушло ${result.markedOrders} ${ordersWord(result.markedOrders)}",
            detail = listOf(deficit, operator, freezeLine, sheetLine).filter { it.isNotBlank() }.joinToString("\n"),
            refreshQueue = true,
            sheetCompleted = result.sheetsCompleted.firstOrNull(),
        )
    }

    /**
     * Chooses the Russian plural form from the last digits: 1 and 21 give заказ, 3 gives заказа,
     * 5, 11 and 14 give заказов, because 11..14 is checked before the last digit.
     */
    fun ordersWord(count: Int): String {
        // abs lets a negative count take the same form as its absolute value.
        val n = kotlin.math.abs(count)
        val mod100 = n % 100
        val mod10 = n % 10
        return when {
            mod100 in 11..14 -> "заказов"
            mod10 == 1 -> "заказ"
            mod10 in 2..4 -> "заказа"
            else -> "заказов"
        }
    }

    /** Human line after source-box switch. */
    fun sourceSwitchStory(answer: PickSourceSwitchResult, place: PickOtherPlace): String = when {
        // Place name and trimmed location are joined with " · " after dropping blank parts; qty is
        // appended only when positive.
        answer.ok -> buildString {
            append("Берём отсюда: ")
            append(listOf(place.name, place.location.trim()).filter { it.isNotBlank() }.joinToString(" · "))
            if (answer.qty > 0) append(" · ${answer.qty} шт")
            if (answer.idempotent) append(" (этот перенос уже прошёл)")
        }
        // Checked after ok, so a network error takes precedence over any server message or code.
        answer.networkError -> "Связи нет — перенос не сделан, попробуйте ещё раз"
        answer.message.isNotBlank() -> answer.message
        answer.code == "feature_disabled" -> "Переключение короба выключено администратором"
        else -> "Перенести не удалось — обновите состав"
    }

    /**
     * A block reason wins over a selected card; with neither, the text equals the NOTHING_SELECTED
     * one.
     */
    fun selectionNote(card: PickBoard.Card?, block: PickBlock?): String = when {
        block != null -> when (block) {
            PickBlock.NOTHING_SELECTED -> "Позиция не выбрана. Тапните карточку — скан засчитается по ней."
            PickBlock.GONE -> "Выбранная позиция ушла из списка — выберите позицию заново."
            PickBlock.DONE -> "По выбранной позиции всё собрано — выберите другую карточку."
        }
        card != null -> {
            // A blank place is replaced so the line never ends with an empty place.
            val place = card.place.ifBlank { "место не назначено" }
            "Скан засчитается по: ${card.productName} · $place"
        }
        else -> "Позиция не выбрана. Тапните карточку — скан засчитается по ней."
    }

    /**
     * Pick the next order worth working on: the first order after [currentOrderId]
     * in board order that still has qty to pick.
     * Returns null when everything is done.
     */
    fun nextOrder(orders: List<PickOrder>, currentOrderId: Int? = null): PickOrder? {
        // The filtered list is used only for the empty check and the fallbacks; the walk below
        // goes over the full list.
        val active = orders.filter { it.remaining > 0 }
        if (active.isEmpty()) return null
        if (currentOrderId == null) return active.first()
        val idx = orders.indexOfFirst { it.id == currentOrderId }
        // An id missing from the list starts from the first active order instead of failing.
        if (idx < 0) return active.first()
        // Walk forward from the finished order, wrapping around the list.
        for (step in 1..orders.size) {
            val candidate = orders[(idx + step) % orders.size]
            if (candidate.remaining > 0) return candidate
        }
        return null
    }

    /**
     * Within a PVZ card: first order (board order) other than [currentOrderId]
     * that still has qty; null when there is none.
     */
    fun nextInCard(orders: List<PickOrder>, cardOrderIds: List<Int>, currentOrderId: Int?): PickOrder? {
        if (cardOrderIds.isEmpty()) return null
        val idSet = cardOrderIds.toSet()
        // The result follows the order of orders, not of cardOrderIds; a null currentOrderId
        // excludes nothing.
        return orders.firstOrNull { it.id in idSet && it.id != currentOrderId && it.remaining > 0 }
    }

    /** Exponential-ish backoff for offline retries: 5s, 10s, 20s, ... max 60s. */
    fun nextRetryDelay(previousMillis: Long): Long =
        if (previousMillis <= 0) RETRY_FIRST_MS else (previousMillis * 2).coerceAtMost(RETRY_MAX_MS)

    /** Header note built from the last loaded queue page. */
    fun queueNote(page: PickQueuePage?): String = when {
        page == null -> "Очередь получить не удалось — проверьте связь"
        page.orders.isEmpty() -> "Очередь сборки пуста"
        else -> {
            // Sums remaining over the loaded page only, not over every matched order.
            val remaining = page.orders.sumOf { it.remaining }
            // With matchedTotal 120, 50 loaded orders and hasMore set, the note adds "(показано
            // 50, есть ещё)".
            val scope = if (page.matchedTotal > page.orders.size) {
                " (показано ${page.orders.size}${if (page.hasMore) ", есть ещё" else ""})"
            } else ""
            "Заказов: ${page.matchedTotal} · осталось взять $remaining шт$scope"
        }
    }

    /** gone-reasons[] → worker-facing lines; unknown reasons are skipped. */
    fun goneNotes(reasons: List<PickGoneReason>): List<String> = reasons.mapNotNull { r ->
        val name = r.externalId.ifBlank { "Заказ #${r.orderId}" }
        // An unknown reason yields null and mapNotNull drops it; a blank externalId falls back to
        // the numeric order id.
        when (r.reason) {
            "route_rebuild" -> "$name — менеджер пересобирает маршрут. Заказ вернётся в задание сам."
            "cancelled_no_stock" -> "$name — отменила система: не хватило остатка. Скажите оператору."
            "cancelled_by_marketplace" -> "$name — отменил маркетплейс. Ничего по нему не несите."
            "reserve_lost" -> "$name — у товара пропал резерв. Позовите оператора."
            "packed" -> "$name — уже упакован, собирать не надо."
            "cancelled_after_picked" -> "$name — отменили уже ПОСЛЕ сборки. Товар верните на место и скажите оператору."
            "composition_changed" -> "$name — маркетплейс изменил состав. Берите по новому количеству."
            "moved_on" -> "$name — ушёл дальше по обработке, собирать не надо."
            "picked_by_other" -> "$name — уже собрал другой сборщик. Идти за ним не надо."
            "cancelled_by_manager" -> "$name — отменил наш менеджер. Ничего по нему не несите."
            "sent_back" -> "$name — убрали из сборки. Вернётся, когда менеджер снова отправит его в сборку."
            "no_stock" -> "$name — снят: не хватило остатка. Скажите оператору."
            "missing" -> "$name — заказа больше нет в системе. Позовите оператора."
            "not_found" -> "$name — отмечено «товар не найден», заказ ушёл в разбор к оператору."
            else -> null
        }?.takeIf { it.isNotBlank() }
    }

    /** Text for the leave-without-finishing guard; null means leave is safe. */
    fun leaveWarning(order: PickOrder?): String? {
        // No warning when there is no order, nothing is left to pick, or the order was never
        // started and nothing was picked.
        if (order == null) return null
        if (order.remaining <= 0) return null
        if (!order.started && order.picked == 0) return null
        return "По заказу ${order.title} осталось взять ${order.remaining} шт. " +
            "Если уходите — поставьте заказ на паузу: он вернётся в общую очередь, " +
            "а отсканированное останется засчитанным."
    }

    /** One checklist line for a card. */
    fun lineText(line: PickOrderLine): String {
        // Marks are exclusive with precedence reserveLost, notFound, done, else open.
        val mark = when {
            line.reserveLost -> "⛔"
            line.notFound -> "⊘"
            line.done -> "✓"
            else -> "○"
        }
        // Kit parents show whether the kit is assembled instead of picked-of-required counts.
        val qty = if (line.isKitParent) {
            if (line.kitDone) "собран" else "не собран"
        } else "${line.picked} из ${line.required}"
        val place = line.place.ifBlank { "место не указано" }
        // Mentioned only for more than one other place.
        val elsewhere = if (line.otherPlaces > 1) " · есть ещё в ${line.otherPlaces} местах" else ""
        val manual = if (line.manualQtyAllowed) " · можно ввести количество" else ""
        val extra = when {
            line.reserveLost -> " · пропал резерв, позовите оператора"
            line.notFound -> " · отмечено «не найден»"
            else -> ""
        }
        val kit = when {
            line.isKitParent -> " (набор: собирается из компонентов)"
            line.isKitChild -> " (компонент набора)"
            else -> ""
        }
        return "$mark ${line.productName}$kit — $qty · $place$elsewhere$manual$extra"
    }

    /** Per-order summary line. */
    fun summaryText(order: PickOrder): String =
        "Собрано ${order.picked} из ${order.required} · осталось ${order.remaining} · позиций ${order.linesCount}"

    /**
     * A loadedAtMillis of zero or less means nothing was loaded and is never stale; a gap of
     * exactly 300000 ms is not stale, 300001 is.
     */
    fun stale(nowMillis: Long, loadedAtMillis: Long): Boolean =
        loadedAtMillis > 0 && nowMillis - loadedAtMillis > STALE_AFTER_MS

    /** Deadline countdown note from an ISO timestamp ("H ч до срока" / overdue). */
    fun deadlineNote(deadlineAt: String, nowMs: Long): String {
        // An unparseable deadline gives an empty note instead of a guess.
        val dueMs = parseIsoMs(deadlineAt) ?: return ""
        // Fractional hours: under 0 is overdue, under 3 urgent, under 12 one decimal (7.5 gives
        // "7.5 ч до срока"), otherwise rounded (20.6 gives 21).
        val hours = (dueMs - nowMs) / 3_600_000.0
        return when {
            hours < 0 -> "СРОК ПРОШЁЛ"
            hours < 3 -> "СРОЧНО"
            // Locale.US keeps a dot as decimal separator whatever the device locale is.
            hours < 12 -> "${"%.1f".format(Locale.US, hours)} ч до срока"
            else -> "${hours.roundToLong()} ч до срока"
        }
    }

    /** Parses ISO-8601 timestamps (optional fraction and ±HH:MM offset) to epoch millis. */
    fun parseIsoMs(raw: String): Long? {
        val s = raw.trim()
        // 19 characters is the shortest form YYYY-MM-DDTHH:MM:SS; only the separators at indices
        // 4, 7 and 10 are checked, the colons are not.
        if (s.length < 19) return null
        if (s[4] != '-' || s[7] != '-' || (s[10] != 'T' && s[10] != ' ')) return null
        fun num(start: Int, len: Int): Int? = s.substring(start, start + len).toIntOrNull()
        val year = num(0, 4) ?: return null
        val month = num(5, 2) ?: return null
        val day = num(8, 2) ?: return null
        val hour = num(11, 2) ?: return null
        val minute = num(14, 2) ?: return null
        val second = num(17, 2) ?: return null
        // Ranges are checked per field, not per month; GregorianCalendar is lenient by default, so
        // day 31 in a 30-day month or second 60 rolls into the next day or minute.
        if (month !in 1..12 || day !in 1..31 || hour !in 0..23 || minute !in 0..59 || second !in 0..60) return null
        var rest = s.substring(19)
        // Drop fractional seconds: .123456
        if (rest.startsWith(".") || rest.startsWith(",")) {
            val digits = rest.drop(1).takeWhile { it.isDigit() }
            rest = rest.drop(1 + digits.length)
        }
        var offsetMin = 0
        // An offset needs six characters such as +03:00; "Z", no suffix or a compact +0300 leave
        // offset 0, meaning the time is read as UTC.
        if (rest.length >= 6 && (rest[0] == '+' || rest[0] == '-')) {
            val sign = if (rest[0] == '-') -1 else 1
            val offsetHours = rest.substring(1, 3).toIntOrNull() ?: return null
            val offsetMinutes = rest.substring(4, 6).toIntOrNull() ?: return null
            // "+03:00" gives 180 and "-05:30" gives -330 minutes.
            offsetMin = sign * (offsetHours * 60 + offsetMinutes)
        }
        // clear() zeroes every field, including milliseconds, before the date and time are set in
        // UTC.
        val cal = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(year, month - 1, day, hour, minute, second)
        }
        // The wall time was read as UTC, so the offset is subtracted: with +03:00, 180 minutes are
        // taken off to get the true instant.
        return cal.timeInMillis - offsetMin * 60_000L
    }

    private fun name(outcome: PickScanOutcome): String = outcome.productName.ifBlank { "Товар" }

    /**
     * A line is built only when the server sent a positive required count and a non-negative
     * picked count.
     */
    private fun progressLine(outcome: PickScanOutcome): String =
        if (outcome.orderRequired > 0 && outcome.orderPicked >= 0) {
            // A negative orderRemaining falls back to required minus picked: required 10, picked 4
            // gives 6.
            val remaining = if (outcome.orderRemaining >= 0) outcome.orderRemaining
            else (outcome.orderRequired - outcome.orderPicked).coerceAtLeast(0)
            "По заказу: собрано ${max(0, outcome.orderPicked)} из ${outcome.orderRequired}, осталось $remaining"
        } else ""

    /**
     * Maps error codes to advice for the worker; unknown or empty codes give an empty string,
     * which callers drop or show as empty detail.
     */
    private fun retryHint(code: String): String = when (code) {
        "qty_looks_like_barcode" -> "Похоже, в количество попал штрихкод — введите число штук."
        "barcode_mismatch" -> "Это товар другого заказа — верните его на место."
        "reserve_not_applied" -> "У позиции пропал резерв: не собирайте её, позовите оператора."
        "source_box_frozen" -> "Этот короб заморожен до проверки: возьмите другой или позовите оператора."
        "scan_qty_must_be_one" -> "Один скан подтверждает одну штуку. Несколько штук сразу — через «Ввести количество» после скана."
        "source_box_busy" -> "Этот короб сейчас сканирует другой сотрудник — повторите через минуту."
        "source_box_capacity_exceeded" -> "В этом коробе меньше, чем нужно: возьмите другой или позовите оператора."
        else -> ""
    }
}
