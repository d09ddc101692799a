package ru.elmelix.tds.core

/** Copy and status screens for the ЧЗ duplicate tab. */
object KizDuplicateBoard {
    const val INTRO =
        "Сканируйте полный DataMatrix с физического товара: на внешнюю упаковку " +
            "печатается та же марка ЧЗ. Клиента выбирать не нужно; остатки и упаковка " +
            "заказов не меняются."

    const val TITLE = "Дубль ЧЗ"

    const val SUBTITLE = "Копия марки ЧЗ на внешнюю упаковку"

    const val PRINTER_DIALOG = "Принтеры рабочего места"

    const val SCAN_PLACEHOLDER = "Сканируйте марку ЧЗ"

    /** Copy for a mark whose duplicate was already printed. */
    const val ALREADY =
        "Дубль этой марки уже печатали — второй раз копия не печатается. " +
            "Проверьте принтер."

    /** Status while a copy is being printed. */
    const val PRINTING = "Печатаю копию…"

    /** Ready-to-scan status while a printer is selected. */
    const val SCAN_READY = "Жду скан — копия напечатается сама"

    /** Shown when the printer list is empty. */
    const val PRINTER_EMPTY =
        "Принтеров рабочего места не найдено. Проверьте программу печати " +
            "и настройки печати в кабинете."

    /** Shown when there is no cabinet session. */
    const val NO_SESSION = "Нет входа в кабинет — войдите заново"

    /** Printer button title. */
    const val PRINTER_TITLE = "Принтер рабочего места"

    /** Printer button label. */
    const val PRINTER_CHOOSE = "Выбрать принтер"

    /** Shown when no printer has been chosen. */
    const val NO_PRINTER =
        "Принтер рабочего места не выбран — печатать некуда. Выберите принтер: " +
            "выбор запомнится, и дальше будет только скан."

    /**
     * Returns the printer with the saved id if it is in the list; otherwise
     * the only printer when there is exactly one, else null.
     */
    fun pickPrinter(
        printers: List<DuplicatePrinter>,
        savedId: String?,
    ): DuplicatePrinter? {
        // A blank saved id skips the lookup. An id missing from the list falls through to the
        // single-printer rule.
        if (!savedId.isNullOrBlank()) {
            printers.firstOrNull { it.printerId == savedId }?.let { return it }
        }
        // Returns null for an empty list or for two or more printers, so the user must choose.
        return printers.singleOrNull()
    }

    /** Status screen for a duplicate-print result. */
    fun screen(result: DuplicateResult): DuplicateScreen = when {
        // ok is tested before reason, so the reason is ignored on success.
        result.ok -> DuplicateScreen(
            "Копия напечатана: «${result.printerName.ifEmpty { "принтер рабочего места" }}». " +
                "Наклейте её на внешнюю упаковку этой же единицы товара.",
            DuplicateTone.OK,
        )
        // ifEmpty keeps a whitespace-only warning; only an empty one is replaced by the default.
        result.reason == "already" -> DuplicateScreen(
            result.warning.ifEmpty { ALREADY },
            DuplicateTone.WARN,
        )
        result.reason == "printer" -> DuplicateScreen(
            result.warning.ifEmpty { NO_PRINTER },
            DuplicateTone.ERROR,
        )
        result.reason == "print" -> DuplicateScreen(result.warning, DuplicateTone.ERROR)
        result.reason == "rate_limited" -> DuplicateScreen(result.warning, DuplicateTone.WARN)
        else -> DuplicateScreen(result.warning.ifEmpty { "Копия не напечатана: сервер не принял скан." }, DuplicateTone.ERROR)
    }

    /** Status screen for a physical-copy attempt. */
    fun physicalScreen(attempt: KizPhysicalAttempt): DuplicateScreen {
        val reply = attempt.reply
        // An unsettled attempt is checked first, so neither a failure flag nor a reply can
        // override the unknown-outcome warning; a blank message falls back to the default text.
        if (!attempt.settled) {
            return DuplicateScreen(
                attempt.message.ifBlank {
                    "Исход печати неизвестен. Запрос сохранён; проверьте принтер " +
                        "и итог, не создавая новую операцию."
                },
                DuplicateTone.WARN,
            )
        }
        // A known failure wins over the reply, even one reporting ok.
        if (attempt.knownFailure) {
            return DuplicateScreen(
                "Печать завершилась ошибкой. Проверьте принтер и этикетку; затем " +
                    "сканируйте следующую марку или эту марку для явного повтора.",
                DuplicateTone.ERROR,
            )
        }
        // Only a confirmed printed=true may claim the copy was printed.
        if (reply?.result?.ok == true && reply.result.job != null && reply.result.job.printed) {
            return DuplicateScreen(
                "Копия передана на принтер. Проверьте этикетку и наклейте на эту " +
                    "же физическую единицу товара.",
                DuplicateTone.OK,
            )
        }
        // A null reply, null message or blank message all get the same fallback text.
        val text = reply?.message?.ifBlank {
            "Копия не отправлена. Проверьте полный код и принтер."
        } ?: "Копия не отправлена. Проверьте полный код и принтер."
        // Only reason "already" is a warning; a null reply or any other reason is an error.
        val tone = if (reply?.result?.reason == "already") DuplicateTone.WARN else DuplicateTone.ERROR
        return DuplicateScreen(text, tone)
    }

    /** Printer line for the UI; shows the label, never the bare printerId. */
    fun printerLine(printer: DuplicatePrinter?): String = printer?.label
        ?: "не выбран — нажмите «Выбрать принтер»"

    /** Print job statuses that count as still in flight. */
    val PRINT_IN_FLIGHT = setOf("queued", "delivering", "spooled")
}
