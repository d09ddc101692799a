package ru.elmelix.tds.core

/**
 * Итог поиска проблем по штрихкоду: состояние ("found", "ambiguous", "unknown", …),
 * найденные проблемы, усечён ли список и текст отказа.
 */
data class HealthLookup(
    val state: String,
    val matches: List<HealthProblem>,
    val truncated: Boolean,
    val message: String? = null,
)
