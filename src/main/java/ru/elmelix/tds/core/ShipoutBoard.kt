/*
 * Supplies the Russian wording and small derivations for a screen that closes today's outgoing
 * supplies: constants hold fixed labels, and functions turn ShipoutSupply, ShipoutCloseRow and
 * ShipoutOperation values into display lines. It keeps no state, and each function depends only on
 * its arguments, so calls can come in any order. Picked supplies are tracked as a Set<Int> of
 * supply ids. The selectable rule decides whether a supply may be picked, and allClosablePicked
 * and closeWhy both reuse it. Close results flow through resultTitle, rowLine and resultBody, and
 * operationResult feeds an operation's counters into resultTitle.
 */
package ru.elmelix.tds.core

/**
 * Тексты и расчёты экрана отгрузки: pure Kotlin без Android.
 */
object ShipoutBoard {

    const val TITLE = "Отгрузка сегодня"
    const val SUBTITLE = "Одна машина забирает поставки всех клиентов"

    const val LOADING = "Загружаем открытые поставки…"
    const val LIST_ERROR = "Не удалось загрузить список"
    const val EMPTY_TITLE = "Открытых поставок нет"
    const val EMPTY_TEXT =
        "Упакуйте заказы и создайте поставки на вкладке «Отгрузки ФБС» — система соберёт их по клиентам и складам."
    const val REFRESH = "Обновить"
    const val NOT_LOGGED_IN = "Нужен вход в кабинет"

    const val INTRO =
        "Отметьте поставки, которые уезжают сейчас, и закройте их одной кнопкой. " +
            "Закрытие необратимо: поставка уходит на площадку."

    /** статусная плашка готовности: всё упаковано / что-то отгрузить / ничего не отгружать. */
    const val PILL_READY = "Всё упаковано"
    const val PILL_NOTHING = "Нечего отгружать"
    const val PILL_PACKED_SUFFIX = "упаковано"

    const val READY_ALL = "Готовы к отгрузке"
    const val CLOSABLE_NOW = "Можно закрыть сейчас"
    const val GROUNDS_LABEL = "мест"

    const val NOT_PACKED_PREFIX = "не упаковано"
    const val NOT_PACKED_SUFFIX =
        "ещё не упаковано — при закрытии уедут в новую поставку, паковать их можно будет там"

    const val OF = "из"
    const val FULLY_PACKED = "полностью упаковано"
    const val NO_CLIENT = "Поставка"
    const val NO_PACKED = "в поставке нет упакованных заказов"

    const val PICK_ALL = "Отметить все, что можно закрыть"
    const val CLOSE_BUTTON = "Закрыть отмеченные"
    const val CLOSE_CTA = "Закрыть"
    const val CLOSE_WHY_EMPTY = "Отметьте хотя бы одну поставку"
    const val CLOSE_WHY_BLOCKED = "Эту поставку закрыть нельзя"
    const val CLOSE_BLOCKED_PREFIX = "Закрыть нельзя"

    const val CONFIRM_TITLE = "Закрыть отмеченные поставки?"
    const val CONFIRM_YES = "Да, закрыть"
    const val CONFIRM_NO = "Отмена"

    /**
     * Same wording as the closedOnWb branch of blockReason, which spells the text inline.
     */
    const val WB_CLOSED_NOTE =
        "Площадка уже закрыла поставку: закрывать нечего, ждёт учёта у менеджера."

    const val RESULT_NONE = "Ни одна поставка не закрыта"
    const val RESULT_CLOSED_PREFIX = "Закрыто"
    const val RESULT_FAILED_SUFFIX = "не закрыто"
    const val RESULT_ALREADY_CLOSED = "площадка уже закрыла эту поставку"
    const val RESULT_PARKED = "убрана из работы: закрывать было нечего"
    const val RESULT_OPERATION_LOST =
        "Ответ потерян; сверяем итог на сервере, чтобы не назвать закрытое открытым."
    const val RESULT_OPERATION_RUNNING =
        "Закрытие ещё идёт на сервере — это не мешает работать: итог появится здесь сам."
    const val RESULT_NOTE =
        "Закрытое уехало на площадку необратимо. Незакрытое осталось открытым — его можно " +
            "закрыть после того, как причину поправят."

    const val SCAN_HINT = "Сканируйте или введите номер поставки"
    const val SCAN_PLACEHOLDER = "Номер поставки (#57 или WB-GI-…)"
    const val SCAN_ACTION = "Найти"
    const val SCAN_EMPTY = "Введите номер поставки"
    const val SCAN_NOT_FOUND = "Поставки с таким номером в списке нет"

    const val NO_PRINTING_NOTE =
        "Печати на ТСД нет: QR-коды поставок и наклейки грузомест печатаются со станции отгрузки."

    /** Предупреждение про поставки через пункт выдачи, видимое до нажатия. */
    const val PVZ_WARNING =
        "Поставки через пункт выдачи закрывайте со станции: наклейки грузомест " +
            "печатаются только там."

    const val HANDOVER_TITLE = "Передача не отмечена"
    const val HANDOVER_WHY =
        "Эти поставки закрыты сегодня, но груз по ним ещё не отмечен переданным. " +
            "Закрытие поставки — это документы; отметка «передано» подтверждает, что товар забрали."
    const val HANDOVER_ACTION = "Отметить передачу"
    const val HANDOVER_CONFIRM =
        "Отметить передачу груза? Время и автор запишутся один раз, отменить отметку нельзя."
    const val HANDOVER_DONE = "Передача отмечена"
    const val HANDOVER_FAILED = "Не удалось отметить передачу"

    /** Пояснение под списком, когда показаны не все поставки. */
    fun truncatedNote(shown: Int, total: Int): String =
        if (total > shown)
            "Показаны $shown поставок из $total. Закройте отмеченные и обновите список — остальные появятся."
        else
            "Показаны не все поставки. Закройте отмеченные и обновите список."

    /** Имя платформы в списке. Неизвестное — как пришло, в верхнем регистре. */
    fun platformName(platform: String): String = when (platform.trim().lowercase()) {
        "wb" -> "WB"
        "ozon" -> "Ozon"
        "uzum" -> "Uzum"
        "kaspi" -> "Kaspi"
        else -> platform.trim().uppercase()
    }

    /** «Кто отгружает»: клиент, иначе имя поставки, иначе её номер. */
    fun title(supply: ShipoutSupply): String =
        supply.clientName.trim().ifEmpty { supply.name.trim() }
            .ifEmpty { "Поставка #${supply.id}" }

    /** «куда отгружает»: склад + номер поставки. */
    fun subtitle(supply: ShipoutSupply): String {
        // Without a warehouse only the tag remains: id 57 gives "поставка #57", and with warehouse
        // X it gives "X · поставка #57".
        val tag = "поставка #${supply.id}"
        val warehouse = supply.warehouse.trim()
        return if (warehouse.isNotEmpty()) "$warehouse · $tag" else tag
    }

    /**
     * Pairs the count with the plural form from ordersWord, e.g. 3 gives "3 заказа".
     */
    fun ordersLine(supply: ShipoutSupply): String =
        "${supply.totalOrders} ${ordersWord(supply.totalOrders)}"

    /**
     * Russian plural choice. The 11..14 test must run before the last-digit tests, or 11 would get
     * the singular and 12 the paucal form. Traces: 1 and 21 give заказ, 2 and 22 give заказа, 12
     * and 112 give заказов. A negative count yields a negative remainder and falls to заказов.
     */
    fun ordersWord(count: Int): String = when {
        count % 100 in 11..14 -> "заказов"
        count % 10 == 1 -> "заказ"
        count % 10 in 2..4 -> "заказа"
        else -> "заказов"
    }

    /**
     * readyToClose is tested first, so a fully ready supply shows PILL_READY even when closableNow
     * is also true. A closable but partly packed one shows e.g. "3 из 5 упаковано".
     */
    fun pill(supply: ShipoutSupply): String = when {
        supply.readyToClose -> PILL_READY
        supply.closableNow -> packedLine(supply)
        else -> PILL_NOTHING
    }

    /**
     * The numerator is shippableOrders, not a count derived from notPackedOrders.
     */
    fun packedLine(supply: ShipoutSupply): String =
        "${supply.shippableOrders} $OF ${supply.totalOrders} $PILL_PACKED_SUFFIX"

    /** поставку можно отметить, если её можно закрыть и площадка её ещё не закрыла. */
    fun selectable(supply: ShipoutSupply): Boolean = supply.closableNow && !supply.closedOnWb

    /** причина, почему поставку нельзя отметить; "" если можно. */
    fun blockReason(supply: ShipoutSupply): String = when {
        // Tested first so a supply the platform already closed reports that even when closableNow
        // is true, matching selectable, which also excludes it.
        supply.closedOnWb ->
            "Площадка уже закрыла поставку: закрывать нечего, ждёт учёта у менеджера."
        // An empty string here means the supply is selectable, since the closedOnWb case has
        // already returned.
        supply.closableNow -> ""
        // With totalOrders 3 the text ends "не упаковано 3 заказа.". With zero orders the shorter
        // sentence below is used.
        supply.totalOrders > 0 ->
            "Закрыть нельзя: в поставке нет упакованных заказов — не упаковано " +
                "${supply.totalOrders} ${ordersWord(supply.totalOrders)}."
        else ->
            "Закрыть нельзя: в поставке нет упакованных заказов."
    }

    /** пояснение о недосборе в закрываемой поставке; "" когда недосбора нет. */
    fun partialNote(supply: ShipoutSupply): String =
        if (supply.closableNow && !supply.readyToClose && supply.notPackedOrders > 0)
            "${supply.notPackedOrders} ${ordersWord(supply.notPackedOrders)} ещё не упаковано — при закрытии уедут в новую поставку, паковать их можно будет там."
        else ""

    /**
     * Одна строка готовности: если закрываемые совпадают по числу с полностью упакованными —
     * «Готовы к отгрузке», иначе «Можно закрыть сейчас» с числом полностью упакованных.
     */
    fun readinessLine(supplies: List<ShipoutSupply>): String {
        // An empty list yields "" rather than "0 из 0".
        if (supplies.isEmpty()) return ""
        val ready = supplies.count { it.readyToClose }
        val closable = supplies.count { it.closableNow }
        // Only the counts are compared. With 4 supplies, 2 ready and 3 closable the line reads
        // "Можно закрыть сейчас: 3 из 4 (полностью упаковано 2)". With equal counts it reads
        // "Готовы к отгрузке: 2 из 4".
        return if (ready == closable) {
            "Готовы к отгрузке: $ready из ${supplies.size}"
        } else {
            "Можно закрыть сейчас: $closable из ${supplies.size} (полностью упаковано $ready)"
        }
    }

    /** true, когда есть что отмечать и все такие поставки уже отмечены. */
    fun allClosablePicked(supplies: List<ShipoutSupply>, selected: Set<Int>): Boolean {
        // Candidates come from selectable, so platform-closed or unclosable supplies never keep
        // the result false, and extra ids in selected are ignored.
        val candidates = supplies.filter { selectable(it) }
        // With no candidates the result is false, so a list with nothing to pick never counts as
        // fully picked.
        return candidates.isNotEmpty() && candidates.all { it.id in selected }
    }

    /**
     * Zero or negative shows the bare label, and 2 shows "Закрыть отмеченные (2)".
     */
    fun closeButtonText(selectedCount: Int): String =
        if (selectedCount <= 0) CLOSE_BUTTON else "$CLOSE_BUTTON ($selectedCount)"

    /** почему кнопка закрытия не нажимается; "" = кнопка активна. */
    fun closeWhy(supplies: List<ShipoutSupply>, selected: Set<Int>): String = when {
        // An empty selection takes priority. Otherwise the first picked supply, in list order,
        // that fails selectable is named. Selected ids with no supply in the list are skipped, so
        // "" can come back for them.
        selected.isEmpty() -> CLOSE_WHY_EMPTY
        else -> supplies
            .filter { it.id in selected }
            .firstOrNull { !selectable(it) }
            ?.let { "Эту поставку закрыть нельзя: ${title(it)}" }
            ?: ""
    }

    /** подтверждение перед необратимым закрытием: имена всех отмеченных поставок. */
    fun confirmText(supplies: List<ShipoutSupply>, selected: Set<Int>): String {
        // Order follows supplies, not the set, and ids absent from supplies drop out, so the
        // header count covers only the supplies found.
        val list = supplies
            .filter { it.id in selected }
            .map { "· ${title(it)} — ${subtitle(it)}" }
        return buildString {
            // For two found supplies this gives "Закроются поставки (2):" followed by one bullet
            // line each.
            append("Закроются поставки (").append(list.size).append("):\n")
            append(list.joinToString("\n"))
            // This closing text repeats the last sentence of INTRO and the PVZ_WARNING wording
            // inline.
            append("\n\nЗакрытие необратимо: поставка уходит на площадку. ")
            append("Поставки через пункт выдачи закрывайте со станции: ")
            append("наклейки грузомест печатаются только там.")
        }
    }

    /**
     * closed == 0 is tested first, so RESULT_NONE wins even when failures exist. Requested 5,
     * closed 3, failed 2 gives "Закрыто 3 из 5, не закрыто 2".
     */
    fun resultTitle(requested: Int, closed: Int, failed: Int): String = when {
        closed == 0 -> RESULT_NONE
        failed == 0 -> "$RESULT_CLOSED_PREFIX $closed из $requested"
        else -> "$RESULT_CLOSED_PREFIX $closed из $requested, $RESULT_FAILED_SUFFIX $failed"
    }

    /** Строка итога закрытия одной поставки: имя и исход. */
    fun rowLine(row: ShipoutCloseRow): String {
        // Same fallback chain as title, built from the row's own fields and supplyId.
        val name = row.clientName.trim().ifEmpty { row.name.trim() }
            .ifEmpty { "Поставка #${row.supplyId}" }
        // Branch order matters: parked beats closed, and the already_resolved_elsewhere code beats
        // any detail text. The numeric code is shown only when no detail is present.
        return when {
            row.parked ->
                "· $name — убрана из работы: закрывать было нечего"
            row.closed ->
                "· $name — закрыта"
            row.recoveryCode == "already_resolved_elsewhere" ->
                "· $name — площадка уже закрыла эту поставку"
            row.detail.trim().isNotEmpty() ->
                "· $name — ${row.detail.trim()}"
            else ->
                "· $name — не закрыта (код ${row.code})"
        }
    }

    /**
     * One line per row, joined by newlines, and an empty list yields "".
     */
    fun resultBody(rows: List<ShipoutCloseRow>): String =
        rows.joinToString("\n") { rowLine(it) }

    /**
     * Only the three counters are used, and the operation's rows are not read here.
     */
    fun operationResult(operation: ShipoutOperation): String =
        resultTitle(operation.requested, operation.closed, operation.failed)

    /** Поиск поставки по вводу: число — по id, иначе по имени без регистра;
     *  null — не найдено (в т.ч. пустой ввод). */
    fun matchSupply(supplies: List<ShipoutSupply>, raw: String): ShipoutSupply? {
        // Inputs like "#57" and " # 57 " both reduce to "57". The second trim lets a space after
        // the hash still match.
        val query = raw.trim().removePrefix("#").trim()
        if (query.isEmpty()) return null
        // A numeric query searches ids only, so a supply whose name is all digits cannot be found
        // by name.
        val numeric = query.toIntOrNull()
        if (numeric != null) return supplies.firstOrNull { it.id == numeric }
        val needle = query.lowercase()
        // Exact whole-name match ignoring case, and the first one wins on duplicates. clientName
        // is not searched.
        return supplies.firstOrNull { it.name.trim().lowercase() == needle }
    }

    fun handoverMessage(supply: ShipoutSupply?): String {
        // who is null only for a null supply, since title always falls back to the id. In that
        // case the plain message is returned.
        val who = supply?.let { title(it) }
        return if (who.isNullOrBlank()) "Передача отмечена" else "Передача отмечена: $who"
    }
}
