package ru.elmelix.tds.core

/**
 * Pure decision/layout math for the «Рабочее место приёмки»: translates raw
 * step numbers and raw reconciliation statuses into the Russian labels, hints
 * and visual kinds the screen wants.
 */
object ReceivingV2Board {

    /** State of one cell in the step strip. */
    enum class StepState { DONE, ACTIVE, TODO }

    /**
     * The pane identifiers in stepper order. [step] is `-1` for [DEALS], which
     * has no stepper; [badge] is the label on the breadcrumb pill.
     */
    enum class Pane(val raw: String, val step: Int, val badge: String) {
        /**
         * step doubles as the index into STEPS, so the five non-deals panes must keep steps 0..4
         * in order.
         */
        DEALS("deals", -1, ""),
        PALLET("pallet", 0, "Приёмка"),
        ITEMS("items", 1, "Приёмка"),
        RECON("recon", 2, "Сверка"),
        PLACE("place", 3, "Размещение"),
        DONE("done", 4, "Завершено"),
    }

    /** The five stepper labels in render order. */
    val STEPS = listOf("1 Контейнер", "2 Товары", "3 Сверка", "4 Размещение", "5 Готово")

    /** The fixed step chips on the per-scan step picker. */
    val SCAN_STEPS = listOf(1, 5, 10)

    /** How the fixed step chips render: "+1 / +5 / +10". */
    fun scanStepLabel(step: Int): String = "+$step"

    /** Parse a raw "Свой шаг…" draft into a [ScanStepParse]. */
    fun scanStepFrom(raw: String): ScanStepParse {
        // Whitespace-only input is treated the same as empty input.
        val s = raw.trim()
        if (s.isEmpty()) return ScanStepParse(false, 0, CUSTOM_STEP_EMPTY)
        // `toLongOrNull` would silently NULL on anything that includes a
        // dot / letter. Fail fast with the dedicated message.
        if (!Regex("^[+-]?\\d+$").matches(s)) {
            // The pattern allows one leading sign, so "-5" and "+7" pass. "2.5", "5 шт" and ""
            // inside digits do not.
            return ScanStepParse(false, 0, CUSTOM_STEP_NOT_NUMBER)
        }
        // Digits only but out of Long range: the sign tells which bound was crossed.
        val n = s.toLongOrNull() ?: return ScanStepParse(
            false, 0,
            if (s.startsWith("-")) CUSTOM_STEP_TOO_SMALL else CUSTOM_STEP_TOO_BIG,
        )
        // Bounds are checked on the Long, so "0" and "-3" give TOO_SMALL and "10001" gives
        // TOO_BIG.
        if (n < SCAN_STEP_MIN) return ScanStepParse(false, 0, CUSTOM_STEP_TOO_SMALL)
        if (n > SCAN_STEP_MAX) return ScanStepParse(false, 0, CUSTOM_STEP_TOO_BIG)
        // The range check above keeps n within 1..10000, so toInt() cannot overflow.
        return ScanStepParse(true, n.toInt())
    }

    const val SCAN_STEP_MIN = 1
    const val SCAN_STEP_MAX = 10_000
    const val CUSTOM_STEP_EMPTY = "Введите число штук за скан"
    const val CUSTOM_STEP_TOO_SMALL = "Шаг скана не может быть меньше 1"
    /**
     * The message spells out 10000 by hand. It must follow SCAN_STEP_MAX if that bound changes.
     */
    const val CUSTOM_STEP_TOO_BIG = "Слишком большое число: максимум 10000 штук за скан"
    const val CUSTOM_STEP_NOT_NUMBER = "Штук за скан — целое число, например 24"
    const val CUSTOM_STEP_LABEL = "штук за скан"
    const val CUSTOM_STEP_APPLY = "ОК"
    const val CUSTOM_STEP_DISABLED = "Своё число штук за скан этому кабинету не подключено"
    /** True when [step] is not one of the fixed picker chips ([SCAN_STEPS]). */
    fun isCustomScanStep(step: Int): Boolean = step !in SCAN_STEPS

    /** Per-scan quantity mode: a fixed step per scan or a quantity prompt after each scan. */
    enum class QtyMode(val raw: String, val label: String) {
        ONE("one", "+1 за скан"),
        ASK("ask", "Спросить количество"),
    }

    /** The «Сейчас нужно» hint of the items pane for the given [mode]. */
    fun itemHint(mode: QtyMode, step: Int): String = when (mode) {
        // ASK ignores step; only ONE quotes it as the per-scan increment.
        QtyMode.ASK ->
            "Сейчас нужно: пикайте ШК товара — после скана откроется окно для ввода количества."
        QtyMode.ONE ->
            "Сейчас нужно: пикайте ШК товаров сканером (ТСД) — каждый скан = +$step шт. Шаг ниже."
    }

    /** «Новый короб / паллета» hint. */
    const val PALLET_HINT =
        "Возьмите напечатанную STR, наклейте на короб / паллету и пикните ШК сканером " +
            "(ТСД) или введите вручную."
    /** Где взять STR. */
    fun strWhereToGet(stickersDoor: Boolean): String = if (stickersDoor)
        "Рулон печатают в разделе «Стикеры» → вкладка «Паллеты» → «+ Новый рулон»."
    else
        "Рулон печатают в карточке приёмки — вкладка «Приёмка»: «Напечатать этикетки коробов» " +
            "(тираж по числу коробов). Для одного лишнего короба — в меню «Ещё» там же: " +
            "«Создать и напечатать 1 этикетку»."

    const val STR_NOTE =
        "Пикнуть здесь можно только ШК из напечатанного рулона: код товара или уже " +
            "использованная этикетка дадут «Этикетка … не найдена / уже использована»."

    /** «Активных приёмок нет.» empty-state copy on the deals list. */
    const val DEALS_EMPTY = "Активных приёмок нет."

    const val DEAL_ACTIVE_PILL = "активна"

    const val ITEMS_TITLE = "Товары"
    const val ITEMS_INPUT_HINT = "Пикните ШК товара"

    const val ITEMS_EMPTY = "Пока пусто. Просканируйте товар."
    const val ITEMS_LIST_LABEL = "Содержимое короба / паллеты"
    const val CURRENT_CONTAINER_LABEL = "Текущий короб / паллета"
    const val CURRENT_CONTAINER_TOTAL = "всего в коробе / на паллете"

    const val MANUAL_MODE_WARNING =
        "Режим этой приёмки — «вручную»: короба и STR здесь не нужны, количества " +
            "вносят в карточке приёмки. Сканер по этой сделке не подключится."

    const val MANUAL_LOCK_TEXT =
        "Сканировать нельзя: количества внесли и зафиксировали в кабинете."
    const val MANUAL_LOCK_TITLE = "Эту приёмку уже приняли вручную в офисе"

    const val RECON_TITLE = "Сверка заявки и факта"
    const val RECON_HINT =
        "Сейчас нужно: проверьте расхождения и обязательные даты, затем подтвердите " +
            "завершение приёмки."

    /** Column headers of the recon table. */
    const val RECON_COL_PRODUCT = "Товар"
    const val RECON_COL_EXPECTED = "Заявлено"
    const val RECON_COL_RECEIVED = "Принято"
    const val RECON_COL_STATUS = "Статус"

    const val BUFFER_DONE_LINE =
        "Короба в буферной зоне: разложите их по ячейкам в разделе «Размещение»."

    const val TITLE = "Рабочее место приёмки"
    const val SUBTITLE = "Приёмка V2: контейнер, товары, сверка, размещение"

    const val GO_RECON = "Завершить приёмку"

    const val INSTRUCTION_SHOW = "Показать инструкцию приёмки"
    const val INSTRUCTION_HIDE = "Скрыть инструкцию"

    /**
     * The state of stepper cell [index] for the active [pane]: cells before the
     * pane's step are done, its own cell is active, the rest are to do.
     */
    fun stepState(pane: Pane, index: Int): StepState = when {
        pane.step < 0 -> StepState.TODO // deals pane has no stepper
        index < pane.step -> StepState.DONE
        index == pane.step -> StepState.ACTIVE
        else -> StepState.TODO
    }

    /** A breadcrumb pill's user-visible label. Mirrors [Pane.badge]. */
    fun badge(pane: Pane): String = pane.badge

    /** Deal title — the client name; blank clients fall back on a plain "—". */
    fun dealTitle(clientName: String): String = clientName.ifBlank { "—" }
    /** Prefixed `#` deal id. */
    fun dealNumber(dealId: Int): String = "#$dealId"

    /** The current container barcode; blank reads «не выбран». */
    fun currentContainer(barcode: String): String =
        barcode.ifBlank { "не выбран" }

    /** «Принято: {N} шт» — the running piece counter. */
    fun progressItems(totalItems: Int): String = "Принято: $totalItems шт"

    /** «Грузовых мест: {N}» — how many containers the warehouse has created. */
    fun progressPallets(totalPallets: Int): String = "Грузовых мест: $totalPallets"

    /** «Текущий: {barcode}». Blank keeps the «не выбран» copy. */
    fun progressCurrent(barcode: String): String =
        "Текущий: ${currentContainer(barcode)}"

    enum class Volume(val raw: String, val label: String) {
        PALLET("pallet", "Паллет"),
        BOX("box", "Короб"),
    }

    /** The container volume for a raw value; anything unknown reads `pallet`. */
    fun volume(raw: String): Volume =
        Volume.values().firstOrNull { it.raw == raw.trim().lowercase() }
            ?: Volume.PALLET

    /**
     * Result of [scanStepFrom]: the parsed [step] when [ok], otherwise the
     * [error] the field shows beneath itself.
     */
    data class ScanStepParse(val ok: Boolean, val step: Int = 0, val error: String = "")

    /* ── Placement mode ──────────────────────────────────────────────────── */

    const val PLACEMENT_MODE_BUFFER_LABEL = "В буферную зону"
    const val PLACEMENT_MODE_CELL_LABEL = "Сразу по ячейкам"
    const val PLACEMENT_HINT_BUFFER =
        "Ячейка не спрашивается: пикните короб и товары — короб встанет в буферную зону."
    const val PLACEMENT_HINT_CELL =
        "Принятое сразу едет в ячейку: её спросят у каждого короба."
    const val PLACEMENT_INSTRUCTION =
        "стандартно всё упаковывается сначала в буферную зону — сканируете короб, " +
            "сканируете товар, короба становятся в буфер; хотите сразу в ячейку — приёмка " +
            "должна быть другая либо выберите режим приёмки в настройках"
    const val PLACEMENT_SWITCH_TITLE = "Переключить режим приёмки?"
    const val PLACEMENT_SWITCH_CONFIRM = "Переключить"
    const val PLACEMENT_SWITCH_CANCEL = "Отмена"
    const val PLACEMENT_SWITCH_KEEPS = "Уже принятое останется там, где лежит."
    const val PLACEMENT_SWITCH_FAILED =
        "Не удалось переключить режим приёмки. Проверьте связь и повторите."

    /** Header line "Режим приёмки: «<label>»", empty when the mode has no label. */
    fun placementModeLine(mode: ReceivingPlacementMode): String =
        if (mode.label.isBlank()) "" else "Режим приёмки: «${mode.label}»"

    // The switch always targets the opposite of the current mode.
    private fun placementTargetLabel(mode: ReceivingPlacementMode): String =
        if (mode.buffer) PLACEMENT_MODE_CELL_LABEL else PLACEMENT_MODE_BUFFER_LABEL

    /**
     * The hint describes the target mode, not the current one, in step with placementTargetLabel.
     */
    private fun placementTargetHint(mode: ReceivingPlacementMode): String =
        if (mode.buffer) PLACEMENT_HINT_CELL else PLACEMENT_HINT_BUFFER

    fun placementSwitchLabel(mode: ReceivingPlacementMode): String =
        "Включить «${placementTargetLabel(mode)}»"

    /**
     * The question joins the target label, the target hint and PLACEMENT_SWITCH_KEEPS, separated
     * by spaces.
     */
    fun placementSwitchQuestion(mode: ReceivingPlacementMode): String =
        "Переключить на «${placementTargetLabel(mode)}»? ${placementTargetHint(mode)} $PLACEMENT_SWITCH_KEEPS"

    /**
     * Unlike placementModeLine, there is no blank check, so a blank label prints «Режим приёмки:
     * «»».
     */
    fun placementSwitchedMessage(mode: ReceivingPlacementMode): String =
        "Режим приёмки: «${mode.label}»"

    /** The current mode after a switch; keeps [current] when the switch returned nothing. */
    fun placementModeAfterSwitch(
        current: ReceivingPlacementMode,
        switched: ReceivingPlacementMode?,
    ): ReceivingPlacementMode = switched ?: current

    /* ── Per-product rows ────────────────────────────────────────────────── */

    /** Toast after a scan: the added qty, the product (or its barcode) and the box. */
    fun scanToast(qty: Int, productName: String, barcode: String, replay: Boolean, box: String = ""): String =
        "${if (replay) "Уже добавлено " else "+"}$qty · ${productName.ifBlank { barcode }}${if (box.isBlank()) "" else " · короб $box"}"

    /** Adjust steps offered in the ask-quantity dialog. */
    val ASK_QTY_ADJUST = listOf(-10, -1, 1, 10)

    /* ── Reconciliation ──────────────────────────────────────────────────── */

    /** One row the recon screen renders. */
    data class ReconRow(
        val productId: String = "",
        val name: String = "",
        val article: String = "",
        val barcode: String = "",
        val expected: Int = 0,
        val received: Int = 0,
        val diff: Int = 0,
        val statusRaw: String = "",
        /** `true` when the position wasn't declared — the expected column
         *  shows «—», not `0`. */
        val notDeclared: Boolean = false,
    ) {
        // Recomputed on every access from the row's fields; nothing is cached.
        val status: ReconStatus get() = statusOf(statusRaw, expected, received, diff)
        // An undeclared row shows «—» even if expected holds a number.
        val expectedLabel: String get() = if (notDeclared) "—" else expected.toString()
    }

    /**
     * raw is matched against the trimmed server status in statusOf; label is what the table
     * prints.
     */
    enum class ReconStatus(val raw: String, val label: String) {
        MATCH("match", "OK"),
        SHORTAGE("shortage", "Недостача"),
        MISSING("missing", "Не привезли"),
        SURPLUS("surplus", "Сверх заявки"),
        UNKNOWN("", ""),
    }

    /**
     * The row's status. Trusts a known non-empty status from the server;
     * otherwise classifies from `diff`, `expected` and `received`.
     */
    fun statusOf(statusRaw: String, expected: Int, received: Int, diff: Int): ReconStatus {
        // A server status is trusted only when its trimmed value is one of the non-empty raws, so
        // UNKNOWN (raw "") can never be picked here. Blank or unrecognised statuses fall through
        // to the local classification below.
        ReconStatus.values().any { it.raw == statusRaw.trim() && it.raw.isNotEmpty() }
            .let { if (it) return ReconStatus.values().first { s -> s.raw == statusRaw.trim() } }
        // Order matters. A row with expected 10, received 0, diff −10 must hit MISSING before the
        // `diff < 0` SHORTAGE branch. Any positive diff wins as SURPLUS first. diff is taken as
        // given and is not recomputed from expected and received. With diff 0, the result is MATCH
        // even when received is 0.
        return when {
            diff > 0 -> ReconStatus.SURPLUS
            expected > 0 && received == 0 -> ReconStatus.MISSING
            diff < 0 -> ReconStatus.SHORTAGE
            else -> ReconStatus.MATCH
        }
    }

    /** Filter pills above the per-row list. */
    enum class ReconFilter(val raw: String, val label: String) {
        /**
         * No SHORTAGE pill: shortage rows are reachable only through ALL and ISSUES.
         */
        ALL("all", "Все"),
        ISSUES("issues", "Расхождения"),
        MISSING("missing", "Не привезли"),
        SURPLUS("surplus", "Сверх заявки"),
        MATCH("match", "Совпало"),
    }

    /**
     * The count of rows behind each filter pill — «Все» is the gross total,
     * «Расхождения» is the no-match subset.
     */
    fun counts(rows: List<ReconRow>): Map<ReconFilter, Int> {
        var issues = 0
        var missing = 0
        var surplus = 0
        var match = 0
        for (r in rows) {
            // Every non-MATCH status is an issue, SHORTAGE included. SHORTAGE has no pill of its
            // own, so it is counted only here. MISSING + SURPLUS + MATCH can therefore be less
            // than ALL.
            if (r.status != ReconStatus.MATCH) issues++
            when (r.status) {
                ReconStatus.MISSING -> missing++
                ReconStatus.SURPLUS -> surplus++
                ReconStatus.MATCH -> match++
                else -> Unit
            }
        }
        // Every filter key is always present, so lookups into this map find a value for each pill.
        return mapOf(
            ReconFilter.ALL to rows.size,
            ReconFilter.ISSUES to issues,
            ReconFilter.MISSING to missing,
            ReconFilter.SURPLUS to surplus,
            ReconFilter.MATCH to match,
        )
    }

    /** The row list a [filter] renders. */
    fun visible(rows: List<ReconRow>, filter: ReconFilter): List<ReconRow> = rows.filter {
        when (filter) {
            ReconFilter.ALL -> true
            // These predicates mirror counts() exactly, so a pill's badge equals the length of the
            // list it shows.
            ReconFilter.ISSUES -> it.status != ReconStatus.MATCH
            ReconFilter.MISSING -> it.status == ReconStatus.MISSING
            ReconFilter.SURPLUS -> it.status == ReconStatus.SURPLUS
            ReconFilter.MATCH -> it.status == ReconStatus.MATCH
        }
    }

    /**
     * The structured empty state of the recon list: headline + hint + an
     * optional button label + the filter to switch to when the button is hit.
     */
    data class ReconEmpty(
        val title: String,
        val hint: String,
        val button: String = "",
        /** The filter the button jumps to. */
        val goTo: ReconFilter = ReconFilter.ALL,
    )

    /** The empty state for [filter], with button labels carrying the [counts] badges. */
    fun reconEmpty(filter: ReconFilter, counts: Map<ReconFilter, Int>): ReconEmpty {
        /**
         * A missing key reads as 0, so a partial map still builds labels, e.g. «Показать все
         * позиции (0)».
         */
        val all = counts[ReconFilter.ALL] ?: 0
        val issues = counts[ReconFilter.ISSUES] ?: 0
        val allBtn = "Показать все позиции ($all)"
        val issuesBtn = "Показать расхождения ($issues)"
        return when (filter) {
            ReconFilter.ALL -> ReconEmpty(
                "В сверке нет ни одной позиции.",
                "По этой сделке не заявлено и не принято ни одного товара.",
            )
            // An empty ISSUES list means every row is MATCH, so the hint can quote the full ALL
            // count.
            ReconFilter.ISSUES -> ReconEmpty(
                "Расхождений нет — приняли ровно столько, сколько заявлено.",
                "Все $all поз. сошлись до штуки. Можно подтверждать завершение приёмки.",
                allBtn, ReconFilter.ALL,
            )
            // With issues > 0 but no MISSING rows, the discrepancies are shortages or surpluses.
            // The button then jumps to ISSUES rather than ALL.
            ReconFilter.MISSING -> if (issues > 0)
                ReconEmpty(
                    "Позиций, которые не привезли совсем, нет.",
                    "Но расхождения есть — по $issues поз. количество не сошлось.",
                    issuesBtn, ReconFilter.ISSUES,
                ) else
                ReconEmpty(
                    "Не привезли — ничего. Приехало всё, что заявлено.",
                    "Ни одной забытой позиции: заявлено $all поз., принято столько же.",
                    allBtn, ReconFilter.ALL,
                )
            ReconFilter.SURPLUS -> if (issues > 0)
                ReconEmpty(
                    "Сверх заявки ничего не привезли.",
                    "Но расхождения есть — по $issues поз. количество не сошлось.",
                    issuesBtn, ReconFilter.ISSUES,
                ) else
                ReconEmpty(
                    "Сверх заявки ничего не привезли.",
                    "Приняли ровно то, что в заявке — все $all поз. сошлись.",
                    allBtn, ReconFilter.ALL,
                )
            // No MATCH rows means every row is an issue. The button leads to ISSUES, which then
            // holds all rows.
            ReconFilter.MATCH -> ReconEmpty(
                "Ни одна позиция не сошлась точно.",
                "По каждой из $all поз. есть расхождение — их и надо разбирать с клиентом.",
                issuesBtn, ReconFilter.ISSUES,
            )
        }
    }

    /** Empty state for a deal without any declared position. */
    val RECON_EMPTY_DEAL = ReconEmpty(
        "Сверять нечего — в заявке нет ни одной позиции.",
        "Товары в сделку ещё не занесли. Добавьте их в карточке приёмки или загрузите Excel.",
    )

    const val COMMENT_TITLE = "Комментарий и фото расхождений"
    const val COMMENT_LABEL = "Комментарий"
    const val COMMENT_HINT = "Например: 5 шт повреждены при перевозке"

    const val STOCK_TARGET_TITLE = "Куда положить принятый товар?"
    const val STOCK_WAREHOUSE = "На основной склад"
    const val STOCK_FBS = "Сразу на склад ФБС"
    const val STOCK_HINT_WAREHOUSE =
        "Товар просто ляжет на склад. Продавать его на маркетплейсе можно будет позже, с экрана остатков."
    const val STOCK_HINT_FBS =
        "Весь принятый товар сразу попадёт на склад ФБС и начнёт продаваться на маркетплейсе. " +
            "Передумаете — вернёте его на основной склад на экране остатков."

    /** Bottom-of-screen confirm strip. */
    const val CONFIRM = "Подтвердить"

    /* ── Bottom nav ──────────────────────────────────────────────────────── */

    const val BACK = "Назад"
    const val FINISH_PALLET = "Короб / паллета готов — следующий"
    const val FINISH_DONE = "Приёмка завершена. Переходим к размещению."

    /** Top-app-bar overflow menu. */
    const val MENU_CARD = "Открыть карточку приёмки"
    const val MENU_RECON = "Перейти к сверке"
    const val MENU_CANCEL = "Отменить приёмку"
    const val MENU_CLOSE = "Закрыть"

    fun finishFailed(message: String): String =
        "Не удалось завершить: $message"

    /* ── Step 4 — Размещение по ячейкам ──────────────────────────────────── */

    const val PLACE_TITLE = "Размещение по ячейкам"
    const val PLACE_PALLET_LABEL = "Размещаем короб / паллету"
    const val PLACE_LEAVE_BUFFER = "Оставить без ячейки (в буфере)"
    const val PLACE_SUGGEST_LABEL = "Подсказка — везти в ячейку"
    const val PLACE_SUGGEST_PREFERRED = "Свободна, рядом другие короба / паллеты этого клиента"
    const val PLACE_SUGGEST_FREE = "Свободна"
    const val PLACE_SUGGEST_OTHERS = "Другие свободные:"
    const val PLACE_CONFIRM_CELL = "Подтвердить ячейку"
    const val PLACE_CANCEL = "Отмена"
    const val LEFT_IN_BUFFER = "Короб / паллета оставлен в буфере без ячейки"

    /* ── Step 5 — Готово ─────────────────────────────────────────────────── */

    /**
     * Pluralise the «короб / паллета» unit for the «N {word}» pattern: Russian
     * noun agreement on `n % 10` (1 → singular, 2-4 → paucal, else genitive
     * plural) with the 11–14 exception.
     */
    fun storageUnitsWord(n: Int): String {
        // The 11..14 check must come before the last-digit rule: 11 and 112 take «коробов», while
        // 21 takes «короб» and 22 takes «короба». For negative n both remainders are negative, so
        // the result is always the genitive plural.
        val mod100 = n % 100
        if (mod100 in 11..14) return "коробов / паллет"
        return when (n % 10) {
            1 -> "короб / паллета"
            2, 3, 4 -> "короба / паллеты"
            else -> "коробов / паллет"
        }
    }

    enum class DoneKind { EMPTY, ALL_PLACED, BUFFER }
    data class DoneScreen(
        val kind: DoneKind,
        val title: String,
        val subtitle: String,
        val lines: List<String>,
        val cta: String = "",
        val openCard: String = "Открыть карточку",
        val goList: String = "К списку приёмок",
    )

    /**
     * The final screen: empty when nothing was accepted, all-placed when every
     * container is stored, otherwise a reminder that containers are still in
     * the buffer.
     */
    fun doneScreen(containers: List<ReceivingContainer>): DoneScreen {
        var buffer = 0
        var stored = 0
        var other = 0
        var qty = 0
        for (container in containers) {
            // Statuses are compared trimmed and lowercased. Anything other than stored or buffer
            // counts as other.
            when (container.status.trim().lowercase()) {
                "stored" -> stored++
                "buffer" -> buffer++
                else -> other++
            }
            // The piece total sums items across all containers, whatever their status.
            for (item in container.items) qty += item.quantity
        }
        val size = containers.size
        return when {
            // The empty case must be tested first. An empty list would otherwise satisfy `buffer
            // == 0 && other == 0` and show ALL_PLACED.
            size == 0 -> DoneScreen(
                DoneKind.EMPTY,
                "Приёмка закрыта",
                "Товаров не принято.\nЕсли это ошибка — откройте карточку и добавьте позиции.",
                emptyList(),
            )
            // ALL_PLACED needs every container stored. A single container in any other status
            // sends the screen to BUFFER. «Осталось развезти» counts only buffer containers, so 3
            // stored + 1 other reads «3 из 4» and «0».
            buffer == 0 && other == 0 -> DoneScreen(
                DoneKind.ALL_PLACED,
                "Готово!",
                "Все короба / паллеты размещены, приёмка завершена.",
                listOf(
                    "Принято: $qty шт, $size ${storageUnitsWord(size)}",
                    "Все на ячейках: $stored из $size",
                ),
            )
            else -> DoneScreen(
                DoneKind.BUFFER,
                "Приёмка завершена",
                "Товар принят, но короба / паллеты ещё стоят в буфере.\n" +
                    "Развезите их по ячейкам, чтобы товар был доступен для отгрузок.",
                listOf(
                    "Принято: $qty шт, $size ${storageUnitsWord(size)}",
                    "Развезено на ячейки: $stored из $size",
                    "Осталось развезти: $buffer ${storageUnitsWord(buffer)}",
                ),
                cta = "Развезти оставшиеся короба / паллеты",
            )
        }
    }

    /* ── Cancel receiving ────────────────────────────────────────────────── */

    const val CANCEL_TITLE = "Отменить приёмку?"
    const val CANCEL_COUNTING = "Считаем, что будет затронуто…"
    const val CANCEL_STOCK_TITLE = "Из остатков исчезнет:"
    const val CANCEL_NO_STOCK =
        "Остаток по этой приёмке ещё не записан — товар пока живёт только внутри коробов, " +
            "из остатков ничего не уйдёт и клиент ничего не потеряет."
    const val CANCEL_SHELVES_NOTE =
        "Коробки при этом физически останутся стоять на полках — учёт и склад разъедутся, " +
            "пока их не разберут руками."
    const val CANCEL_REASON_LABEL = "Причина отмены"
    const val CANCEL_REASON_HINT = "Например: клиент привёз не тот товар"
    const val CANCEL_REASON_REQUIRED =
        "Укажите причину отмены — она попадёт в историю приёмки"
    const val CANCEL_CONFIRM = "Отменить приёмку"
    const val CANCEL_CLOSE = "Закрыть"
    const val CANCEL_CANCELLING = "Отменяем…"
    const val CANCEL_DONE = "Приёмка отменена"
    const val CANCEL_NOT_DONE = "Приёмка НЕ отменена"
    const val CANCEL_FALLBACK_BLOCK = "Отмена сейчас недоступна"
    const val CANCEL_UNDERSTOOD = "Понятно, закрыть"
    const val CANCEL_BLOCKED_HINT =
        "Приёмку уже нельзя отменить — товар принят на остаток. Ошиблись в количестве? " +
            "Поправьте цифры на шаге «Сверка». Надо убрать коробку с полки — «Хранение» → " +
            "«Карта склада», открыть ячейку и нажать «Убрать»."

    /** What cancelling the receiving would touch. */
    data class CancelImpact(
        val stockRows: Int = 0,
        val stockQty: Int = 0,
        val cellsToFree: Int = 0,
        val pallets: Int = 0,
        val cells: List<String> = emptyList(),
        val clients: List<Pair<String, Int>> = emptyList(),
        val items: List<Triple<String, String, Int>> = emptyList(),
    ) {
        /**
         * Keyed on rows, not quantity: stockRows > 0 with stockQty 0 still counts as written.
         */
        val stockWritten: Boolean get() = stockRows > 0
    }

    fun cancelPreviewFailed(message: String): String =
        "Не удалось посчитать, что будет затронуто: $message\n" +
            "Отменять приёмку вслепую нельзя — обновите экран и попробуйте ещё раз."

    /** The disclosure lines of the cancel dialog; lists at most 12 items. */
    fun cancelLines(impact: CancelImpact): List<String> {
        // Stock counts as written when stockRows > 0, whatever stockQty is. Without it the dialog
        // is one line, with the box count appended only when pallets > 0.
        if (!impact.stockWritten) {
            return listOf(
                CANCEL_NO_STOCK +
                    if (impact.pallets > 0) " Коробов вернётся в «не использованы»: ${impact.pallets}." else "",
            )
        }
        val lines = ArrayList<String>()
        lines.add(CANCEL_STOCK_TITLE)
        lines.add("${impact.stockQty} шт")
        val summary = StringBuilder("${impact.stockRows} строк(и) остатка")
        // Summary segments appear only for non-zero counts. With neither, the line is just «N
        // строк(и) остатка».
        if (impact.cellsToFree > 0) {
            summary.append(" · освободится ячеек: ${impact.cellsToFree}")
        }
        if (impact.pallets > 0) {
            summary.append(" · коробов обнулится: ${impact.pallets}")
        }
        lines.add(summary.toString())
        if (impact.cells.isNotEmpty()) {
            lines.add("Ячейки: " + impact.cells.joinToString(", "))
        }
        if (impact.clients.isNotEmpty()) {
            lines.add("Клиенты: " + impact.clients.joinToString("; ") { (name, qty) -> "$name — $qty шт" })
        }
        // At most 12 item lines. A blank article shows the name alone. With 15 items, 12 are
        // listed and the rest reads «…и ещё 3 позиц.».
        for ((name, article, qty) in impact.items.take(12)) {
            val title = if (article.isBlank()) name else "$name · $article"
            lines.add("$title — $qty шт")
        }
        if (impact.items.size > 12) {
            lines.add("…и ещё ${impact.items.size - 12} позиц.")
        }
        // Once stock is written, the shelves note is always the last line.
        lines.add(CANCEL_SHELVES_NOTE)
        return lines
    }

    /* ── Buffer ──────────────────────────────────────────────────────────── */

    /** A buffer row caption: barcode, total pieces and position count. */
    fun bufferRow(barcode: String, totalQty: Int, positions: Int): String {
        return "$barcode — $totalQty шт · $positions позиций"
    }

    fun placeWaiting(count: Int): String =
        "Сейчас нужно: выберите закрытый короб / паллету из буфера. Ожидают размещения: $count."

    fun placedIn(cellAddress: String): String =
        "Короб / паллета в ячейке ${cellAddress.ifBlank { "—" }}"

    const val PLACE_CELL_HINT =
        "Сейчас нужно: пикните ШК ячейки сканером (ТСД), либо введите адрес вручную."
    const val PLACE_CELL_EMPTY = "Введите адрес или ШК ячейки"

    /**
     * A blank server message falls back to the generic text.
     */
    fun placeFailed(message: String): String =
        message.ifBlank { "Не удалось разместить" }

    const val PLACE_EMPTY = "Буфер пуст. Все короба / паллеты размещены."
    const val PLACE_CHOOSE_FIRST = "Сначала выберите короб / паллету"

    /** The dialog text when leaving a container in the buffer. */
    fun leaveInBufferQuestion(barcode: String): String =
        "Оставить $barcode без ячейки?\n\n" +
            "Контейнер останется в буфере и его нужно будет разместить позже."

    /** The request field for a scanned or typed cell + its normalized value:
     *  a `CELL-…` value goes as `cellBarcode`, anything else as `cellAddress`. */
    fun cellField(raw: String): Pair<String, String> {
        // The value is uppercased before the prefix test, so "cell-7" goes as cellBarcode
        // "CELL-7". Addresses are sent uppercased as well. Blank input yields cellAddress with an
        // empty value.
        val v = raw.trim().uppercase()
        return when {
            v.startsWith("CELL-") -> "cellBarcode" to v
            else -> "cellAddress" to v
        }
    }

    /* ── Manual lock ─────────────────────────────────────────────────────── */

    /** «Приняли и зафиксировали: …» line, empty when there is no timestamp. */
    fun manualLockWhen(raw: String): String {
        // A blank or whitespace-only stamp hides the whole line.
        val s = stamp(raw)
        return if (s.isBlank()) "" else "Приняли и зафиксировали: $s"
    }

    /** Reformats an ISO-like «YYYY-MM-DD HH:MM» prefix to «DD.MM.YYYY в HH:MM»;
     *  anything else is returned trimmed. */
    fun stamp(raw: String): String {
        // Only the start of the string has to match. Seconds and zone suffix are dropped, and no
        // time-zone conversion or range check is done. A T or a space separates date and time.
        val match = Regex("^(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})").find(raw.trim())
            ?: return raw.trim()
        val (year, month, day, hour, minute) = match.destructured
        return "$day.$month.$year в $hour:$minute"
    }

    /* ── Deals list ──────────────────────────────────────────────────────── */

    /** «{client} · #{id}»; blank clients read «Без клиента». */
    fun dealRowTitle(clientName: String, dealId: Int): String =
        "${clientName.ifBlank { "Без клиента" }} · #$dealId"

    /** «N SKU · X/Y шт», plus the container count when non-zero. */
    fun dealRowStats(expectedSku: Int, acceptedQty: Int, expectedQty: Int, palletsCount: Int): String =
        "$expectedSku SKU · $acceptedQty/$expectedQty шт" +
            if (palletsCount > 0) " · $palletsCount ${storageUnitsWord(palletsCount)}" else ""

    /** The server `message` when present, the [fallback] otherwise. */
    fun refusal(message: String, fallback: String): String = message.ifBlank { fallback }

    const val ADD_MANUAL = "Добавить вручную (для коробок)"
    const val ASK_QTY_TITLE = "Сколько штук добавить?"
    const val ASK_QTY_ADD = "Добавить"
    const val ASK_QTY_CANCEL = "Отмена"

    const val UNDO_ONE = "Откат: −1 шт"
    const val UNDO_FAILED = "Не удалось откатить"

    const val NO_CONTAINER = "Сначала выберите короб / паллету"
    const val NO_CONTAINERS = "Не принято ни одного короба / паллеты"
    const val PALLET_TITLE = "Шаг 1: новый короб / паллета"
    const val PALLET_INPUT_HINT = "Пикните ШК короба / паллеты"
}
