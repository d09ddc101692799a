package ru.elmelix.tds.core

/**
 * Страница клиентов с проблемами: пары (id, название), есть ли следующие страницы и id,
 * после которого их запрашивать. При отказе строк нет, а [message] объясняет причину.
 */
data class HealthClients(
    val rows: List<Pair<Int, String>> = emptyList(),
    val hasMore: Boolean = false,
    val nextAfterId: Int? = null,
    val message: String? = null,
)
