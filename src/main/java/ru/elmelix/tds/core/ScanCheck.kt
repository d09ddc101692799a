/*
 * Checks whether a barcode scanner delivers the GS separator (ASCII 29) inside a marking code,
 * using key events and the scanned text. Callers classify each incoming KeySignal with
 * isServiceKey, isEndOfCode and isPrintable, and log service keys through describeKey while
 * keyLogAccepts allows it. Once the code ends, analyze receives the collected string, a flag
 * saying GS was produced from a key, and the log lines. It builds a Report from formatOf,
 * describe, visible and renderKeyLog. The object keeps no state, so every function depends only on
 * its arguments.
 */
package ru.elmelix.tds.core

object ScanCheck {
    const val TITLE = "Проверка сканера Честного знака"
    const val CAMERA_TITLE = "Камера телефона"
    const val CAMERA_STATE = "Распознавание кодов камерой в этой сборке ТСД не подключено: сборка собирается без сторонних библиотек, а системного распознавания штрихкодов в Android нет. Коды принимает сканер — проверка читает тот же код и ничего не отправляет на сервер."
    const val LEAD = "Проверьте камеру телефона или сканер до сборки настоящего заказа."
    const val PRIVACY = "🔒 Код проверяется только на этом устройстве, не показывается и не отправляется на сервер. После проверки поле очищается."
    const val STEP_1 = "<b>1. Подключите</b>\nUSB или Bluetooth-сканер"
    const val STEP_2 = "<b>2. Возьмите</b>\nполную марку с кодами 91/92"
    const val STEP_3 = "<b>3. Сканируйте</b>\nнажмите на поле ниже, затем считайте код"
    const val FIELD_LABEL = "Поле готово — сканируйте Data Matrix"
    const val EMPTY_METRICS = "Код пуст"
    const val ANALYZE = "Проверить скан"
    const val EMPTY_TITLE = "Ничего не считано"
    const val EMPTY_TEXT = "Наведите сканер на Data Matrix и дождитесь Enter."
    const val SHORT_TITLE = "Проверка не завершена"
    const val GS_TITLE = "Сканер совместим"
    const val GS_KEY_TITLE = "Совместим через управляющий сигнал"
    const val NO_GS_TITLE = "GS-разделитель не найден"
    const val SHORT_TEXT = "В короткой марке GS может законно отсутствовать. Просканируйте полную марку с криптохвостом 91/92."
    const val GS_KEY_TEXT = "Сканер передал управляющий сигнал, приложение преобразовало его в GS (ASCII 29)."
    const val GS_TEXT = "Настоящий GS-разделитель получен. Такой сканер подходит для Честного знака."
    const val NO_GS_TEXT = "Если это полная марка ЧЗ с криптохвостом 91/92, включите в сканере передачу FNC1/GS (ASCII 29) до упаковки."
    const val RESET = "Проверить ещё раз"
    const val FIELDS_EMPTY_TAIL = "(после GS данных нет)"
    const val FIELDS_NOT_DESCRIBED = "Содержимое показано ниже без расшифровки полей маркировки."
    const val FIELDS_NOT_FOUND = "Поля маркировки не выделены. Полный считанный код показан ниже."
    const val FIELDS_SERIAL_NOT_SPLIT = "Серийный номер и остальные поля не разделены: нет однозначной границы."
    /**
     * Key codes are compared with KeySignal.keyCode, while KEY_ASCII_29 is compared with
     * unicodeChar.
     */
    const val KEY_F8 = 119 // KEYCODE_F8
    const val KEY_TAB = 61 // KEYCODE_TAB
    const val KEY_ENTER = 66            // KEYCODE_ENTER
    const val KEY_ASCII_29 = 29         // GS-разделитель (ASCII 29)
    /**
     * analyze counts this character, describe splits on its first occurrence, and visible shows it
     * as ⟨GS⟩.
     */
    const val GS = '\u001D'
    const val FOCUS_LOST = "Поле сканирования потеряло фокус — скан мог уйти в никуда. Коснитесь поля и повторите скан."
    const val NOT_A_VALIDATOR = "Это проверка чтения, а не подлинности или статуса марки."
    const val HELP_QUESTION = "Что делать, если GS отсутствует?"
    const val HELP_ANSWER = "В инструкции сканера найдите Transmit FNC1, GS separator, ASCII 29, Control Character или Ctrl+]. Не выполняйте заводской сброс, пока не сохранена текущая конфигурация."
    const val KEY_LOG_HEADER = "Служебные клавиши от сканера:"
    const val KEY_LOG_EMPTY = "Служебных клавиш сканер не прислал вовсе — значит разделитель не передаётся. Настройка сканера."
    const val KEY_LOG_FOOTER = "✓ — распознали как GS, ✗ — не распознали."
    const val KEY_LOG_LIMIT = 40
    /**
     * A code without GS is judged by length: 38 characters gives SHORT_CODE, and 39 gives NO_GS.
     */
    const val SHORT_MARK_LIMIT = 38 // коды не длиннее этого без GS считаются короткой маркой

    /**
     * Callers pass the current log size before adding a line, so sizes 0 to 39 are accepted and
     * the log holds at most 40 entries.
     */
    fun keyLogAccepts(size: Int): Boolean = size < KEY_LOG_LIMIT

    /** Служебная клавиша: GS, F8 или Ctrl+]. */
    fun isServiceKey(signal: KeySignal): Boolean = signal.unicodeChar == KEY_ASCII_29
        || signal.keyName in setOf(GS.toString(), "GS", "GroupSeparator") || signal.unicodeChar == KEY_ASCII_29
        || signal.keyCode == KEY_F8 || signal.keyName == "F8"
        || (signal.ctrl && !signal.alt && !signal.meta && (signal.keyName == "]" || signal.code == "BracketRight"))

    /** Клавиша конца кода: Enter или Tab. */
    fun isEndOfCode(signal: KeySignal): Boolean = signal.keyCode == KEY_ENTER || signal.keyCode == KEY_TAB || signal.keyName == "Enter" || signal.keyName == "Tab"

    /** Обычный печатный символ без модификаторов. */
    fun isPrintable(signal: KeySignal): Boolean = !signal.ctrl && !signal.alt && !signal.meta
        && signal.unicodeChar >= 32 && signal.keyName.length == 1

    /** Строка для журнала служебных клавиш. */
    fun describeKey(signal: KeySignal, recognised: Boolean): String {
        val mark = if (recognised) "✓ " else "✗ "
        // A control character in the name is written as its number, so a GS key name becomes
        // "ASCII 29".
        val name = if (signal.keyName.length == 1 && signal.keyName[0].code < 32)
            "ASCII ${signal.keyName[0].code}" else signal.keyName
        // Example result: ✓ key="F8" code="" keyCode=119, followed by one suffix per pressed
        // modifier.
        return "$mark" + "key=\"$name\" code=\"${signal.code}\" keyCode=${signal.keyCode}" +
            (if (signal.ctrl) " +Ctrl" else "") + (if (signal.alt) " +Alt" else "") + (if (signal.meta) " +Meta" else "")
    }

    /** Рендер журнала: одинаковые строки сводятся в одну со счётчиком. */
    fun renderKeyLog(lines: List<String>): String {
        if (lines.isEmpty()) return KEY_LOG_EMPTY
        // LinkedHashMap keeps the order in which lines first appeared while counting repeats.
        // Three identical F8 lines become one line ending in ×3.
        val unique = LinkedHashMap<String, Int>()
        lines.forEach { unique[it] = (unique[it] ?: 0) + 1 }
        unique.entries.joinToString("\n") { (line, count) -> "  ${line}${if (count > 1) "  ×$count" else ""}" }.let {
            return "$KEY_LOG_HEADER\n$it\n\n$KEY_LOG_FOOTER"
        }
    }

    /**
     * Every field except keyName has a default, so a signal can be built from whatever the input
     * source provides.
     */
    data class KeySignal(
        val keyName: String,
        val code: String = "",
        val keyCode: Int = 0,
        val ctrl: Boolean = false,
        val alt: Boolean = false,
        val meta: Boolean = false,
        val unicodeChar: Int = 0
    )

    enum class Verdict { EMPTY, GS_VIA_KEY, GS_NATIVE, SHORT_CODE, NO_GS }

    /**
     * analyze sets at most one of success, warning and danger. EMPTY and SHORT_CODE set none of
     * them.
     */
    data class Report(
        val verdict: Verdict,
        val title: String,
        val text: String,
        val metrics: String,
        val fields: String,
        val shown: String,
        val keyLog: String,
        val success: Boolean = false,
        val warning: Boolean = false,
        val danger: Boolean = false,
    )

    fun analyze(raw: String, gsFromKey: Boolean = false, keyLog: List<String> = emptyList(),
                format: String = ""): Report {
        val gsCount = raw.count { it == GS }
        val metrics = "Длина: ${raw.length} · GS: $gsCount"
        /**
         * A non-empty format given by the caller replaces detection from the code's prefix.
         */
        val f = format.ifEmpty { formatOf(raw) }
        val fields = describe(raw, f)
        val shown = visible(raw)
        val keyLogText = renderKeyLog(keyLog)
        /**
         * The order of checks decides the verdict. Emptiness comes first. A GS with gsFromKey
         * gives a warning before the native-GS success case is reached. Length is checked only
         * when no GS exists, so a 45-character code without GS is NO_GS.
         */
        return when {
            // An empty code gets EMPTY_METRICS instead of the length/GS line.
            raw.isEmpty() -> Report(Verdict.EMPTY, EMPTY_TITLE, EMPTY_TEXT, EMPTY_METRICS, fields, shown, keyLogText)
            gsCount > 0 && gsFromKey -> Report(Verdict.GS_VIA_KEY, GS_KEY_TITLE, GS_KEY_TEXT, metrics, fields, shown, keyLogText, warning = true)
            gsCount > 0 -> Report(Verdict.GS_NATIVE, GS_TITLE, GS_TEXT, metrics, fields, shown, keyLogText, success = true)
            raw.length <= SHORT_MARK_LIMIT -> Report(Verdict.SHORT_CODE, SHORT_TITLE, SHORT_TEXT, metrics, fields, shown, keyLogText)
            else -> Report(Verdict.NO_GS, NO_GS_TITLE, NO_GS_TEXT, metrics, fields, shown, keyLogText, danger = true)
        }
    }

    /**
     * Characters below 32 other than GS, and DEL (127), are written as two-digit hex, so a
     * carriage return shows as ⟨0x0D⟩.
     */
    fun visible(value: String): String = buildString {
        value.forEach { character ->
            if (character == GS) append("⟨GS⟩") else if (character.code < 32 || character.code == 127)
                append("⟨0x%02X⟩".format(character.code)) else append(character)
        }
    }

    /**
     * The symbology prefixes ]d2 and ]C1 decide first. Otherwise a code starting with 01, 14
     * digits and 21 is taken as data_matrix. Anything else gives an empty string.
     */
    fun formatOf(value: String): String =
        when {
            value.startsWith("]d2") -> "data_matrix"
            value.startsWith("]C1") -> "code_128"
            Regex("^01\\d{14}21").containsMatchIn(value) -> "data_matrix"
            else -> ""
        }

    fun describe(value: String, format: String = ""): String {
        val f = format.ifEmpty { formatOf(value) }
        if (f != "data_matrix" && f != "code_128")
            return "Содержимое показано ниже без расшифровки полей маркировки."
        // Only a leading prefix is stripped, and at most one of each.
        val body = value.removePrefix("]d2").removePrefix("]C1")
        // The GTIN must be exactly 14 digits followed directly by AI 21, otherwise no fields are
        // split.
        val match = Regex("^01(\\d{14})21").find(body)
            ?: return "Поля маркировки не выделены. Полный считанный код показан ниже."
        val gtin = match.groupValues[1]
        val remainder = body.substring(match.value.length)
        // indexOf gives -1 without GS, and 0 when GS follows 21 immediately. Both go to the
        // unsplit branch, because the serial would be empty.
        val separator = remainder.indexOf(GS)
        val lines = mutableListOf("GTIN (AI 01): $gtin")
        // Example: 01 12345678901234 21 AB GS 93xy gives GTIN 12345678901234, serial AB and data
        // after GS 93xy.
        if (separator > 0) {
            lines += "Серийный номер (AI 21): ${visible(remainder.substring(0, separator))}"
            // Only the first GS splits the fields. Later GS characters remain in the tail and
            // visible shows them as ⟨GS⟩.
            val tail = remainder.substring(separator + 1)
            lines += "Остальные данные после GS: ${if (tail.isEmpty()) "(после GS данных нет)" else visible(tail)}"
        } else {
            lines += "Серийный номер и остальные поля не разделены: нет однозначной границы."
            lines += "Данные после AI 21: ${visible(remainder)}"
        }
        return lines.joinToString("\n")
    }
}
