/*
 * Turns receiving marking-code data into display text, request bodies and visibility flags for a
 * scanning panel, and keeps no mutable state. A raw mode string goes through mode() to a Mode, and
 * the visibility checks combine that Mode with canConfigure, closed and the scanned count. The
 * label lookups read three private maps, and codeLine joins their results with the provider lines
 * into one status string per code. Once a code has been scanned, the same count locks settings,
 * upload and exclusion checkboxes, and it is what shows corrections and export.
 */
package ru.elmelix.tds.core

import java.util.Locale

object ReceivingMarkingBoard {
    /**
     * raw is the value sent in settingsBody and matched by mode(); label is the user-facing
     * description of the mode.
     */
    enum class Mode(val raw: String, val label: String) {
        OFF("off", "Обычная приёмка — без проверки ЧЗ"),
        SCAN("scan", "Сканирование — файл по желанию"),
        WHITELIST("whitelist", "Сканирование — файл обязателен");

        /**
         * mode() searches this list and returns the first match, so its order decides lookup
         * order.
         */
        companion object { val ORDER = listOf(OFF, SCAN, WHITELIST) }
    }

    /**
     * These strings equal the raw values of the matching Mode entries; changing one side alone
     * makes them disagree.
     */
    const val MODE_OFF = "off"
    const val MODE_SCAN = "scan"
    const val MODE_WHITELIST = "whitelist"

    const val TITLE = "Честный знак"
    const val BADGE_OFF = "· выключено"
    const val LEAD = "Сканируйте код с каждой принятой единицы товара. Количество товара учитывается в обычной приёмке."
    const val HOW_TITLE = "Как это работает?"
    const val HOW_TEXT = "Сначала сохраните принятое количество товара. Выберите товар ниже и сканируйте его коды. Если клиент прислал файл, загрузите его до сканирования: одна колонка кодов без заголовка, CSV, TXT или XLSX. Менеджер может отметить товары без маркировки. Завершение приёмки проверит число кодов по каждому товару. В резервном режиме достаточно одного положительного ответа при отсутствии отрицательных и противоречащих ответов; источник будет указан. Отказ ЧЗ резерв не отменяет. Если все источники недоступны, скан остаётся в очереди."
    const val NOTE = "Проверяем формат, повторы, товар и список поставки. Онлайн-проверка использует подключение клиента к ЧЗ. Если оно недоступно, статус проверяется через Truemark и MarketFox. Резервные сервисы не подтверждают криптографическую подлинность."
    const val ONLINE_LABEL = "Дополнительно проверять статус онлайн"
    const val ONLINE_CONNECTION_READY = "Без действующего подключения ЧЗ используем резервные сервисы. Сбой не удаляет сканы. Результат действует не более 24 часов; устаревший проверяется повторно."
    const val ONLINE_CONNECTION_MISSING = "Исполнители ещё не подключены. Сканы сохранены; сообщите администратору о недоступной онлайн-проверке."
    const val PRODUCT_LABEL = "Товар"
    const val CHOOSE_PRODUCT = "Выберите товар"
    const val SEARCH_LABEL = "Найти товар"
    const val SEARCH_PLACEHOLDER = "Название товара"
    const val COL_PRODUCT = "Товар"
    const val COL_EXPECTED = "В списке"
    const val COL_SCANNED = "Кодов"
    const val COL_REMAINING = "Осталось"
    const val COL_QUANTITY = "Принято"
    const val COL_EXCLUDED = "Без ЧЗ"
    const val FILE_LABEL = "Файл клиента для выбранного товара"
    const val FILE_UPLOAD = "Загрузить список"
    const val UPLOAD_NEEDS_PRODUCT_AND_FILE = "Выберите товар и файл клиента"
    const val CORRECTIONS_TITLE = "Исправить ошибочный скан"
    const val REASON_LABEL = "Причина"
    const val REASON_PLACEHOLDER = "Например, отложили повреждённый товар"
    const val REMOVE_CODE_LABEL = "Скан"
    const val REMOVE_RAW_LABEL = "Или код с этикетки (если его нет среди последних 100)"
    const val REMOVE_RAW_PLACEHOLDER = "Сканируйте ошибочно записанный код"
    const val CODE_LABEL = "Код маркировки"
    const val CODE_PLACEHOLDER = "Сканируйте Data Matrix и нажмите Enter"
    const val CODE_SUBMIT = "Записать код"
    const val SCAN_NEEDS_PRODUCT = "Выберите товар и сканируйте код"
    const val RECHECK = "Повторить онлайн-проверку всех кодов"
    const val REFRESH = "Обновить сверку"
    const val REMOVE = "Удалить выбранный скан"
    const val WAIVE = "Принять выбранный код по решению менеджера"
    const val EXPORT = "Выгрузить коды ЧЗ (Excel)"
    const val EXPORT_DONE = "Файл выгружен: коды этой приёмки, по одному в строке."
    const val SAVE = "Сохранить режим и исключения"
    const val SAVED = "Сохранено"
    const val ONLINE_RESULTS_TITLE = "Ответы сервисов — последние 100 сканов"
    const val ONLINE_SUMMARY_EMPTY = "Кодов на проверке пока нет"
    const val MODE_LABEL = "Проверка для этой поставки"
    const val ADD_PRODUCTS_FIRST = "Сначала добавьте товары и сохраните принятое количество во вкладке приёмки."
    /**
     * Returned only by onlineStateLabel, for states that have no entry in ONLINE_LABELS.
     */
    private const val UNKNOWN_LABEL = "неизвестно"

    /**
     * Keys are check states sent by the server; lookups are by key only, so the insertion order
     * kept by linkedMapOf does not change any output here.
     */
    private val ONLINE_LABELS = linkedMapOf(
        "off" to "выключено", "pending" to "в очереди", "checking" to "проверяется",
        "retry" to "ждёт повторной попытки", "confirmed" to "проверка пройдена",
        "partial" to "статус получен из одного сервиса", "rejected" to "требует разбора",
        "conflict" to "ответы расходятся", "unknown" to "статус неизвестен",
        "waived" to "решение менеджера")

    /**
     * An unmapped fallback reason yields an empty label, which makes codeLine drop its reserve
     * segment.
     */
    private val FALLBACK_LABELS = linkedMapOf(
        "not_connected" to "ЧЗ не подключён",
        "sandbox_only" to "подключён только демо-контур",
        "signature_required" to "нужно обновить вход с электронной подписью",
        "access_unavailable" to "доступ к ЧЗ недоступен",
        "rate_limited" to "ЧЗ ограничил частоту запросов",
        "service_unavailable" to "ЧЗ временно недоступен")

    /**
     * Reasons missing from this map are shown as received rather than hidden.
     */
    private val REASON_LABELS = linkedMapOf(
        "previous_official_rejection" to "Ранее ЧЗ отклонил код. Нужна новая официальная проверка или решение менеджера",
        "official_verification_incomplete" to "Официальная проверка не завершена",
        "connection_changed" to "Подключение ЧЗ изменилось; повторите проверку",
        "official_verification_required" to "Ожидается официальный ответ",
        "official_scope_mismatch" to "Подключение не соответствует проверяемому коду",
        "official_result_expired" to "Официальный ответ устарел",
        "official_expiry_unknown" to "Не удалось проверить срок годности",
        "verification_expired" to "Результат устарел; код снова поставлен в очередь")

    /**
     * In OFF mode the badge ignores the count; otherwise, for example, 7 gives "· коды: 7".
     */
    fun badge(mode: Mode, scannedCount: Int): String =
        if (mode == Mode.OFF) BADGE_OFF else "· коды: $scannedCount"

    /**
     * " Scan " becomes "scan" and maps to SCAN, while null or an unknown value maps to OFF;
     * Locale.ROOT keeps the lowercasing independent of the device locale.
     */
    fun mode(raw: String?): Mode =
        Mode.ORDER.firstOrNull { it.raw == raw?.trim()?.lowercase(Locale.ROOT) } ?: Mode.OFF

    fun excludedLabel(productName: String): String = "$productName — без ЧЗ"

    /**
     * Null turns into an empty key, which is not in the map, so it is labelled as unknown.
     */
    fun onlineStateLabel(state: String?): String =
        ONLINE_LABELS[state?.trim().orEmpty()] ?: UNKNOWN_LABEL

    fun fallbackLabel(reason: String?): String =
        FALLBACK_LABELS[reason?.trim().orEmpty()].orEmpty()

    /**
     * Falls back to the original, untrimmed reason, or to an empty string for null.
     */
    fun reasonLabel(reason: String?): String =
        REASON_LABELS[reason?.trim().orEmpty()] ?: reason.orEmpty()

    /**
     * An empty result tells codeLine to leave out the source segment.
     */
    fun sourceLabel(source: String?): String = when (source?.trim()) {
        "official" -> "Источник: Честный знак"
        "external_status" -> "Источник: резервные сервисы"
        else -> ""
    }

    /**
     * Null, blank or any unlisted value counts as never checked.
     */
    fun cryptoLabel(crypto: String?): String = when (crypto?.trim()) {
        "verified" -> "подтверждена ЧЗ"
        "unknown" -> "не определена"
        "invalid" -> "проверка не пройдена"
        else -> "не проверялась"
    }

    /**
     * Returns an empty string when provider, status and message are all blank, so joining in
     * codeLine adds nothing for that provider. The status falls back to the message and then to a
     * placeholder. Only the first ten characters of expiresAt are kept. Each line starts with its
     * own separator, which is why the caller joins them with an empty string.
     */
    fun providerLine(provider: MarkingProvider): String {
        if (provider.provider.isBlank() && provider.status.isBlank() && provider.message.isBlank()) return ""
        val status = provider.status.ifBlank { provider.message.ifBlank { "нет статуса" } }
        val validUntil = provider.expiresAt.take(10).takeIf(String::isNotBlank)
            ?.let { ", годен до $it" }.orEmpty()
        val warning = provider.warning.takeIf(String::isNotBlank)?.let { ", предупреждение сервиса: $it" }.orEmpty()
        return " · ${provider.provider}: $status$validUntil$warning"
    }

    /**
     * For state "confirmed", source "official", crypto "verified" and a blank reason, this yields
     * "KEY: проверка пройдена · Источник: Честный знак · Криптография: подтверждена ЧЗ". The
     * crypto segment depends on check.source being non-blank, not on sourceLabel matching, so an
     * unlisted source still shows it.
     */
    fun codeLine(code: MarkingCode): String {
        val check = code.check
        val source = sourceLabel(check.source)
        val fallback = fallbackLabel(check.fallbackReason)
        val crypto = cryptoLabel(check.crypto)
        val reason = check.reason.takeIf(String::isNotBlank)?.let { " · Причина: ${reasonLabel(it)}" }.orEmpty()
        val providers = check.providers.joinToString("") { providerLine(it) }
        return buildString {
            append(code.codeKey).append(": ").append(onlineStateLabel(check.state)).append(providers)
            if (source.isNotEmpty()) append(" · ").append(source)
            if (fallback.isNotEmpty()) append(" · Резерв: ").append(fallback)
            if (check.source.isNotBlank()) append(" · Криптография: ").append(crypto)
            append(reason)
        }
    }

    /**
     * Shorter form used as a selectable option: only the key and the state label.
     */
    fun codeOption(code: MarkingCode): String =
        "${code.codeKey} — ${onlineStateLabel(code.check.state)}"

    /**
     * Entries follow the iteration order of counts, and unmapped states show as unknown. For
     * example, {"pending":2,"confirmed":5} gives "в очереди: 2 · проверка пройдена: 5", and an
     * empty map gives the placeholder.
     */
    fun onlineSummary(counts: Map<String, Int>): String =
        counts.entries.map { "${onlineStateLabel(it.key)}: ${it.value}" }
            .ifEmpty { listOf(ONLINE_SUMMARY_EMPTY) }.joinToString(" · ")

    fun connectionText(configured: Boolean): String =
        if (configured) ONLINE_CONNECTION_READY else ONLINE_CONNECTION_MISSING

    /**
     * Users who can configure still see the panel in OFF mode, so they can switch it on.
     */
    fun panelVisible(mode: Mode, canConfigure: Boolean): Boolean =
        mode != Mode.OFF || canConfigure

    fun workVisible(mode: Mode): Boolean = mode != Mode.OFF

    /**
     * The inverse of settingsLocked: after the first scan the mode can no longer be changed.
     */
    fun modeEnabled(scannedCount: Int): Boolean = !settingsLocked(scannedCount)

    /**
     * Empty unless scanning is on and there are no product rows yet.
     */
    fun emptyRowsMessage(mode: Mode, rows: Int): String =
        if (mode != Mode.OFF && rows == 0) "Сначала добавьте товары и сохраните принятое количество во вкладке приёмки." else ""

    fun uploadDone(imported: Int, duplicates: Int): String =
        "Загружено $imported кодов. Повторов в файле: $duplicates"

    fun exportFailed(status: Int) = "Не удалось выгрузить коды ($status)"

    fun actionFailed(status: Int) = "Не удалось выполнить действие ($status)"

    /**
     * Sends the mode's raw value, so it round-trips through mode() unchanged.
     */
    fun settingsBody(mode: Mode, online: Boolean, excludedProductIds: List<Int>): Map<String, Any> =
        mapOf("mode" to mode.raw, "online" to online, "excludedProductIds" to excludedProductIds)

    fun scanBody(productId: Int, code: String): Map<String, Any> =
        mapOf("productId" to productId, "code" to code)

    fun removeBody(codeKey: String, rawCode: String, reason: String): Map<String, Any> =
        mapOf("codeKey" to codeKey, "code" to rawCode, "reason" to reason)

    /**
     * Uses the same body shape as a removal; only the endpoint it is sent to can tell them apart.
     */
    fun waiveBody(codeKey: String, rawCode: String, reason: String): Map<String, Any> =
        removeBody(codeKey, rawCode, reason)

    fun exportFileName(dealId: Int): String = "chz_receiving_$dealId.xlsx"

    /**
     * Corrections need at least one scan and an open receiving the user may configure.
     */
    fun correctionsVisible(canConfigure: Boolean, closed: Boolean, scannedCount: Int): Boolean =
        canConfigure && !closed && scannedCount > 0

    fun exportVisible(scannedCount: Int): Boolean = scannedCount > 0

    fun onlinePanelVisible(onlineEnabled: Boolean): Boolean = onlineEnabled

    fun recheckVisible(closed: Boolean): Boolean = !closed

    fun waiveVisible(onlineEnabled: Boolean, canConfigure: Boolean, closed: Boolean): Boolean =
        onlineEnabled && canConfigure && !closed

    /**
     * Uses the same condition as uploadVisible, so exclusions and client files can be changed only
     * before any code is scanned.
     */
    fun rowCheckboxEnabled(canConfigure: Boolean, closed: Boolean, scannedCount: Int): Boolean =
        canConfigure && !closed && scannedCount == 0

    fun settingsVisible(canConfigure: Boolean, closed: Boolean): Boolean =
        canConfigure && !closed

    fun settingsLocked(scannedCount: Int): Boolean = scannedCount > 0

    fun uploadVisible(canConfigure: Boolean, closed: Boolean, scannedCount: Int): Boolean =
        canConfigure && !closed && scannedCount == 0

    fun scanVisible(closed: Boolean): Boolean = !closed

    /**
     * Strictly more than ten rows: exactly ten keeps the search hidden.
     */
    fun searchVisible(rows: Int): Boolean = rows > 10
}
