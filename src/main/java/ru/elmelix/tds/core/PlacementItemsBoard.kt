package ru.elmelix.tds.core

/**
 * Чистая логика флоу раскладки товара по ячейкам: тексты экрана, разбор кода сканера,
 * поиск ячеек по адресу.
 */
object PlacementItemsBoard {

    // Штрихкод товара: только цифры, от 6 до 14 знаков.
    private val PRODUCT_CODE = Regex("^\\d{6,14}$")

    /**
     * Surrounding spaces are ignored. \d here matches ASCII digits only, so codes of 5 or 15
     * digits, or codes with letters, fail.
     */
    fun looksLikeProductCode(code: String): Boolean = code.trim().matches(PRODUCT_CODE)

    /** Кириллические двойники латинских букв в адресах (Ё сворачивается в латинскую E). */
    private val ADDRESS_LOOKALIKES = mapOf(
        'А' to 'A', 'В' to 'B', 'С' to 'C', 'Е' to 'E', 'Н' to 'H',
        'К' to 'K', 'М' to 'M', 'О' to 'O', 'Р' to 'P', 'Т' to 'T',
        'У' to 'Y', 'Х' to 'X', 'І' to 'I', 'Ј' to 'J', 'Ѕ' to 'S',
        'Ё' to 'E'
    )

    /** Свернуть адрес в одну форму: uppercase + кириллические двойники в латиницу. */
    fun lookalikeFold(value: String): String =
        value.uppercase().map { ADDRESS_LOOKALIKES[it] ?: it }.joinToString("")

    /** Варианты написания адреса для сравнения: в верхнем регистре и свёрнутый, без пустых и повторов. */
    fun addressVariants(value: String): List<String> {
        val raw = value.uppercase()
        // The set drops the fold when it changes nothing: "фи-1" gives just ["ФИ-1"], while "ас-1"
        // gives ["АС-1", "AC-1"]. The result is empty only for an empty value.
        return linkedSetOf(raw, lookalikeFold(raw)).filter { it.isNotEmpty() }
    }

    /** Код сканера → ячейка: сначала точное совпадение штрихкода ячейки, затем адреса без учёта
     * регистра, затем совпадение вариантов адреса/штрихкода после lookalike-fold'а. */
    fun resolveCell(code: String, cells: List<PlacementCell>): PlacementCell? {
        val trimmed = code.trim()
        if (trimmed.isEmpty()) return null
        // Order matters: an exact barcode hit wins before any address match, so a cell whose
        // barcode equals another cell's folded address still resolves to itself. Blank barcodes
        // and addresses are skipped at every step.
        cells.firstOrNull { it.barcode.isNotBlank() && it.barcode == trimmed }?.let { return it }
        val upper = trimmed.uppercase()
        cells.firstOrNull { it.address.isNotBlank() && it.address.uppercase() == upper }?.let { return it }
        // Last resort: the scanned code in both spellings is compared with both spellings of each
        // cell's address and barcode. So "ас-1" typed in Cyrillic finds a cell with address
        // "AC-1".
        val variants = addressVariants(trimmed)
        return cells.firstOrNull { cell ->
            val cellVariants = buildList {
                if (cell.address.isNotBlank()) addAll(addressVariants(cell.address))
                if (cell.barcode.isNotBlank()) addAll(addressVariants(cell.barcode))
            }
            variants.any { it in cellVariants }
        }
    }

    /**
     * Поиск ячеек по подстроке адреса или штрихкода с учётом двойников. Результат упорядочен
     * через [CellOrder] по адресу.
     */
    fun searchCells(query: String, cells: List<PlacementCell>): List<PlacementCell> {
        val asked = query.trim()
        // An empty or blank query returns nothing rather than every cell.
        if (asked.isEmpty()) return emptyList()
        val variants = addressVariants(asked)
        val found = cells.filter { cell ->
            val cellVariants = buildList {
                if (cell.address.isNotBlank()) addAll(addressVariants(cell.address))
                if (cell.barcode.isNotBlank()) addAll(addressVariants(cell.barcode))
            }
            // This is a substring match, not equality: the query "ФИ" matches every cell whose
            // address or barcode contains "ФИ" in either spelling.
            variants.any { v -> cellVariants.any { it.contains(v) } }
        }
        return CellOrder.sortPlaces(found, { it.address })
    }

    /**
     * Решение по коду из сканера или ручного ввода. Пустой код — ошибка. Если код резолвится в
     * ячейку — берём ячейку. При ручном вводе, когда товар уже выбран, код, не похожий на
     * штрихкод товара, — ненайденная ячейка. Иначе код трактуем как штрихкод товара.
     */
    fun decide(
        code: String,
        productChosen: Boolean,
        cells: List<PlacementCell>,
        manual: Boolean,
    ): Decision {
        val trimmed = code.trim()
        if (trimmed.isEmpty()) {
            return Decision.Failed("Отсканируйте штрихкод товара или ячейки")
        }
        // The cell lookup runs before the product check, so an all-digit code that equals a cell
        // barcode is taken as a cell, never as a product.
        resolveCell(trimmed, cells)?.let { return Decision.Cell(it) }
        // Only manual input with a product already chosen can fail here. Scanner input that
        // matches no cell always falls through to a product barcode.
        if (manual && productChosen && !looksLikeProductCode(trimmed)) {
            return Decision.Failed(cellNotFound(trimmed))
        }
        return Decision.Product(trimmed)
    }

    /** Итог разбора кода: ячейка, товар или сообщение об ошибке. */
    sealed interface Decision {
        data class Cell(val cell: PlacementCell) : Decision
        data class Failed(val message: String) : Decision
        data class Product(val barcode: String) : Decision
    }

    const val SUBTITLE = "Раскладывайте штучный товар из коробок в маленькие ячейки. " +
        "Сканируйте товар → ячейку → количество."
    const val SCAN_LABEL = "Сканировать штрихкод"
    const val MANUAL_LABEL = "Ручной ввод"
    const val MANUAL_HINT = "Штрихкод товара или адрес ячейки"
    const val EXISTING_LABEL = "Уже лежит:"
    const val SUGGESTED_LABEL = "Свободные ячейки:"
    const val CHIPS_HINT = "Листайте →"
    const val CHIP_ADD = "+ добавить"
    const val CHIP_PLACE = "→ разместить"
    const val QTY_MANUAL_LABEL = "или указать количество:"

    const val MANUAL_LABEL_CELL = "Шаг 2. Адрес ячейки"
    const val MANUAL_HINT_CELL = "Адрес ячейки (напр. ФИ-1-1-1)"
    const val PRODUCT_NOT_FOUND = "Товар не найден"

    const val PRODUCT_META_ARTICLE = "Арт: "

    /** Подпись кнопки «Все N шт». */
    fun allButton(count: Int): String = "Все $count шт"

    /** Сколько подставить по кнопке «Все N шт»: вся витрина в режиме витрины, иначе остаток (не меньше 1). */
    fun allCount(unplaced: Int, showcaseMode: Boolean, showcase: PlacementShowcase?): Int = when {
        // The showcase quantity wins only when it is positive. Otherwise a non-positive remainder
        // gives 1, so the prefilled quantity is never 0.
        showcaseMode && showcase != null && showcase.quantity > 0 -> showcase.quantity
        unplaced <= 0 -> 1
        else -> unplaced
    }

    /** Кнопки +/−: количество не опускается ниже 1. */
    fun adjustQuantity(current: Int, delta: Int): Int = maxOf(1, current + delta)

    /** Кнопка «Все N шт» видна в режиме витрины или когда есть неразмещённый остаток. */
    fun allButtonVisible(unplaced: Int, showcaseMode: Boolean): Boolean =
        showcaseMode || unplaced > 0

    /**
     * Текст витрины: заметка или «На витрине ФБС N шт». Если есть и свободный остаток, и резерв,
     * добавляется пояснение, сколько свободно и что резерв переедет вместе с товаром.
     */
    fun showcaseText(showcase: PlacementShowcase): String {
        // A non-blank note replaces the default text completely.
        val base = showcase.note.ifBlank { "На витрине ФБС ${showcase.quantity} шт" }
        // The extra sentence appears only when both free and reserved are positive. With only one
        // of them, just the base text is returned.
        if (showcase.free > 0 && showcase.reserved > 0) return "$base. Свободно ${showcase.free} шт — " +
            "можно разместить их одни или всю витрину целиком, тогда резерв переедет вместе с товаром"
        return base
    }

    /** Описание объёма витрины; при резерве — пояснение, что резерв переедет вместе с товаром. */
    fun showcaseScope(showcase: PlacementShowcase): String {
        val base = showcase.note.ifBlank { "Витрина ФБС" }
        // With no reserve, only the base text is returned, without the sentence about moving.
        if (showcase.reserved <= 0) return base
        return "$base. Разместить можно всю витрину — резерв и адреса заказов переедут вместе с товаром"
    }

    /** Количество на чипе ячейки, с резервом, если он есть. */
    fun chipQuantity(cell: PlacementCell): String =
        if (cell.reserved > 0) "${cell.quantity} шт (рез: ${cell.reserved})" else "${cell.quantity} шт"

    /** Сколько осталось разложить. */
    fun unplaced(count: Int): String = "$count шт без ячейки"

    const val HELP_TITLE = "Как раскладывать по ячейкам"
    val HELP_STEPS = listOf(
        "Возьмите коробку с товаром из буфера разборки.",
        "Сканируйте штрихкод товара (на упаковке).",
        "Сканируйте штрихкод ячейки, куда кладёте (наклейка на стеллаже).",
        "Введите количество кнопками +/− или нажмите «Все N шт».",
        "Нажмите «Разместить» — товар учтён в ячейке. Берите следующий.",
    )

    const val HINT_SCAN = "Отсканируйте штрихкод товара или ячейки"
    const val HINT_CHOOSE_CELL = "Выберите ячейку из списка, впишите адрес или отсканируйте"
    const val HINT_QTY = "Нажмите «Все N шт» или введите количество"

    /** Подсказка следующего шага: товар → ячейка → количество. */
    fun stepHint(productChosen: Boolean, cellChosen: Boolean): String = when {
        !productChosen -> "Отсканируйте штрихкод товара или ячейки"
        !cellChosen -> "Выберите ячейку из списка, впишите адрес или отсканируйте"
        else -> "Нажмите «Все N шт» или введите количество"
    }

    /**
     * Строка объёма хранения, когда размещается весь остаток; объём округлён до сотых.
     * Иначе пустая строка.
     */
    fun storageInfo(quantity: Int, volumePerUnit: Double, unplacedBefore: Int): String {
        // The line is shown only when the whole remainder is placed (quantity ≥ unplacedBefore),
        // there is a remainder, and the unit volume is known.
        if (volumePerUnit <= 0.0 || quantity < unplacedBefore || unplacedBefore <= 0) return ""
        return "Хранение: $quantity x $volumePerUnit л/шт = " +
            "${Math.round(quantity * volumePerUnit * 100) / 100.0} л"
    }

    /** Сообщение о ненайденной ячейке. */
    fun cellNotFound(code: String): String = "Ячейка \"$code\" не найдена"

    /** Сообщение об успешном размещении. */
    fun placed(quantity: Int, address: String): String = "Размещено $quantity шт в $address"

    const val TITLE = "Раскладка по ячейкам"
    const val EMPTY_TITLE = "Раскладка штучного товара по ячейкам"
    const val EMPTY_STEP_1 = "1. Отсканируйте штрихкод товара или ячейки"
    const val EMPTY_STEP_2 = "2. Выберите ячейку (или отсканируйте)"
    const val EMPTY_STEP_3 = "3. Нажмите «Все N шт» или введите количество"
    const val EMPTY_NOTE = "Система сама определит: это товар или ячейка."
    /**
     * Format template: %s takes the cell address.
     */
    const val CELL_PICKED = "Ячейка: %s. Теперь отсканируйте товар."
    const val BUSY = "Подождите — операция выполняется"
    const val NEEDS_CODE = "Отсканируйте штрихкод товара или ячейки"
    const val AMBIGUOUS = "Код неоднозначен после исправления раскладки. Выберите клиента вручную."
    const val DATA_MATRIX = "Это DataMatrix/КИЗ. Для раскладки отсканируйте обычный ШК товара."
    const val CELLS_UNAVAILABLE = "Ячейки кабинета не прочитаны — поиск по адресу недоступен"
    const val CELL_SEARCH_LABEL = "Найти ячейку по адресу"
    const val CELL_SEARCH_PLACEHOLDER = "Напр. ФИ или ФИ-1-1-1"
    /** Сколько ячеек показывать в результатах поиска; при большем числе просим уточнить адрес. */
    const val CELL_SEARCH_LIMIT = 40
    const val CELL_SEARCH_NOT_FOUND = "Ячейка не найдена — проверьте адрес"
    const val CELL_SCAN_FAILED = "Ячейка не найдена. Повторите сканирование CELL-этикетки."
    const val QTY_TITLE = "Разместить в"
    const val PREFILL_HINT = "Ячейка уже подставлена — можно изменить"
    const val PLACE = "РАЗМЕСТИТЬ"
    const val PLACING = "Размещаем…"
    const val PLACE_FAILED = "Ошибка размещения"
    const val NETWORK_FAILED = "Нет связи с сервером. Повторите, когда появится сеть."

    /** Объём одной штуки в литрах. */
    fun volumePerUnit(volume: Double): String = "$volume л/шт"
    const val ESCALATE_LABEL = "Не могу"
    const val ESCALATE_TITLE = "Позвать менеджера"

    const val ESCALATE_TO_TENANT = "менеджеру склада"
    const val ESCALATE_TO_PLATFORM = "оператору платформы"
    const val ESCALATE_HELP = "Как работает"
    const val HELP_TIP = "Если штрихкод не считывается или не понятно куда положить — " +
        "нажмите «Не могу», менеджер подойдёт."
    const val ESCALATE_QUESTION = "Опишите проблему — что не получается?"
    const val ESCALATE_PLACEHOLDER = "Например: товар не сканируется, нет места в ячейке"
    const val ESCALATE_EMPTY = "Опишите проблему — что не получается"
    const val ESCALATE_SENDING = "Отправка…"
    const val ESCALATE_SEND = "Отправить"
    const val ESCALATE_CANCEL = "Отмена"
    const val ESCALATE_DONE = "Менеджеру отправлено. Подойдёт."
    const val ESCALATE_FAILED = "Не удалось отправить. Попробуйте ещё раз."
    const val ESCALATE_EXPIRED = "Сессия истекла — войдите в кабинет заново."
    const val ESCALATE_OFFLINE =
        "Нет связи с сервером — сообщение не отправлено. Позовите менеджера лично."

    const val ESCALATE_MODE = "items"

    // --- журнал смены: последние размещения ---

    const val LOG_TITLE = "Последние операции"
    const val LOG_EMPTY = "Пока пусто."
    fun logQuantity(quantity: Int): String = "+$quantity"

    // --- режим витрины ФБС ---

    const val SHOWCASE_BUTTON = "Разместить витрину"

    const val SHOWCASE_PICK = "Витрина ФБС: выберите ячейку, куда положить"

    /** Сколько ячеек найдено; сверх [CELL_SEARCH_LIMIT] — просьба уточнить адрес. */
    fun cellSearchNote(found: Int): String =
        if (found > CELL_SEARCH_LIMIT)
            "Найдено $found, показаны первые $CELL_SEARCH_LIMIT — уточните адрес"
        else "Найдено: $found"

    /** Заголовок ввода количества для выбранной ячейки. */
    fun quantityTitle(address: String): String = "$QTY_TITLE $address:"
}
