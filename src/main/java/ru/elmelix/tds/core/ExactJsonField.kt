package ru.elmelix.tds.core

/**
 * Exact, framework-free model of a JSON value, kept as parsed so callers can
 * check value kinds strictly.
 */
sealed interface ExactJsonField {
    /** A JSON string value. */
    data class Text(val value: String) : ExactJsonField

    object Compound : ExactJsonField

    /**
     * JSON null, kept apart from an absent key, which the map lookup gives as Kotlin null.
     */
    object Null : ExactJsonField

    data class Flag(val value: Boolean) : ExactJsonField

    /** The raw JSON number token, kept as text (e.g. `-0`, `1.0`). */
    data class Number(val raw: String) : ExactJsonField

    /** Object field map. */
    data class ObjectValue(val fields: Map<String, ExactJsonField>) : ExactJsonField

    /**
     * Element order is kept as in the source.
     */
    data class ArrayValue(val values: List<ExactJsonField>) : ExactJsonField
}
