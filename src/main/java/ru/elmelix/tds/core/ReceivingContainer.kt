package ru.elmelix.tds.core

/**
 * Короб / паллета приёмки с принятыми в него позициями.
 */
data class ReceivingContainer(
    val id: Int,
    val barcode: String,
    val status: String = "",
    val locationAddress: String = "",
    val clientName: String = "",
    val items: List<ReceivingItem> = emptyList(),
) {
    /** Сколько штук принято в контейнер: сумма количеств его позиций. */
    val totalQty: Int
        get() = items.sumOf { it.quantity }

    /** Контейнер стоит в буфере приёмки и ещё не размещён в ячейку. */
    val inBuffer: Boolean
        get() = status.trim().lowercase() == "buffer"
}
