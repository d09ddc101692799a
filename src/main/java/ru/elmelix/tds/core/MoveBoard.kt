/*
 * Turns move-screen data (places, items, scans and history entries) into the Russian text the
 * screen shows, and checks typed quantities. Every member is a pure function of its arguments and
 * the constants. The only shared state is the MOSCOW zone and two compiled regexes. Most text
 * helpers trim fields and fall back to placeholder constants when a field is blank, while a few
 * return an empty string to mean there is nothing to show. Timestamps go through moscowTime, which
 * uses the private millis parser to get epoch milliseconds and then prints hours and minutes on
 * the Moscow clock.
 */
package ru.elmelix.tds.core

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/** Presentation helpers for the «Перемещение» screen. */
object MoveBoard {
    /**
     * One counter tile, a number paired with its caption, as built by counters.
     */
    data class Cell(val value: Int, val label: String)

    const val TITLE = "Перемещение"
    const val MOSCOW_SUFFIX = "МСК"
    const val NO_CLIENT = "Клиент"
    const val NO_ADDRESS = "—"
    const val NO_BARCODE = "ШК не задан"
    const val UNNAMED = "Товар без названия"
    const val NOT_IN_CELL = "не в ячейке (например, в буфере)"
    const val NOW_IN = "Сейчас лежит: "
    const val HISTORY_TITLE = "Последние перемещения"
    const val HISTORY_EMPTY = "Пока пусто."
    const val HISTORY_LIMIT = 8
    const val ARROW = " → "

    const val SUCCESS_TITLE_WHOLE = "Перемещено"
    const val SUCCESS_TITLE_PARTIAL = "Перенесено"
    const val SUCCESS_AGAIN = "Переместить ещё один"
    const val SUCCESS_INTO_CELL = "ячейка "
    const val COUNTER_MOVED = "перемещено"
    const val COUNTER_ITEMS = "разложено позиций"
    const val COUNTER_IN_BOX = "позиций в коробе"

    const val SUBTITLE_STEP1 = "Шаг 1 из 2 — сканируйте короб / паллету"
    const val SUBTITLE_CARD = "Короб найден — проверьте адрес"
    const val SUBTITLE_STEP2 = "Шаг 2 из 2 — ячейка (CELL) или короб (STR) для части товара"
    const val SUBTITLE_ITEM = "Выберите товар и количество"
    const val SUBTITLE_DONE = "Готово"

    const val STEP1_DONE = "1. Короб отсканирован."
    const val STEP2_WHOLE = "Отсканируйте, куда переставить: штрихкод ячейки (CELL-XXXXXX) — короб переедет целиком. Или штрихкод ДРУГОГО короба (STR-XXXXXX) — тогда можно переложить в него только ЧАСТЬ товара."
    const val STEP2_ITEM = "Отсканируйте ячейку, куда положить выбранный товар — штрихкод ячейки (CELL-XXXXXX) или адрес (например А-2-3-1)."

    const val NOT_LOGGED_IN = "Нужен вход в кабинет"
    const val NOT_PALLET = " — это не похоже на ШК короба (нужен STR-XXXXXX)."
    const val NOT_FOUND_TOAST = "не найден — попробуйте ещё раз."
    const val NOT_FOUND_ADVICE = "Такого штрихкода нет в базе склада. Что делать:\n1. Сверьте номер на наклейке и наберите его вручную в поле ниже.\n2. Если короб ещё не размещали — он в очереди раздела «Размещение», там его и ставят в ячейку.\n3. Наклейка затёрта или не читается — позовите старшего смены, короб нужно перемаркировать."
    const val TARGET_NOT_FOUND = "не найден. Проверьте штрихкод"
    const val NEEDS_CODE = "Отсканируйте или введите код"
    const val SAME_BOX = "Источник и приёмник — один и тот же короб. Отсканируйте другой"
    const val SCAN_HINT = "Отсканируйте короб или паллету — или введите ШК вручную"
    const val MANUAL_PALLET_PLACEHOLDER = "Или введите ШК короба (STR-1000001)"
    const val MANUAL_CELL_PLACEHOLDER = "Адрес ячейки (А-2-3-1) или ШК короба (STR-1000002)"

    const val BUTTON_MOVE = "Переместить"
    const val BUTTON_MOVE_SUB = "Весь короб — в другое место"
    const val BUTTON_ITEMS = "Разложить товары по ячейкам"
    const val BUTTON_ITEMS_SUB = "По одному товару — в разные ячейки или короба"
    const val CANCEL = "Отмена"
    const val CANCEL_MOVE = "Отменить перемещение"
    const val CHOICE_BANNER = "Весь короб переезжает целиком, или из него нужно только часть товара, по разным местам? Выберите ниже."

    const val ITEM_TITLE = "Перенос части товара"
    const val ITEM_FROM = "Из"
    const val ITEM_PICK = "Выберите товар, который сейчас понесёте к ячейке."
    const val ITEM_PROGRESS = "Разложено позиций: %d. Выберите следующий товар или нажмите «Готово»."
    const val ITEM_QTY_LABEL = "Сколько перенести (доступно %d шт.):"
    const val ITEM_QTY_SUFFIX = " шт."
    const val ITEM_CONFIRM = "Перенести"
    const val ITEM_CONFIRM_CELL = "Выбрать ячейку →"
    const val ITEM_FINISH = "Готово с этим коробом"
    const val ITEM_DONE = "Готово: разложено позиций из %s — %d"
    const val ITEM_OTHER_CLIENT = "Внимание: этот короб принадлежит другому клиенту"
    const val ITEM_OTHER_CLIENT_NAMED = "Перенос всё равно разрешён."
    const val NO_ITEMS_TRANSFER = "В этом коробе нет товарных позиций — переносить нечего"
    const val NO_ITEMS_LAYOUT = "В этом коробе нет товарных позиций — раскладывать нечего"
    const val QTY_ZERO = "Укажите количество больше нуля"
    const val QTY_TOO_MANY = "Нельзя перенести больше, чем есть в коробе (%d шт.)"

    const val BANNER_HOW = "Отсканируйте штрихкод короба или паллеты (STR-XXXXXX) — увидите, в какой ячейке он сейчас, и переставите в новую."
    const val BANNER_VS = "Короб только приняли и он пока нигде не стоит? Это «Размещение» — соседний пункт меню «Склад»."
    const val BANNER_WHAT = "Перемещение — это когда короб УЖЕ лежит в ячейке, а надо перенести его в другую."

    /**
     * Every displayed time is rendered in this zone whatever the device zone is; the zone
     * parameters elsewhere only decide how timestamps without an offset are read.
     */
    val MOSCOW: TimeZone = TimeZone.getTimeZone("Europe/Moscow")
    /**
     * Groups 1–5 are year, month, day, hour and minute, group 6 is optional seconds, and group 7
     * is the offset ("Z", or a sign, two hour digits, an optional colon and two minute digits);
     * fractional seconds are matched but not captured, and date and time may be split by "T" or a
     * space.
     */
    private val ISO = Regex("""^(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2})(?::(\d{2}))?(?:\.\d+)?(Z|[+-]\d{2}:?\d{2})?$""")

    /** True if `code` looks like a pallet STR code (`STR-` + ≥6 digits). */
    fun isPalletCode(code: String): Boolean = PALLET_RE.matches(code.trim())

    fun addressLine(place: MovePlace): String {
        // A blank or whitespace-only address is shown as NOT_IN_CELL, the case of a box that sits
        // somewhere other than a cell.
        val addr = place.locationAddress.trim().ifEmpty { NOT_IN_CELL }
        return "Сейчас лежит: $addr"
    }

    /**
     * A null place, a null address and a blank address all end up as NOT_IN_CELL, so stepOneLine
     * can pass a null place safely.
     */
    fun address(place: MovePlace?): String {
        return place?.locationAddress?.trim().orEmpty().ifEmpty { NOT_IN_CELL }
    }

    fun clientLine(place: MovePlace): String {
        val name = place.clientName.trim()
        if (name.isNotEmpty()) return name
        // Without a name the client id is shown instead; with neither, the result is an empty
        // string.
        return place.clientId?.let { "Клиент #$it" }.orEmpty()
    }

    fun countersLine(place: MovePlace): String {
        val items = place.items.size
        // A positive place.quantity wins; otherwise the item quantities are summed, e.g. quantity
        // 0 with items of 3 and 5 gives "2 поз. · 8 шт". The position count is always the list
        // size.
        val qty = if (place.quantity > 0) place.quantity else place.items.sumOf { it.quantity }
        return "$items поз. · $qty шт"
    }

    /**
     * Tries the product name first, then the article, then UNNAMED.
     */
    fun itemTitle(item: MoveItem): String {
        val name = item.productName.trim()
        if (name.isNotEmpty()) return name
        val article = item.article.trim()
        return if (article.isEmpty()) UNNAMED else article
    }

    fun itemBarcodeLine(item: MoveItem): String {
        val barcode = item.barcode.trim()
        return if (barcode.isEmpty()) NO_BARCODE else "ШК: $barcode"
    }

    fun itemMetaLine(item: MoveItem): String {
        // Only fields that are not blank are added, trimmed; when all three are blank the result
        // is an empty string.
        val parts = buildList {
            if (item.article.trim().isNotEmpty()) add("Арт: ${item.article.trim()}")
            if (item.color.trim().isNotEmpty()) add("Цвет: ${item.color.trim()}")
            if (item.size.trim().isNotEmpty()) add("Размер: ${item.size.trim()}")
        }
        return parts.joinToString(" · ")
    }

    fun itemQtyLine(item: MoveItem): String = "${item.quantity} шт"

    fun stepOneLine(place: MovePlace?): String =
        "1. Короб отсканирован. Сейчас в ${address(place)}."

    fun stepTwoLine(toCell: Boolean, item: MoveItem? = null, qty: Int = 0): String {
        // For a whole-box move the item and qty arguments are ignored; for the to-cell case the
        // selected item's title and quantity are appended.
        return if (!toCell) {
            "Отсканируйте, куда переставить: штрихкод ячейки (CELL-XXXXXX) — короб переедет целиком. Или штрихкод ДРУГОГО короба (STR-XXXXXX) — тогда можно переложить в него только ЧАСТЬ товара."
        } else {
            // A null item is replaced by a default-constructed MoveItem so itemTitle can still
            // produce a title.
            val title = itemTitle(item ?: MoveItem())
            "Отсканируйте ячейку, куда положить выбранный товар — штрихкод ячейки (CELL-XXXXXX) или адрес (например А-2-3-1). Сейчас: $title · $qty шт."
        }
    }

    fun stepTwoTitle(barcode: String): String {
        // A blank barcode drops the suffix and leaves the bare screen title.
        return if (barcode.isBlank()) "Перемещение" else "Перемещение $barcode"
    }

    fun notPalletMessage(code: String): String =
        "«$code» — это не похоже на ШК короба (нужен STR-XXXXXX)."

    fun notFoundToast(code: String): String = "Короб $code не найден — попробуйте ещё раз."

    fun notFoundTitle(code: String): String = "Короб $code не найден"

    fun targetNotFound(code: String): String =
        "Короб-приёмник $code не найден. Проверьте штрихкод"

    fun scanFailureMessage(scan: MoveScan?): String {
        val message = scan?.message?.trim()
        // A null scan, a null message and a blank message all give the generic fallback text.
        return if (message.isNullOrEmpty()) "Короб не прочитан" else message
    }

    fun otherClientWarning(source: MovePlace?, target: MovePlace?): String {
        // A warning appears only when both places carry a client id and the ids differ; a missing
        // id on either side gives an empty string.
        val a = source?.clientId ?: return ""
        val b = target?.clientId ?: return ""
        if (a == b) return ""
        // The target's client name, when present, is added after a colon.
        val name = target.clientName.trim()
        return if (name.isEmpty()) {
            "Внимание: этот короб принадлежит другому клиенту. Перенос всё равно разрешён."
        } else {
            "Внимание: этот короб принадлежит другому клиенту: $name. Перенос всё равно разрешён."
        }
    }

    /**
     * Locale.US keeps the %d digits ASCII whatever the device locale is.
     */
    fun qtyLabel(max: Int): String = String.format(Locale.US, "Сколько перенести (доступно %d шт.):", max)

    /** Clamp a typed quantity into 0…max; unparsable input gives 0. */
    fun pickedQty(raw: String, max: Int): Int =
        (raw.trim().toIntOrNull() ?: 0).coerceIn(0, max.coerceAtLeast(0))

    /** Empty string when the quantity is valid, else the error to show. */
    fun qtyError(raw: String, max: Int): String {
        // Parses like pickedQty but does not clamp: unparsable or empty input counts as 0 and hits
        // QTY_ZERO, and raw "7" with max 5 gives the QTY_TOO_MANY text with 5, where pickedQty
        // would return 5.
        val n = raw.trim().toIntOrNull() ?: 0
        return when {
            n < 1 -> QTY_ZERO
            n > max -> String.format(Locale.US, QTY_TOO_MANY, max)
            else -> ""
        }
    }

    fun confirmLabel(toCell: Boolean): String = if (toCell) "Выбрать ячейку →" else "Перенести"

    /**
     * Zero or a negative count shows the pick prompt; a positive count shows progress, e.g. 3
     * gives "Разложено позиций: 3. …".
     */
    fun progressLine(count: Int): String =
        if (count <= 0) "Выберите товар, который сейчас понесёте к ячейке."
        else String.format(Locale.US, "Разложено позиций: %d. Выберите следующий товар или нажмите «Готово».", count)

    /**
     * A blank barcode is replaced by a dash so the sentence keeps its shape.
     */
    fun finishToast(barcode: String, count: Int): String =
        String.format(Locale.US, "Готово: разложено позиций из %s — %d", barcode.ifBlank { "—" }, count)

    fun successTitle(kind: MoveKind): String =
        if (kind == MoveKind.WHOLE_BOX) SUCCESS_TITLE_WHOLE else SUCCESS_TITLE_PARTIAL

    fun successHeadline(entry: MoveHistoryEntry): String {
        // A whole-box move is headed by the box barcode; item moves are headed by quantity and
        // product name, e.g. "2 шт. «Name»".
        return if (entry.kind == MoveKind.WHOLE_BOX) entry.barcode.ifBlank { NO_ADDRESS }
        else "${entry.quantity} шт. «${entry.productName.ifBlank { UNNAMED }}»"
    }

    fun successFrom(entry: MoveHistoryEntry): String {
        // For item moves the source shown is the source box barcode, not fromAddress.
        return when (entry.kind) {
            MoveKind.WHOLE_BOX -> entry.fromAddress.ifBlank { NO_ADDRESS }
            MoveKind.ITEM_TO_BOX -> entry.barcode.ifBlank { NO_ADDRESS }
            MoveKind.ITEM_TO_CELL -> entry.barcode.ifBlank { NO_ADDRESS }
        }
    }

    fun successTo(entry: MoveHistoryEntry): String {
        return when (entry.kind) {
            MoveKind.WHOLE_BOX -> entry.toAddress.ifBlank { NO_ADDRESS }
            MoveKind.ITEM_TO_BOX -> entry.toAddress.ifBlank { NO_ADDRESS }
            // A move into a cell gets the SUCCESS_INTO_CELL prefix before the address.
            MoveKind.ITEM_TO_CELL -> SUCCESS_INTO_CELL + entry.toAddress.ifBlank { NO_ADDRESS }
        }
    }

    fun historyLine(entry: MoveHistoryEntry): String {
        val subject = if (entry.kind == MoveKind.WHOLE_BOX) entry.barcode
        else "${entry.quantity} шт. «${entry.productName.ifBlank { UNNAMED }}»"
        // The destination is built by successTo, so the history and the success screen show the
        // same target text.
        return "✓ $subject → ${successTo(entry)}"
    }

    fun historyMeta(entry: MoveHistoryEntry, zone: TimeZone = TimeZone.getDefault()): String {
        // Each part appears only when present; a timestamp that cannot be parsed drops the time,
        // and if both parts are missing the line is empty.
        val parts = buildList {
            if (entry.fromAddress.trim().isNotEmpty()) add("из ${entry.fromAddress.trim()}")
            val time = moscowTime(entry.at, zone)
            if (time.isNotEmpty()) add("$time $MOSCOW_SUFFIX")
        }
        return parts.joinToString(" · ")
    }

    /**
     * The order is fixed: moved, then laid out, then in the box.
     */
    fun counters(moved: Int, items: Int, inBox: Int): List<Cell> = listOf(
        Cell(moved, COUNTER_MOVED),
        Cell(items, COUNTER_ITEMS),
        Cell(inBox, COUNTER_IN_BOX),
    )

    /**
     * The zone argument only sets how a timestamp without an offset is read; the output is always
     * on the Moscow clock, so with Moscow at UTC+3 a value of 09:15Z prints as "12:15".
     */
    fun moscowTime(iso: String, zone: TimeZone = TimeZone.getDefault()): String {
        val epochMs = millis(iso, zone) ?: return ""
        // Unparsable input has already returned an empty string above.
        val cal = GregorianCalendar(MOSCOW, Locale.US).apply { timeInMillis = epochMs }
        return String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
    }

    /**
     * Anchored at both ends and case-insensitive, so "str-123456" matches but "STR-12345" and
     * "xSTR-123456" do not.
     */
    private val PALLET_RE = Regex("""^STR-\d{6,}$""", RegexOption.IGNORE_CASE)

    // ISO-8601 parser (fractional-second tolerant); timestamps without an offset are read in `zone`.
    private fun millis(iso: String, zone: TimeZone): Long? {
        val value = iso.trim()
        // A blank input or one that does not match gives null, which moscowTime turns into an
        // empty string.
        if (value.isEmpty()) return null
        val m = ISO.find(value) ?: return null
        val y = m.groupValues[1].toInt(); val mo = m.groupValues[2].toInt()
        val d = m.groupValues[3].toInt(); val h = m.groupValues[4].toInt()
        // Missing seconds count as 0.
        val mi = m.groupValues[5].toInt(); val s = m.groupValues[6].toIntOrNull() ?: 0
        val tz = m.groupValues[7]
        // Without an offset the fields are read as wall-clock time in the given zone.
        return if (tz.isEmpty()) {
            GregorianCalendar(Locale.US).apply {
                timeZone = zone
                // clear() resets every field, including milliseconds, so nothing from the current
                // time leaks into the result.
                clear()
                set(y, mo - 1, d, h, mi, s)
            }.timeInMillis
        } else {
            // With an offset the fields are first read as UTC, and the offset is taken off
            // afterwards.
            val utc = GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US).apply { clear(); set(y, mo - 1, d, h, mi, s) }
            val offset = when {
                // "Z" means UTC itself, so no shift is applied.
                tz == "Z" -> 0
                else -> {
                    // The colon in the offset is optional ("+03:00" or "+0300").
                    val digits = tz.substring(1).replace(":", "")
                    (if (tz[0] == '-') -1 else 1) * (digits.substring(0, 2).toInt() * 60 + digits.substring(2, 4).toInt())
                }
            }
            // Subtracting the offset gives the true instant, e.g. 12:00+03:00 reads as UTC 12:00,
            // the offset is 180 minutes, and taking off 10,800,000 ms leaves 09:00Z; a negative
            // offset adds time instead.
            utc.timeInMillis - offset * 60_000L
        }
    }
}
