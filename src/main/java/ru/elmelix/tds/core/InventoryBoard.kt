/*
 * Builds the display strings and input checks for a box-count screen. A box code is checked
 * against a pattern, each stock line is rendered with its expected quantity, and the typed facts
 * are parsed line by line. Server results for a manager submission or a direct stock write become
 * titles, messages and failure lists. Lines and typed fact strings are paired by list index, so
 * callers must keep both lists in the same order. The direct write is offered only for roles in a
 * fixed set, read from the token payload. Timestamps are parsed from ISO text by a regex and shown
 * in a given zone; the object keeps no mutable state.
 */
package ru.elmelix.tds.core

import java.io.ByteArrayOutputStream
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Тексты и логика экрана "Инвентаризация" — сверка короба по его ШК.
 *
 * Построчно: ожидалось столько-то, введён факт. Расхождение либо уходит
 * на разбор менеджеру (остаток не меняется), либо, при наличии права,
 * остаток изменяется сразу.
 */
object InventoryBoard {
    /**
     * Case-insensitive and anchored at both ends, so "str-123456" matches, while five digits or
     * any trailing text fails.
     */
    private val PALLET_RE = Regex("""^STR-\d{6,}$""", RegexOption.IGNORE_CASE)

    /** ШК короба по виду: STR- и не меньше шести цифр. */
    fun isPalletCode(code: String): Boolean = PALLET_RE.matches(code.trim())

    /** Строка ячейки хранения под шапкой короба. */
    fun cellLine(box: InventoryBox?): String {
        // A null box and a blank address both end up as an empty string, which the next line
        // replaces with the no-cell text.
        val address = box?.locationAddress?.trim().orEmpty()
        return "Ячейка: ${address.ifEmpty { "без ячейки" }}"
    }

    /** Заголовок строки: продукт, а без имени — артикул, без него — "Без названия". */
    fun lineTitle(line: InventoryLine): String =
        line.productName.trim().ifEmpty { line.article.trim().ifEmpty { "Без названия" } }

    /** Под-строка позиции: артикул · штрихкод. */
    fun lineSub(line: InventoryLine): String =
        listOf(line.article.trim(), line.barcode.trim()).filter { it.isNotEmpty() }.joinToString(" · ")

    /** Строка расхождения: сколько ожидалось и какой факт. */
    fun discrepancyLine(item: InventoryDiscrepancy): String =
        "Ожидалось: ${item.expected} шт$FACT_LABEL${item.actual} шт"

    /** Ожидаемое количество с резервом, браком и отобранным под заказы. */
    fun expectedLine(line: InventoryLine): String = buildString {
        // For example, expectedQty 10 with reservedQty 2 gives "Ожидается: 10 шт (из них под
        // заказами: 2 шт)"; zero counts add nothing.
        append("$EXPECTED${line.expectedQty} шт")
        if (line.reservedQty > 0) append(" (из них под заказами: ${line.reservedQty} шт)")
        if (line.defectQty > 0) append(" · брак: ${line.defectQty} шт")
        // The second line with picked and preliminary shelf quantities appears only when the shelf
        // estimate exists; otherwise the text stays on one line.
        val expectedShelf = line.expectedShelfQty
        if (expectedShelf != null) {
            append("\nОтобрано под заказы: ${line.pickedQty} шт · в коробке предварительно: $expectedShelf шт")
            // The order-link warning is appended only inside that second line, so it never shows
            // without a shelf estimate.
            if (!line.orderContextComplete) append(" · связь с заказами требует проверки")
        }
    }

    /** Заголовок расхождения: ШК; без него — номер короба, иначе "Без названия". */
    fun discrepancyTitle(item: InventoryDiscrepancy): String {
        // The fallback order is barcode, then storage place id as "короб #<id>", then the unnamed
        // text; an empty barcode after trimming counts as absent.
        val barcode = item.barcode.trim()
        if (barcode.isNotEmpty()) return barcode
        item.storagePlaceId?.let { return "$BOX_PREFIX$it" }
        return UNNAMED
    }

    /** Под-строка расхождения: дата и время · кто. */
    fun discrepancySub(item: InventoryDiscrepancy, zone: TimeZone = MOSCOW): String =
        listOf(dateTime(item.at, zone), item.userName.trim()).filter { it.isNotEmpty() }.joinToString(" · ")

    /** Идентификаторы товара для сверки: до четырёх подписанных значений, пустые пропускаются. */
    fun idChips(item: InventoryDiscrepancy): List<Pair<String, String>> = buildList {
        // Chips keep a fixed order (article, product barcode, vendor code, marketplace article),
        // and each value is trimmed before it is shown.
        if (item.article.trim().isNotEmpty()) add((CHIP_ARTICLE to item.article.trim()))
        if (item.productBarcode.trim().isNotEmpty()) add(CHIP_BARCODE to item.productBarcode.trim())
        if (item.vendorCode.trim().isNotEmpty()) add(CHIP_VENDOR to item.vendorCode.trim())
        if (item.wbArticle.trim().isNotEmpty()) add(CHIP_WB to item.wbArticle.trim())
    }

    /** "И ещё N короб(ов) с этим товаром"; при N ≤ 0 — пусто. */
    fun elsewhereMore(count: Int): String = if (count > 0) "$ELSEWHERE_MORE_PREFIX$count$ELSEWHERE_MORE_SUFFIX" else ""

    fun elsewhereLine(box: InventoryElsewhere): String {
        // A blank address shows the no-cell text so that the three-part line keeps its shape.
        val address = box.locationAddress.trim().ifEmpty { NO_ADDRESS }
        return "${box.barcode} · $address · ${box.qty} шт"
    }

    /** Ссылка на /stock с поиском товара из расхождения. */
    @Throws(UnsupportedEncodingException::class)
    fun stockLink(item: InventoryDiscrepancy): String {
        // clientId, when present, always comes before query in the resulting link.
        val params = mutableListOf<String>()
        item.clientId?.let { params += "clientId=$it" }
        // The search term is the product barcode, then the article, then the product name; the
        // first non-blank one wins.
        val query = item.productBarcode.trim().ifEmpty {
            item.article.trim().ifEmpty { item.productName.trim() }
        }
        if (query.isNotEmpty()) {
            // URLEncoder writes spaces as '+', so they are turned into %20: "ab c" becomes
            // "query=ab%20c". A literal '+' in the input was already encoded as %2B and is not
            // affected.
            val encoded = URLEncoder.encode(query, "UTF-8").replace("+", "%20")
            params += "query=$encoded"
        }
        // With neither parameter the link is the bare path, without a dangling '?'.
        return if (params.isEmpty()) "/stock" else "/stock?${params.joinToString("&")}"
    }

    /** Три счётчика главной. */
    fun counters(lines: Int, defect: Int, checked: Int): List<Cell> = listOf(
        Cell(lines, COUNTER_LINES),
        Cell(defect, COUNTER_DEFECT),
        Cell(checked, COUNTER_CHECKED),
    )

    /** Факт из поля ввода: пустое или не число — null, отрицательное — 0. */
    fun actualOf(raw: String): Int? {
        // "abc" and numbers beyond Int range give null, "-3" gives 0, and " 7 " gives 7.
        val value = raw.trim()
        if (value.isEmpty()) return null
        return value.toIntOrNull()?.coerceAtLeast(0)
    }

    /** Ошибка прямо под строкой (пусто — всё корректно). */
    fun inputError(raw: String): String {
        // Blank input is an error here, while writeError accepts it; a value that overflows Int
        // fails toIntOrNull and gets the number message.
        val value = raw.trim()
        if (value.isEmpty()) return "Заполните факт по каждой позиции"
        val num = value.toIntOrNull()
        if (num == null || num < 0) return "Количество должно быть числом ≥ 0"
        return ""
    }

    /** "Изменить остаток сейчас" vs отправить расхождение менеджеру. */
    fun canWriteStock(role: String?): Boolean {
        // Roles are compared after trimming and lowercasing, so " Admin " is accepted. A null or
        // blank role always denies.
        val normalized = role?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (normalized.isEmpty()) return false // роль неизвестна — запрещаем
        return normalized in WRITE_ROLES
    }

    /**
     * Берёт role из payload JWT без криптографической проверки подписи.
     */
    fun roleFromToken(token: String?): String? {
        // A token with fewer than two dot-separated parts, or whose payload segment does not
        // decode, yields null.
        val trimmed = token?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        val parts = trimmed.split('.')
        if (parts.size < 2) return null
        // The second segment is the payload; the header and signature segments are not read.
        val payload = base64UrlDecode(parts[1]) ?: return null
        // Only the first "role" key with a string value is taken from the decoded text; non-string
        // values do not match, and the result is lowercased to match WRITE_ROLES.
        val parsed = Regex("""\"role\"\s*:\s*\"([^\"]+)\"""").find(payload)?.groupValues?.get(1)
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?: return null
        // An empty role after trimming is reported as null, the same as a missing role.
        return parsed.takeIf { it.isNotEmpty() }
    }

    private fun base64UrlDecode(value: String): String? {
        // Padding is stripped because the decoder works on whole 6-bit symbols and relies on
        // leftover bits being dropped.
        val chars = value.trim().trimEnd('=')
        if (chars.isEmpty()) return null
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        // Each symbol adds 6 bits. A byte is written whenever 8 or more are pending: four symbols,
        // 24 bits, become three bytes, and two symbols give one byte with 4 bits left over and
        // discarded.
        chars.forEach { ch ->
            val index = BASE64URL_ALPHABET.indexOf(ch)
            // Any character outside the URL-safe alphabet aborts decoding with null instead of
            // skipping it.
            if (index < 0) return null
            buffer = (buffer shl 6) or index
            bits += 6
            if (bits >= 8) {
                bits -= 8
                // Only the low bits of buffer matter, so shifting older bits out of the Int is
                // harmless; the 0xff mask keeps exactly one byte.
                out.write((buffer shr bits) and 0xff)
            }
        }
        return out.toByteArray().toString(Charsets.UTF_8)
    }

    /** Строки, где введённый факт отличается от ожидаемого. */
    fun writeChanges(lines: List<InventoryLine>, actuals: List<String>): List<Pair<InventoryLine, Int>> =
        lines.mapIndexedNotNull { index, line ->
            val raw = actuals.getOrNull(index) ?: return@mapIndexedNotNull null
            // Lines whose fact is missing, blank or invalid are skipped silently rather than
            // failing the whole list.
            if (writeError(raw).isNotEmpty()) return@mapIndexedNotNull null
            val actual = actualOf(raw) ?: return@mapIndexedNotNull null
            // Only real changes are kept: expectedQty 5 with input " 3 " yields (line, 3), while
            // input "5" yields nothing.
            if (actual == line.expectedQty) null else line to actual
        }

    /** Все введённые факты: stockId → количество. */
    fun countsOf(lines: List<InventoryLine>, actuals: List<String>): List<Pair<Int?, Int>> =
        lines.mapIndexedNotNull { index, line ->
            val raw = actuals.getOrNull(index) ?: return@mapIndexedNotNull null
            // Unlike writeChanges, there is no writeError check and no comparison with
            // expectedQty, so every parseable fact is kept; "-2" becomes 0 through actualOf.
            val actual = actualOf(raw) ?: return@mapIndexedNotNull null
            line.stockId to actual
        }

    /** Как inputError, но пустое поле допустимо. */
    fun writeError(raw: String): String {
        val value = raw.trim()
        // An empty field means the line is left unchanged and is not an error.
        if (value.isEmpty()) return ""
        val num = value.toIntOrNull()
        if (num == null || num < 0) return "Количество должно быть числом ≥ 0"
        return ""
    }

    fun resultTitle(matched: Boolean): String =
        if (matched) MATCHED_TITLE else MISMATCH_TITLE

    /**
     * A non-blank server message always wins over the default text for the matched or mismatched
     * case.
     */
    fun resultMessage(submit: InventorySubmit): String =
        submit.message.trim().ifEmpty {
            if (submit.matched) MATCHED_TEXT else MISMATCH_TEXT
        }

    /** Несовпавшие строки результата сверки. */
    fun mismatchLines(submit: InventorySubmit): List<String> =
        submit.lines
            .filterNot { it.matched }
            .map { result ->
                val name = result.productName.ifBlank { "$PRODUCT_PREFIX${result.productId}" }
                "$name: ожидалось ${result.expected}, факт ${result.actual}"
            }

    /**
     * An empty result list has zero failures and therefore gets the success title.
     */
    fun writeTitle(write: InventoryWrite): String {
        val failed = write.results.count { !it.ok }
        return when {
            failed == 0 -> WRITTEN_TITLE
            failed == write.results.size -> WRITE_FAILED_TITLE
            else -> WRITE_PARTIAL_TITLE
        }
    }

    fun writeMessage(write: InventoryWrite): String {
        val failed = write.results.count { !it.ok }
        // The server message is used only when there are no per-line results; otherwise the count
        // is shown, e.g. "Обновлено строк: 3.".
        if (failed == 0) return write.message.trim().takeIf { write.results.isEmpty() && it.isNotEmpty() }
            ?: "Обновлено строк: ${write.results.size}."
        // With 3 results and 1 failure this gives "Успешно: 2 из 3. Смотрите подробности ниже.";
        // when every line fails it reads "Успешно: 0 из N".
        return "$WRITE_PARTIAL_PREFIX${write.results.size - failed}$WRITE_PARTIAL_MIDDLE${write.results.size}$WRITE_PARTIAL_SUFFIX"
    }

    /**
     * Each failure is keyed by stockId, then productId, then a dash, and a blank error falls back
     * to a generic word.
     */
    fun writeFailures(write: InventoryWrite): List<String> =
        write.results
            .filterNot { it.ok }
            .map { result ->
                val key = result.stockId?.toString() ?: result.productId.ifBlank { "—" }
                "Строка $key: ${result.error.ifBlank { ERROR_FALLBACK }}"
            }

    /** строка confirm-списка: "name  before → after шт" */
    fun confirmLine(name: String, before: Int, after: Int): String = "$name  $before → $after шт"

    /** Счётчик: число и подпись. */
    data class Cell(val value: Int, val label: String)


    // Часовой пояс, в котором выводится время.
    val MOSCOW: TimeZone = TimeZone.getTimeZone("Europe/Moscow")

    /**
     * Unparseable input gives an empty string, which discrepancySub then drops from its joined
     * line.
     */
    fun dateTime(iso: String, zone: TimeZone = MOSCOW): String {
        val millis = millis(iso, zone) ?: return ""
        val calendar = GregorianCalendar(zone, Locale.US).apply { timeInMillis = millis }
        /**
         * Output is "dd.MM.yyyy, HH:mm" in the given zone. The month needs +1 because Calendar
         * months start at zero.
         */
        return "%02d.%02d.%04d, %02d:%02d".format(
            Locale.US,
            calendar[Calendar.DAY_OF_MONTH],
            calendar[Calendar.MONTH] + 1,
            calendar[Calendar.YEAR],
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE],
        )
    }

    // Дата-время ISO: секунды и дробная часть необязательны, зона — "Z", "+HH:MM", "+HHMM" или её нет
    private val ISO = Regex("""^(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2})(?::(\d{2}))?(?:\.\d+)?(Z|[+-]\d{2}:?\d{2})?$""")
    /**
     * Roles allowed to write stock directly, compared in lowercase.
     */
    private val WRITE_ROLES = setOf("manager", "admin", "superadmin")
    /**
     * A character's position in this string is its 6-bit value.
     */
    private const val BASE64URL_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
    private fun millis(iso: String, zone: TimeZone): Long? {
        // Fractional seconds are matched but ignored, and missing seconds count as 0.
        val m = ISO.find(iso.trim()) ?: return null
        val (y, mo, d, h, mi, s, tz) = m.destructured
        val sec = s.toIntOrNull() ?: 0
        // Without an explicit offset, the wall time is read in the caller's zone instead of UTC.
        if (tz.isEmpty()) {
            return GregorianCalendar(Locale.US).apply {
                timeZone = zone
                // clear() zeroes every field, including milliseconds, so the result depends only
                // on the parsed parts.
                clear()
                set(y.toInt(), mo.toInt() - 1, d.toInt(), h.toInt(), mi.toInt(), sec)
            }.timeInMillis
        }
        // Both "+03:00" and "+0300" give 180 minutes: hours come from positions 1–2 and minutes
        // from the last two characters. A leading '-' makes the offset negative.
        val offset = if (tz == "Z") 0 else {
            val hh = tz.substring(1, 3).toInt()
            val mm = tz.takeLast(2).toInt()
            (if (tz[0] == '-') -1 else 1) * (hh * 60 + mm)
        }
        // The wall time is first read as UTC, and then the offset is subtracted, so "10:30+03:00"
        // becomes 07:30 UTC.
        return GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US).apply {
            clear(); set(y.toInt(), mo.toInt() - 1, d.toInt(), h.toInt(), mi.toInt(), sec)
        }.timeInMillis - offset * 60_000L
    }
    /**
     * Fixed texts for the screen's headers, buttons, hints and result messages.
     */
    const val TITLE = "Сверка короба"
    const val SUBTITLE_STEP1 = "Шаг 1 из 2 — сканируйте короб"
    const val SUBTITLE_STEP2 = "Шаг 2 из 2 — введите факт по каждой позиции"
    const val SUBTITLE_DONE = "Готово"
    const val SUBTITLE_DISCREPANCIES = "Последние — ждут разбора менеджером"
    const val SCAN = "Сканировать"
    const val GO_TO_STOCK = "Перейти к остаткам"
    const val SUBMIT = "Отправить менеджеру"
    const val SUBMIT_AGAIN = "Сверить ещё один короб"
    const val CANCEL = "Отмена"
    const val SCAN_HINT = "Отсканируйте короб — или введите ШК вручную"
    const val BANNER_WHAT = "Инвентаризация — проверка и пересчёт короба."
    const val BANNER_HOW = "Отсканируйте штрихкод (STR-XXXXXX), пересчитайте, что в нём лежит на самом деле, и введите факт. Дальше выбираете сами: отправить на разбор менеджеру (безопасно, остаток не меняется) или, если у вас есть право, сразу изменить остаток."
    const val EXPECTED = "Ожидается: "
    const val EXPECTED_SUFFIX = " шт"
    const val FACT_HINT = "факт"
    const val FACT_LABEL = ", факт: "
    const val BOX_PREFIX = "короб #"
    const val NO_LINES = "В коробке нечего сверять"
    const val CELL = "Ячейка: "
    const val NO_CELL = "без ячейки"
    const val NO_ADDRESS = "без ячейки"
    const val LINE_PREFIX = "Строка "
    const val PRODUCT_PREFIX = "товар "
    const val COUNTER_LINES = "позиций к сверке"
    const val COUNTER_DEFECT = "брак в коробке"
    const val COUNTER_CHECKED = "сверено коробов"
    const val CHIP_ARTICLE = "арт."
    const val CHIP_BARCODE = "ШК"
    const val CHIP_VENDOR = "Артикул поставщика"
    const val CHIP_WB = "Артикул Wildberries"
    const val TO_LABEL = "Ожидалось: "
    const val DEFECT_PREFIX = " · брак: "
    const val PIECES = " шт"
    const val ARROW = " → "
    const val RESERVED_PREFIX = " (из них под заказами: "
    const val RESERVED_SUFFIX = " шт)"
    const val ELSEWHERE_TITLE = "Такой же товар есть ещё в:"
    const val ELSEWHERE_MORE_PREFIX = "И ещё "
    const val ELSEWHERE_MORE_SUFFIX = " короб(ов) с этим товаром"
    const val UNNAMED = "Без названия"
    const val UPDATED_LINES_PREFIX = "Обновлено строк: "
    const val WRITE_PARTIAL_PREFIX = "Успешно: "
    const val WRITE_PARTIAL_MIDDLE = " из "
    const val WRITE_PARTIAL_SUFFIX = ". Смотрите подробности ниже."
    const val ERROR_FALLBACK = "ошибка"
    const val MANUAL_PLACEHOLDER = "Введите ШК короба (STR-1000001)"
    const val NOT_PALLET = " — это не похоже на ШК короба (нужен STR-XXXXXX)."
    const val NEEDS_CODE = "Отсканируйте или введите ШК короба"
    const val NOT_LOGGED_IN = "Нужен вход в кабинет"
    const val NOT_FOUND = "не найден"
    const val NOT_FOUND_ADVICE = "Такого штрихкода нет в базе склада. Сверьте номер на наклейке и попробуйте ещё раз."
    const val NEEDS_ALL = "Заполните факт по каждой позиции"
    const val NEEDS_NUMBER = "Количество должно быть числом ≥ 0"
    const val NEEDS_CHANGE = "Введите хотя бы одно число, отличающееся от ожидаемого"
    const val WRITE = "Изменить остаток сейчас"
    const val WRITE_HINT = "Изменить остаток сразу может только менеджер"
    const val WRITE_CONFIRM_TITLE = "Изменить остаток прямо сейчас?"
    const val WRITE_CONFIRM_TEXT = "Это СРАЗУ перепишет остаток на складе — без дальнейшего подтверждения менеджера. Проверьте числа ещё раз:"
    const val WRITE_CONFIRM_YES = "Да, изменить остаток"
    const val WRITTEN_TITLE = "Остаток изменён"
    const val WRITE_FAILED_TITLE = "Не удалось изменить остаток"
    const val WRITE_PARTIAL_TITLE = "Изменено частично"
    const val MATCHED_TITLE = "Совпало"
    const val MATCHED_TEXT = "Расхождений нет."
    const val MISMATCH_TITLE = "Есть расхождение"
    const val MISMATCH_TEXT = "Остаток не изменён. Расхождение записано и передано на разбор менеджеру."
    const val DISCREPANCIES_BANNER = "Список только для просмотра. Остаток по этим позициям НЕ менялся — расхождение зафиксировано, разбирает его менеджер отдельно."
    const val DISCREPANCIES_TITLE = "Расхождения"
    const val DISCREPANCIES_EMPTY_TITLE = "Расхождений нет"
    const val DISCREPANCIES_EMPTY_TEXT = "Все проведённые сверки совпали с системой."
    const val EMPTY_TITLE = "В коробке по системе пусто"
    const val EMPTY_TEXT = "Сейчас в этом коробе не числится ни одного товара. Если физически что-то лежит — позовите старшего смены, сверять здесь нечего."
}
