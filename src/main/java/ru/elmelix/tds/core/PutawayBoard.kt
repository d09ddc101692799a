/*
 * Turns putaway data (boxes and pallets, items, scan and placement results, cell contents and
 * history entries) into the texts shown on the putaway screen, next to the screen's fixed strings.
 * Every function is pure and reads only its arguments and constants, so call order does not
 * matter. Timestamps follow one path: acceptedLine and historyMeta call moscowTime and
 * relativeTime, and both parse through the private millis. The zone argument only matters for
 * timestamps without an offset, while the clock time shown is always computed in Moscow time.
 */
package ru.elmelix.tds.core

import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/** Тексты и чистая логика экрана «Размещение»: бейдж, баннер, карточка, кнопки. */
object PutawayBoard {
    const val TITLE = "Размещение"
    const val SUBTITLE = "Сканируйте короб и ячейку — в любом порядке"
    const val BANNER_WHAT = "Размещение — это когда короб только приняли и он ещё нигде не стоит."
    const val BANNER_HOW =
        "Сканируйте: короб (STR-XXXXXX) или ячейку (ШК / адрес) — что угодно первым. " +
        "Второй скан другого типа сразу разместит короб."
    const val BADGE_BOX = "Короб отсканирован"
    const val BADGE_CELL = "Ячейка отсканирована"
    const val BADGE_CELL_STICKY = "Ячейка закреплена"
    const val HINT_BOX_NEEDS_CELL = "Сканируйте ячейку — куда поставить этот короб"
    const val HINT_CELL_NEEDS_BOX = "Сканируйте короб — что поставить в эту ячейку"
    const val HINT_CELL_NEXT_BOX = "Сканируйте следующий короб — он тоже встанет сюда"
    const val COUNT_SUFFIX = "коробов и паллетов ждут размещения"
    const val CTA = "Разместить →"
    const val DEAL_COMPLETED = "сделка завершена ✓"
    const val EMPTY_TITLE = "Все короба и паллеты размещены"
    const val EMPTY_TEXT =
        "Буфер приёмки пуст. Когда приёмщик закроет очередной короб или паллет — он появится здесь."
    const val HISTORY_TITLE = "Последние размещения"
    const val HISTORY_EMPTY = "Пока пусто."
    const val HISTORY_LIMIT = 8
    const val LIST_TITLE = "Буфер размещения"
    const val LOADING = "Загружаю буфер размещения…"
    const val MANUAL_HINT =
        "Приняли товар по количеству — коробов нет? Разложите его через «Раскладку по ячейкам»."
    const val MANUAL_PLACEHOLDER = "Короб (STR-…) или ячейка (A-2-3)"
    const val MOSCOW_SUFFIX = "МСК"
    const val NEEDS_ADDRESS = "Введите адрес кабинета заново"
    const val NOT_LOGGED_IN = "Нужен вход в кабинет"
    const val RESET = "✕ Сбросить"
    const val NO_CLIENT = "Клиент"
    const val NO_DEAL = "без сделки"
    const val PILL_BUFFER = "приёмка идёт"
    const val PILL_READY = "готов ✓"
    const val NO_BARCODE = "ШК не задан"
    const val MODE_CELL = "В ячейку"
    const val MODE_CELL_SUB = "Режим по умолчанию"
    const val MODE_PACKING = "На упаковку"
    const val MODE_PACKING_SUB = "Короб сразу в packing"
    const val PACKING_ADDRESS = "Упаковка"
    const val UNNAMED = "Товар без названия"
    /** Подтверждение переключения режима «Размещение → На упаковку». */
    const val MODE_PACKING_CONFIRM =
        "Переключить режим на «на упаковку»?\n\n" +
        "Следующие отсканированные короба сразу поедут в зону упаковки, " +
        "минуя ячейку — пока не переключите обратно на «В ячейку»."
    const val BUFFER_ITEMS_LABEL = "коробов в буфере"
    const val BUFFER_QTY_LABEL = "шт в буфере"
    const val PLACED_LABEL = "размещено"
    /**
     * Display zone for moscowTime. It is fixed and independent of the zone argument that the
     * parsing functions take.
     */
    val MOSCOW: TimeZone = TimeZone.getTimeZone("Europe/Moscow")

    /**
     * Matches the whole string: "STR-" followed by six or more digits, in any letter case. For
     * example, "str-0001234" matches but "STR-12345" does not.
     */
    private val PALLET_RE = Regex("^STR-\\d{6,}$", RegexOption.IGNORE_CASE)
    /**
     * Trimming first lets a scanned code with surrounding whitespace or a trailing newline still
     * count as a box code.
     */
    fun isPalletCode(code: String): Boolean = PALLET_RE.matches(code.trim())

    /**
     * A box or pallet is ready only once receiving has finished, and pill and sortForList both
     * rely on this single rule.
     */
    fun isReady(pallet: PutawayPallet): Boolean = !pallet.isReceivingInProgress
    fun pill(pallet: PutawayPallet): String = if (isReady(pallet)) PILL_READY else PILL_BUFFER

    fun clientLine(pallet: PutawayPallet): String {
        // Fallback chain: the trimmed client name, then "Клиент #id" when an id exists, then the
        // generic NO_CLIENT label.
        val name = pallet.clientName.trim().ifEmpty {
            if (pallet.clientId != null) "Клиент #${pallet.clientId}" else NO_CLIENT
        }
        return "$name · ${dealLine(pallet)}"
    }

    fun dealLine(pallet: PutawayPallet): String =
        if (pallet.dealId != null) "Сделка #${pallet.dealId}" else NO_DEAL

    fun countersLine(pallet: PutawayPallet): String {
        // Positive server totals win and zero counts as missing. For example, itemsCount 0 with
        // three items in the list gives "3 SKU".
        val sku = if (pallet.itemsCount > 0) pallet.itemsCount else pallet.items.size
        val qty = if (pallet.totalQty > 0) pallet.totalQty else pallet.items.sumOf { it.quantity }
        return "$sku SKU · $qty шт"
    }

    /**
     * Title falls back from product name to article to UNNAMED, each trimmed, so a whitespace-only
     * name also falls through.
     */
    fun itemTitle(item: PutawayItem): String =
        item.productName.trim().ifEmpty { item.article.trim().ifEmpty { UNNAMED } }

    fun itemBarcodeLine(item: PutawayItem): String {
        val barcode = item.barcode.trim()
        return if (barcode.isEmpty()) NO_BARCODE else "ШК: $barcode"
    }

    /**
     * Only non-blank fields are joined, so an item with no article, colour or size yields an empty
     * string.
     */
    fun itemMetaLine(item: PutawayItem): String = buildList {
        if (item.article.trim().isNotEmpty()) add("Арт: ${item.article.trim()}")
        if (item.color.trim().isNotEmpty()) add("Цвет: ${item.color.trim()}")
        if (item.size.trim().isNotEmpty()) add("Размер: ${item.size.trim()}")
    }.joinToString(" · ")

    fun itemQtyLine(item: PutawayItem): String = "${item.quantity} шт"

    /** Сортировка для списка: готовые сначала (по давности), потом приёмка (по давности). */
    fun sortForList(pallets: List<PutawayPallet>): List<PutawayPallet> {
        // bufferedSince is compared as text, which orders ISO timestamps of the same format
        // chronologically. An empty value becomes "9999" so it sorts after dated entries, and
        // sortedBy is stable, so ties keep their input order.
        val ready = pallets.filter { isReady(it) }
            .sortedBy { it.bufferedSince.ifEmpty { "9999" } }
        val pending = pallets.filter { !isReady(it) }
            .sortedBy { it.bufferedSince.ifEmpty { "9999" } }
        // Ready entries always come before those still in receiving, whatever their timestamps.
        return ready + pending
    }

    /**
     * One summary tile: a number and its caption.
     */
    data class Cell(val value: Int, val label: String)

    fun bufferSummary(pallets: List<PutawayPallet>, placed: Int): List<Cell> {
        /**
         * Quantity uses the same fallback as countersLine, a positive totalQty or else the sum of
         * item quantities. placed is taken from the caller unchanged.
         */
        val qty = pallets.sumOf { if (it.totalQty > 0) it.totalQty else it.items.sumOf { i -> i.quantity } }
        return listOf(
            Cell(pallets.size, BUFFER_ITEMS_LABEL),
            Cell(qty, BUFFER_QTY_LABEL),
            Cell(placed, PLACED_LABEL),
        )
    }

    /** Бейдж под сканером: «Короб отсканирован» / «Ячейка отсканирована» / «Ячейка закреплена». */
    fun badge(pending: PutawayPending, sticky: Boolean): String = when (pending) {
        PutawayPending.BOX -> "Короб отсканирован"
        PutawayPending.CELL -> if (sticky) "Ячейка закреплена" else "Ячейка отсканирована"
    }

    /** Подсказка под сканером: что сделать дальше. */
    fun hint(pending: PutawayPending, sticky: Boolean = false): String = when (pending) {
        PutawayPending.BOX -> "Сканируйте ячейку — куда поставить этот короб"
        PutawayPending.CELL -> if (sticky) "Сканируйте следующий короб — он тоже встанет сюда"
        else "Сканируйте короб — что поставить в эту ячейку"
    }

    /** Заголовок захваченного скана: штрихкод короба либо адрес ячейки (если есть), иначе её код. */
    fun detailTitle(pending: PutawayPending, pallet: PutawayPallet?, cellRaw: String, cellAddress: String): String =
        when (pending) {
            // For a box, a null pallet gives an empty title rather than failing.
            PutawayPending.BOX -> pallet?.barcode ?: ""
            // For a cell, the resolved address is preferred and the raw scanned code is shown only
            // when the address is blank.
            PutawayPending.CELL -> cellAddress.trim().ifEmpty { cellRaw.trim() }
        }

    /** Текст тоста по результату размещения. */
    fun placeMessage(barcode: String, result: PutawayPlace): String {
        if (!result.ok) return failureMessage(result)
        // A blank cell address is shown as a dash. A successful result reads like "✓ STR-000123 →
        // A-2-3 · сделка завершена" when the deal auto-completed.
        val addr = result.cellAddress.trim().ifEmpty { "—" }
        return "✓ $barcode → $addr" + if (result.autoCompleted) " · сделка завершена" else ""
    }

    /** Тост успеха по распределению «на упаковку» — без адреса ячейки. */
    fun packingMessage(barcode: String, result: PutawayPlace): String {
        if (!result.ok) return failureMessage(result)
        return "✓ $barcode → упаковка" + if (result.autoCompleted) " · сделка завершена" else ""
    }

    /** Фолбэк: сообщение сервера либо «не удалось»; плюс подсказка по свободному месту. */
    fun failureMessage(result: PutawayPlace): String {
        val base = result.message.trim().ifEmpty { "Не удалось разместить короб" }
        // Only the first suggestion is used, and a blank one is ignored. For example, message
        // "Ячейка занята" with suggestion "A-2-4" gives "Ячейка занята. Свободна A-2-4".
        val free = result.suggestions.firstOrNull()?.trim().orEmpty()
        return if (free.isNotEmpty()) "$base. Свободна $free" else base
    }

    /** Текст ошибки сканирования короба; для уже размещённого добавляет его текущий адрес. */
    fun scanFailureMessage(scan: PutawayScan): String {
        val base = scan.message.trim().ifEmpty { "Короб не найден" }
        val current = scan.currentLocationAddress.trim()
        // The current address is appended only for status "stored", only when it is non-blank, and
        // only when the message does not already contain it, so it never appears twice.
        return if (scan.currentStatus == "stored" && current.isNotEmpty() && !base.contains(current)) {
            "$base (сейчас: $current)"
        } else {
            base
        }
    }

    /** Строки «что уже в ячейке»: количество, клиенты, товары. */
    fun insideLines(summary: PutawayCellSummary?): List<String> {
        // A null summary or a count of zero or less yields no lines, even if clients or products
        // are filled in.
        if (summary == null || summary.count <= 0) return emptyList()
        val lines = mutableListOf<String>()
        lines.add("В ячейке уже ${summary.count} короб(а)")
        if (summary.clients.isNotEmpty()) {
            lines.add("Клиент: " + summary.clients.joinToString(", ") { "${it.name} (${it.count})" })
        }
        if (summary.products.isNotEmpty()) {
            // Product names go through itemTitle, so the same name, article and UNNAMED fallback
            // applies here.
            lines.add("Товар: " + summary.products.joinToString(", ") { "${itemTitle(it)} — ${it.quantity} шт" })
        }
        return lines
    }

    /** Текст ошибки правила смешивания по его коду. */
    fun mixMessage(code: String): String = when (code) {
        "CELL_MIX_CLIENTS" -> "В ячейке уже стоит товар другого клиента — смешивать клиентов в одной ячейке запрещено. Возьмите другую ячейку."
        else -> "В ячейке уже лежит другой товар — смешивать разные SKU в одной ячейке запрещено. Возьмите другую ячейку."
    }

    /** Запрещает ли ячейка смешивание (только при явном mixAllowed == false). */
    fun mixBlocked(summary: PutawayCellSummary?): Boolean = summary?.mixAllowed == false

    /** Первая строка записи истории: «штрихкод → адрес». */
    fun historyLine(entry: PutawayHistoryEntry): String = "${entry.barcode} → ${entry.cellAddress}"

    /** Вторая строка: клиент · «сделка завершена ✓» · «HH:mm МСК». Таймзона — аргументом. */
    fun historyMeta(entry: PutawayHistoryEntry, zone: TimeZone = TimeZone.getDefault()): String = buildList {
        // Blank parts are left out, so an entry with no client, no auto-completion and an
        // unparseable time gives an empty string.
        if (entry.clientName.trim().isNotEmpty()) add(entry.clientName.trim())
        if (entry.autoCompleted) add("сделка завершена ✓")
        // zone only affects timestamps without an offset, and the shown time is always Moscow
        // time.
        val time = moscowTime(entry.at, zone)
        if (time.isNotEmpty()) add("$time МСК")
    }.joinToString(" · ")

    /** «принят HH:mm МСК (N … назад)» — абсолютное МСК + относительное в скобках. */
    fun acceptedLine(iso: String, nowMillis: Long, zone: TimeZone = TimeZone.getDefault()): String {
        val time = moscowTime(iso, zone)
        // An unparseable timestamp hides the whole line. Because relativeTime parses the same
        // input the same way, the relative part is present whenever the time is.
        if (time.isEmpty()) return ""
        val relative = relativeTime(iso, nowMillis, zone)
        return "принят $time МСК" + if (relative.isNotEmpty()) " ($relative)" else ""
    }

    /** `HH:mm` по Europe/Moscow из ISO-таймстампа. */
    fun moscowTime(iso: String, zone: TimeZone = TimeZone.getDefault()): String {
        val ms = millis(iso, zone) ?: return ""
        // The parsed instant is converted into Moscow wall time, whatever zone was used for
        // parsing.
        val msk = GregorianCalendar(MOSCOW, Locale.US).apply { timeInMillis = ms }
        return String.format(Locale.US, "%02d:%02d", msk.get(GregorianCalendar.HOUR_OF_DAY), msk.get(GregorianCalendar.MINUTE))
    }

    /** «N сек/мин/ч/д назад» от момента приёмки до now. */
    fun relativeTime(iso: String, nowMillis: Long, zone: TimeZone = TimeZone.getDefault()): String {
        val ms = millis(iso, zone) ?: return ""
        // Integer division truncates to whole seconds. Future timestamps give a negative
        // difference, which is clamped to "0 сек назад".
        val diff = (nowMillis - ms) / 1000
        val seconds = diff.coerceAtLeast(0)
        if (seconds < 60) return "$seconds сек назад"
        // Minutes are rounded, not truncated: 89 s becomes 1 and 90 s becomes 2. So 3599 s rounds
        // to 60 and falls through to "1 ч 0 мин назад".
        val minutes = Math.round(seconds / 60.0)
        if (minutes < 60) return "$minutes мин назад"
        val hours = (minutes / 60).toInt()
        val remainingMinutes = (minutes % 60).toInt()
        if (hours < 24) return "$hours ч $remainingMinutes мин назад"
        // Days are truncated from whole hours, so 47 hours shows as "1 д назад".
        val days = hours / 24
        return "$days д назад"
    }

    /**
     * Accepts a date, "T" or a space, HH:mm, optional seconds, an optional fraction that is
     * discarded, and an optional "Z" or ±hh:mm / ±hhmm offset. The anchors make find require a
     * full match.
     */
    private val ISO =
        Regex("""^(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2})(?::(\d{2}))?(?:\.\d+)?(Z|[+-]\d{2}:?\d{2})?$""")

    /** Миллисекунды из ISO-таймстампа; без смещения время считается в [zone]. */
    private fun millis(iso: String, zone: TimeZone): Long? {
        val text = iso.trim()
        if (text.isEmpty()) return null
        val m = ISO.find(text) ?: return null
        val (yr, mo, dy, hh, mm, ss, off) = m.destructured
        // clear() drops the fields left over from creating the calendar, milliseconds included,
        // before the parsed fields are set. The month is reduced by one because Calendar months
        // start at zero.
        val naive = GregorianCalendar(zone, Locale.US).apply {
            clear()
            set(yr.toInt(), mo.toInt() - 1, dy.toInt(), hh.toInt(), mm.toInt(), ss.toIntOrNull() ?: 0)
        }
        // Without an offset, the wall time is read in the caller's zone.
        if (off.isEmpty()) return naive.timeInMillis
        // "+03:00" and "+0300" both give 3 hours from characters 1–2 and 0 minutes from the last
        // two characters, so 180 minutes. A leading minus makes the value negative.
        val offMinutes = if (off == "Z") 0 else {
            val hours = off.substring(1, 3).toInt()
            val minutes = off.takeLast(2).toInt()
            (if (off[0] == '-') -1 else 1) * (hours * 60 + minutes)
        }
        // With an offset, the fields are read as UTC and then shifted back. For example,
        // "2024-01-01T10:00+03:00" becomes 07:00 UTC, which moscowTime shows as "10:00".
        val utc = GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US).apply {
            clear()
            set(yr.toInt(), mo.toInt() - 1, dy.toInt(), hh.toInt(), mm.toInt(), ss.toIntOrNull() ?: 0)
        }
        return utc.timeInMillis - offMinutes * 60_000L
    }
}
