/*
 * Holds one deal's delivery data and derives display text: a title that falls back to the id, and
 * a normalized marketplace label.
 */
package ru.elmelix.tds.core

data class ShipmentDeal(
    val id: Int,
    val clientName: String,
    val warehouse: String,
    val marketplace: String,
    val deliveryDate: String,
    val overdue: Boolean,
    val packingBoxes: Int,
    val boxes: Int,
    val pallets: Int,
    val supplyType: String = "",
) {
    val title: String get() = if (clientName.isBlank()) "Сделка #$id" else clientName
    /**
     * Matching ignores case: "WB" gives Wildberries, "NULL" gives an empty label, and unknown
     * values pass through unchanged in their original case.
     */
    val marketLabel: String get() = when (marketplace.lowercase()) {
        "wb", "wildberries" -> "Wildberries"
        "ozon" -> "Ozon"
        "yandex", "yandex_market", "ym" -> "Яндекс Маркет"
        "kaspi" -> "Kaspi"
        "none", "", "null" -> ""
        else -> marketplace
    }
}
