package ru.elmelix.tds.core

/**
 * Подсказка ячейки хранения: [address] — её адрес, [barcode] — её ШК.
 */
data class ReceivingSuggestion(
    val id: Int = 0,
    val address: String = "",
    val barcode: String = "",
    val preferred: Boolean = false,
) {
    /** Подпись для UI: сначала адрес, иначе ШК. */
    val label: String get() = address.ifBlank { barcode }
}
