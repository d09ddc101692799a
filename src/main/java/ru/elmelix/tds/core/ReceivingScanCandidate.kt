/*
 * Holds one scan candidate and derives its display label from the text fields.
 */
package ru.elmelix.tds.core

data class ReceivingScanCandidate(
    val id: Int,
    val name: String,
    val article: String = "",
    val size: String = "",
    val color: String = "",
    val expected: Boolean = false,
) {
    /**
     * Blank fields are dropped, so name "A" and color "red" give "A · red"; all blank gives "".
     */
    val label: String get() = listOf(name, article, size, color)
        .filter { it.isNotBlank() }
        .joinToString(" · ")
}
