/*
 * Turns the packing workstation's raw session data into what the screen shows: the current step,
 * prompts, order and marking lines, queue summaries and counters. It also builds the request
 * bodies for scans and other changes. Raw state strings are first parsed with state() into the
 * State enum. Nearly every other function then keys off that enum together with PackingOrder,
 * PackingMarking, PackingView, PackingQueue or PackingHandover values. The object holds no mutable
 * state, so its functions can be called in any order.
 */
package ru.elmelix.tds.core

import java.util.Locale

object PackingBoard {

    const val TITLE = "Упаковка V2"
    const val SUBTITLE = "Рабочее место упаковки: смена, заказ, марка, этикетка"
    const val NOT_LOGGED_IN = "Нужен вход в кабинет"

    const val ORDER_NONE = "Заказ не открыт"
    const val QUEUE_NONE = "Товар с таким штрихкодом не найден в ФБС"
    const val PRODUCT_FALLBACK = "Товар"
    const val ORDER_PREFIX = "Заказ"
    const val SUPPLY_WAREHOUSE = "Склад WB: "
    const val SUPPLY_UNKNOWN = "не указан"
    const val BOX_HINT_PREFIX = "В какую коробку: "
    const val SUPPLY_BASKET = "Корзина: "
    const val SUPPLY_BASKET_UNKNOWN = "не определена"
    const val ARTICLE_PREFIX = "Артикул WB: "
    const val SELLER_ARTICLE_PREFIX = "Артикул продавца: "
    const val DEADLINE_PREFIX = "Срок: "
    const val LABEL_TITLE = "Этикетка заказа"
    const val LABEL_PDF = "Этикетка в формате PDF — печатается на рабочем месте"
    const val LABEL_SUB = "Наклейте на коробку и отсканируйте QR"
    const val LABEL_NOT_READY = "Файл этикетки ещё не готов"
    const val PACKED_TITLE = "Заказ упакован"

    /**
     * Handover texts cover an order left open on this computer; HANDOVER_TAKE is also quoted
     * inside the handoverSub text, so renaming the button changes both.
     */
    const val HANDOVER_TAKE = "Этот заказ мой"
    const val HANDOVER_BUSY = "Этот заказ прямо сейчас закрывается на другом компьютере — подождите полминуты"
    const val PRINT_AGAIN = "Напечатать ещё раз"
    const val PACKED_AGAIN = "Упаковать следующий"
    const val STEP_PRODUCT = "Товар"
    const val STEP_MARKING = "Марка ЧЗ"
    const val STEP_PRINT = "Печать"
    const val STEP_CONFIRM = "Подтверждение"
    const val STEP_QR = "Заказ"
    const val WHAT_TO_DO_TITLE = "Что делать с товаром"

    /**
     * Button labels for the marking step; MARK_NONE is quoted verbatim inside several hints in
     * markingHint, so the two must be edited together.
     */
    const val MARK_ASK = "Марка есть — отсканировать"
    const val MARK_NONE = "Марки нет — печатать этикетку"
    const val MARK_CAPTURED = "Марка принята"
    const val CLOSE_WITHOUT_LABEL = "Завершить без этикетки"
    const val PRINT_DONE = "Этикетка напечатана"
    const val PRINT_NOT_PRINTED = "Не напечаталась"
    const val MARK_GTIN_MISMATCH = "Марка настоящая, но её GTIN не совпал с заказом — упаковку не заблокировали, это след"
    const val MARK_HINT_UNCERTAIN = "Категория товара не определена — марку спросили на всякий случай. Если на товаре есть DataMatrix — отсканируйте; если марки нет — нажмите «Марки нет — печатать этикетку», это будет записано"
    const val MARK_HINT_OPERATOR = "Шаг марки по вашей просьбе: отсканируйте DataMatrix с товара или нажмите «Марки нет — печатать этикетку»"
    const val MARK_HINT_WB_OPTIONAL = "Маркетплейс предлагает марку по этому заказу (необязательно). Если на товаре есть DataMatrix — отсканируйте; если марки нет — нажмите «Марки нет — печатать этикетку»"
    const val MARK_HINT_CATEGORY = " требует маркировку по закону — маркетплейс её не спрашивал"

    const val COUNTER_PACKED = "упаковано заказов"
    const val COUNTER_MARKS = "марок принято"
    const val COUNTER_ATTEMPT = "попыток печати"

    const val ABORT = "Остановить смену"
    const val ABORT_HINT = "Остановка смены называет причину — она останется в журнале"

    /**
     * Each raw value is the wire string the state arrives as; UNKNOWN is the fallback for anything
     * unrecognised.
     */
    enum class State(val raw: String) {
        AWAIT_PRODUCT("await_product"),
        AWAIT_MARKING("await_marking"),
        AWAIT_PRINT("await_print"),
        PREPARING_PRINT("preparing_print"),
        AWAIT_PRINT_RESULT("await_print_result"),
        AWAIT_ORDER_QR("await_order_qr"),
        CLOSING("closing"),
        CLOSED("closed"),
        ABORTED("aborted"),
        UNKNOWN("");
    }

    /**
     * Matching is exact after trimming, so a value such as "Await_Product" or an unknown state
     * becomes UNKNOWN rather than failing.
     */
    fun state(raw: String): State = State.entries.firstOrNull { it.raw == raw.trim() } ?: State.UNKNOWN

    fun prompt(state: State): String = when (state) {
        State.AWAIT_PRODUCT -> "Отсканируйте товар"
        State.AWAIT_MARKING -> "Отсканируйте DataMatrix"
        State.AWAIT_PRINT -> "Готовим этикетку…"
        State.PREPARING_PRINT -> "Восстанавливаем печать…"
        State.AWAIT_PRINT_RESULT -> "Печатаем этикетку…"
        State.AWAIT_ORDER_QR -> "Отсканируйте QR или штрихкод этикетки этого заказа"
        State.CLOSING -> "Повторно отсканируйте QR или штрихкод этикетки"
        State.CLOSED -> "Заказ упакован"
        State.ABORTED -> "Сессия остановлена"
        State.UNKNOWN -> "Операция остановлена"
    }

    /**
     * IGNORED means the screen should not send the scan anywhere and should show scanIgnoredHint
     * instead.
     */
    enum class ScanTarget { PRODUCT, MARKING, ORDER_QR, IGNORED }

    /**
     * A scan in CLOSED is routed to PRODUCT so the next item starts a new order without an extra
     * action. AWAIT_PRINT_RESULT already accepts the order QR, so the operator can confirm
     * printing by scanning the label.
     */
    fun scanTarget(state: State): ScanTarget = when (state) {
        State.AWAIT_PRODUCT -> ScanTarget.PRODUCT
        State.AWAIT_MARKING -> ScanTarget.MARKING
        State.AWAIT_PRINT_RESULT -> ScanTarget.ORDER_QR
        State.AWAIT_ORDER_QR, State.CLOSING -> ScanTarget.ORDER_QR
        State.CLOSED -> ScanTarget.PRODUCT
        else -> ScanTarget.IGNORED
    }

    /**
     * Only AWAIT_PRINT, PREPARING_PRINT, ABORTED and UNKNOWN reach this through scanTarget. The
     * CLOSED branch applies only if a caller shows it directly.
     */
    fun scanIgnoredHint(state: State): String = when (state) {
        State.AWAIT_PRINT, State.PREPARING_PRINT -> prompt(state)
        State.CLOSED -> "Заказ уже упакован — отсканируйте следующий товар"
        State.ABORTED -> "Смена остановлена — начните новую"
        else -> prompt(state)
    }

    /**
     * The marking step is inserted only when required, giving five steps or four. stepIndex finds
     * steps by label text, so the labels in this list must stay distinct.
     */
    fun steps(markingRequired: Boolean): List<String> =
        if (markingRequired) listOf(STEP_PRODUCT, STEP_MARKING, STEP_PRINT, STEP_CONFIRM, STEP_QR)
        else listOf(STEP_PRODUCT, STEP_PRINT, STEP_CONFIRM, STEP_QR)

    /**
     * Several states share one step, since both print states map to Print. A label missing from
     * the list gives indexOf -1, which is raised to 0. For example, AWAIT_MARKING with
     * markingRequired false shows as the first step.
     */
    fun stepIndex(state: State, markingRequired: Boolean): Int {
        val list = steps(markingRequired)
        val target = when (state) {
            State.AWAIT_PRODUCT -> STEP_PRODUCT
            State.AWAIT_MARKING -> STEP_MARKING
            State.AWAIT_PRINT, State.PREPARING_PRINT -> STEP_PRINT
            State.AWAIT_PRINT_RESULT -> STEP_CONFIRM
            State.AWAIT_ORDER_QR, State.CLOSING, State.CLOSED -> STEP_QR
            else -> STEP_PRODUCT
        }
        return list.indexOf(target).coerceAtLeast(0)
    }

    /**
     * The index is zero-based, hence the +1. For example, AWAIT_PRINT_RESULT without marking gives
     * index 2, shown as "Шаг 3 из 4".
     */
    fun stepLabel(state: State, markingRequired: Boolean): String {
        val list = steps(markingRequired)
        return if (state == State.CLOSED) "Готово — все ${list.size} шагов"
        else "Шаг ${stepIndex(state, markingRequired) + 1} из ${list.size}"
    }

    /**
     * Steps before the current one get a check mark and the rest show their 1-based number; CLOSED
     * marks every step. Example with marking in AWAIT_PRINT_RESULT: current is 3, giving "✓ Товар
     * ✓ Марка ЧЗ  ✓ Печать  4 Подтверждение  5 Заказ".
     */
    fun stepList(state: State, markingRequired: Boolean): String {
        val list = steps(markingRequired)
        val current = stepIndex(state, markingRequired)
        val done = state == State.CLOSED
        return list.mapIndexed { index, label ->
            val mark = if (done || index < current) "✓" else (index + 1).toString()
            "$mark $label"
        }.joinToString("  ")
    }

    /**
     * The order number falls back from wbOrderId to externalId, then to the numeric id. A null
     * order, or all three empty, yields "".
     */
    fun orderNumber(order: PackingOrder?): String {
        if (order == null) return ""
        return order.wbOrderId.trim().ifEmpty { order.externalId.trim() }
            .ifEmpty { order.id?.toString().orEmpty() }
    }

    /**
     * A blank result from orderNumber reads as "no order open" instead of a bare prefix.
     */
    fun orderNumberLine(order: PackingOrder?): String {
        val number = orderNumber(order)
        return if (number.isEmpty()) ORDER_NONE else "$ORDER_PREFIX $number"
    }

    /**
     * Article, seller-article and deadline lines below return "" when the value is blank, so
     * callers can hide the row.
     */
    fun orderTitle(order: PackingOrder?): String =
        order?.productName?.trim().orEmpty().ifEmpty { PRODUCT_FALLBACK }

    fun orderArticleLine(order: PackingOrder?): String {
        val article = order?.article?.trim().orEmpty()
        return if (article.isEmpty()) "" else "$ARTICLE_PREFIX$article"
    }

    fun orderSellerArticleLine(order: PackingOrder?): String {
        val article = order?.sellerArticle?.trim().orEmpty()
        return if (article.isEmpty()) "" else "$SELLER_ARTICLE_PREFIX$article"
    }

    fun deadlineLine(order: PackingOrder?): String {
        val label = order?.deadline?.label?.trim().orEmpty()
        return if (label.isEmpty()) "" else "$DEADLINE_PREFIX$label"
    }

    fun deadlineLevel(order: PackingOrder?): String =
        order?.deadline?.level?.trim().orEmpty()

    /**
     * Unlike the optional lines, warehouse and basket always render, with a placeholder when the
     * value is blank.
     */
    fun supplyWarehouseLine(warehouse: String): String {
        val value = warehouse.trim()
        return "$SUPPLY_WAREHOUSE${value.ifEmpty { SUPPLY_UNKNOWN }}"
    }

    fun supplyBasketLine(basket: String): String {
        val value = basket.trim()
        return "$SUPPLY_BASKET${value.ifEmpty { SUPPLY_BASKET_UNKNOWN }}"
    }

    /**
     * The prefix is added only when boxHintLabel produced text.
     */
    fun boxHintLine(hint: String): String {
        val value = boxHintLabel(hint)
        return if (value.isEmpty()) "" else "$BOX_HINT_PREFIX$value"
    }

    // The hint is either plain text or a JSON object with "label" and "letter" fields.
    fun boxHintLabel(hint: String): String {
        // Text not starting with "{" is used as is. For JSON, {"label":"Left","letter":"B"} gives
        // "Left (B)", and either field alone is returned alone.
        val raw = hint.trim()
        if (raw.isEmpty()) return ""
        if (!raw.startsWith("{")) return raw
        val label = jsonString(raw, "label").trim()
        val letter = jsonString(raw, "letter").trim()
        return when {
            label.isNotEmpty() && letter.isNotEmpty() -> "$label ($letter)"
            label.isNotEmpty() -> label
            else -> letter
        }
    }

    // Minimal extraction of a string field from flat JSON; an unterminated value yields "".
    private fun jsonString(raw: String, name: String): String {
        // Finds the first occurrence of the quoted field name, skips to the colon and optional
        // whitespace, and reads only a string value. Numbers, null or nested objects give "".
        val marker = "\"$name\""
        val markerIndex = raw.indexOf(marker)
        if (markerIndex < 0) return ""
        val colon = raw.indexOf(':', markerIndex + marker.length)
        if (colon < 0) return ""
        var index = colon + 1
        while (index < raw.length && raw[index].isWhitespace()) index++
        if (index >= raw.length || raw[index] != '"') return ""
        index++
        val out = StringBuilder()
        while (index < raw.length) {
            val ch = raw[index]
            // A backslash consumes the next character as an escape. Unknown escapes such as \" or
            // \\ keep the escaped character.
            if (ch == '\\' && index + 1 < raw.length) {
                val next = raw[index + 1]
                when (next) {
                    'n' -> out.append('\n')
                    't' -> out.append('\t')
                    'r' -> out.append('\r')
                    'b' -> out.append('\b')
                    'f' -> out.append('\u000C')
                    'u' -> {
                        if (index + 5 >= raw.length) return out.toString()
                        val hex = raw.substring(index + 2, index + 6)
                        hex.toIntOrNull(16)?.let { out.append(it.toChar()) }
                        index += 4
                    }
                    else -> out.append(next)
                }
                index += 2
                continue
            }
            // The first unescaped quote ends the value. Running off the end without one returns
            // "".
            if (ch == '"') return out.toString()
            out.append(ch)
            index++
        }
        return ""
    }

    /**
     * Precedence is captured, then a known category, operator request, optional marketplace offer,
     * and uncertain category. Only the first matching condition gives the text, and none matching
     * yields "".
     */
    fun markingHint(marking: PackingMarking): String {
        val category = marking.categoryLabel.trim()
        return when {
            marking.captured -> MARK_CAPTURED
            category.isNotEmpty() ->
                "Категория «$category» требует маркировку по закону — маркетплейс её не спрашивал"
            marking.operatorRequested ->
                "Шаг марки по вашей просьбе: отсканируйте DataMatrix с товара или нажмите «Марки нет — печатать этикетку»"
            marking.wbOptional ->
                "Маркетплейс предлагает марку по этому заказу (необязательно). Если на товаре есть DataMatrix — отсканируйте; если марки нет — нажмите «Марки нет — печатать этикетку»"
            marking.categoryUncertain ->
                "Категория товара не определена — марку спросили на всякий случай. Если на товаре есть DataMatrix — отсканируйте; если марки нет — нажмите «Марки нет — печатать этикетку», это будет записано"
            else -> ""
        }
    }

    /**
     * operatorRequested does not show the step on its own; only required, categoryUncertain or
     * wbOptional does.
     */
    fun markingStepShown(marking: PackingMarking): Boolean =
        marking.required || marking.categoryUncertain || marking.wbOptional

    /**
     * Offers a late mark only while printing is pending or unconfirmed, and only if no mark was
     * captured and printing has not succeeded.
     */
    fun canAskMark(view: PackingView): Boolean = !view.terminal && !view.print.succeeded &&
        !view.marking.captured &&
        (view.state == State.AWAIT_PRINT || view.state == State.AWAIT_PRINT_RESULT)

    /**
     * Skipping is offered only in AWAIT_MARKING and never when the mark is required.
     */
    fun canSkipMark(view: PackingView): Boolean =
        view.state == State.AWAIT_MARKING && !view.marking.required

    /**
     * Shown only after a print error flagged retryable, while still in AWAIT_PRINT.
     */
    fun canCloseWithoutLabel(view: PackingView): Boolean =
        !view.terminal && view.state == State.AWAIT_PRINT && view.print.lastErrorRetryable

    /**
     * A non-blank print error overrides every state text, including CLOSED and ABORTED.
     */
    fun printStatusLine(view: PackingView): String {
        val error = view.print.lastErrorMessage.trim()
        if (error.isNotEmpty()) return error
        return when (view.state) {
            State.AWAIT_PRINT -> "Файл этикетки ещё не готов"
            State.PREPARING_PRINT -> "Восстанавливаем печать…"
            State.AWAIT_PRINT_RESULT ->
                if (view.print.succeeded) "Этикетка напечатана" else "Этикетка готова — проверьте принтер"
            State.AWAIT_ORDER_QR, State.CLOSING -> "Наклейте на коробку и отсканируйте QR"
            State.CLOSED -> "Заказ упакован"
            State.ABORTED -> "Сессия остановлена"
            else -> ""
        }
    }

    /**
     * The label panel needs an open order and is limited to the two QR-scanning states.
     */
    fun labelPanelShown(view: PackingView): Boolean =
        !view.terminal && view.order != null &&
            (view.state == State.AWAIT_ORDER_QR || view.state == State.CLOSING)

    fun refusalReason(message: String): String = message.trim()

    fun refusalNote(note: String): String = note.trim()

    fun refusalWhatToDo(todo: String): String = todo.trim()

    /**
     * The number part, including "№", is left out when the number is blank.
     */
    fun handoverTitle(handover: PackingHandover): String {
        val number = handover.orderNumber.trim()
        return "На этом компьютере остался незакрытый заказ${if (number.isEmpty()) "" else " № $number"}."
    }

    /**
     * Product and starter name each add a sentence only when present; the closing advice and
     * button reference are always included.
     */
    fun handoverSub(handover: PackingHandover): String {
        val product = handover.productName.trim()
        val user = handover.userName.trim()
        val who = if (user.isEmpty()) "" else "Его начал(а) $user. "
        val what = if (product.isEmpty()) "" else "$product. "
        return "$what${who}Работать это не мешает: сканируйте товар как обычно." +
            " Если заказ ваш — нажмите «$HANDOVER_TAKE»."
    }

    /**
     * The cells come in a fixed order: packed, marks, print attempts.
     */
    fun counters(packed: Int, marks: Int, attempts: Int): List<PackingBoard.Cell> = listOf(
        PackingBoard.Cell(packed, COUNTER_PACKED),
        PackingBoard.Cell(marks, COUNTER_MARKS),
        PackingBoard.Cell(attempts, COUNTER_ATTEMPT),
    )

    data class Cell(val value: Int, val label: String)

    /**
     * A blank number drops to a generic "packed" line instead of leaving a gap.
     */
    fun packedLine(number: String): String {
        val trimmed = number.trim()
        return "✓ " + if (trimmed.isEmpty()) "Заказ упакован" else "Заказ $trimmed упакован"
    }

    /**
     * When nothing was found, the server message is preferred, then QUEUE_NONE. Otherwise, for
     * example, orders 3 and packable 1 give "На этот товар 3 заказа · к печати 1".
     */
    fun queueLine(queue: PackingQueue): String {
        if (!queue.found) return queue.message.trim().ifEmpty { QUEUE_NONE }
        val orders = queue.orders
        val packable = queue.counts.packable
        return if (orders <= 0) "На этот товар заказов нет"
        else "На этот товар $orders ${ordersWord(orders)} · к печати $packable"
    }

    /**
     * Only positive counts and the truncated flag are listed, so this can be "" even when the item
     * was found.
     */
    fun queueMetaLine(queue: PackingQueue): String {
        if (!queue.found) return ""
        val parts = buildList {
            if (queue.counts.marking > 0) add("с маркой ЧЗ: ${queue.counts.marking}")
            if (queue.counts.upstream > 0) add("не в сборке: ${queue.counts.upstream}")
            if (queue.counts.blocked > 0) add("требует решения: ${queue.counts.blocked}")
            if (queue.truncated) add("список обрезан")
        }
        return parts.joinToString(" · ")
    }

    /**
     * Russian plural form: checking 11..19 first makes 11, 12 and 112 take "заказов". After that,
     * 1, 21 and 101 give "заказ", 2–4 and 22 give "заказа", and 0, 5 and 25 give "заказов".
     */
    fun ordersWord(count: Int): String = when {
        count % 100 in 11..19 -> "заказов"
        count % 10 == 1 -> "заказ"
        count % 10 in 2..4 -> "заказа"
        else -> "заказов"
    }

    /**
     * Both parts are trimmed before joining, so " scan " and "7" give "scan-7".
     */
    fun operationId(prefix: String, key: String): String = "${prefix.trim()}-${key.trim()}"

    /**
     * linkedMapOf keeps the key order for serialisation. The map is mutable so scanBody can add
     * fields to it.
     */
    fun mutationBody(operationId: String, expectedVersion: Int): MutableMap<String, Any> =
        linkedMapOf("operationId" to operationId, "expectedVersion" to expectedVersion)

    fun scanBody(operationId: String, expectedVersion: Int, value: String, supplyId: Int? = null): Map<String, Any> {
        val body = mutationBody(operationId, expectedVersion)
        body["value"] = value.trim()
        // supplyId is sent only when positive; null, zero or negative values leave the key out
        // entirely.
        if (supplyId != null && supplyId > 0) body["supplyId"] = supplyId
        return body
    }

    fun shortSession(sessionId: String): String {
        val id = sessionId.trim()
        if (id.isEmpty()) return ""
        // Only the first eight characters are shown, and shorter ids appear whole.
        return "Смена ${id.take(8)}"
    }

    /**
     * Each part is added only if non-blank, so an empty number and hint give "".
     */
    fun historyMeta(number: String, boxHint: String): String {
        val parts = buildList {
            number.trim().takeIf { it.isNotEmpty() }?.let { add("$ORDER_PREFIX $it") }
            boxHintLabel(boxHint).takeIf { it.isNotEmpty() }?.let { add(it) }
        }
        return parts.joinToString(" · ")
    }

    /**
     * Locale.US keeps ASCII digits regardless of the device locale, for example 5 gives "5 шт".
     */
    fun units(count: Int): String = String.format(Locale.US, "%d шт", count)
}
