/*
 * Gives a deal's display title, using the numbered fallback when the name is blank, and maps
 * marketplace codes to display names, ignoring case.
 */
package ru.elmelix.tds.core

import java.util.Locale

data class LayoutDeal(
    val id: Int,
    val clientName: String,
    val marketplace: String,
    val deliveryDate: String,
    val boxes: Int,
    val ozon: Boolean = false,
) {
    val title: String get() = clientName.ifBlank { "Сделка #$id" }
    /**
     * For example, "WB" lowercases to "wb" and shows Wildberries, "none" shows blank, and unknown
     * codes show as given.
     */
    val marketLabel: String get() = when (marketplace.lowercase(Locale.ROOT)) {
        "" -> ""; "none", "null" -> ""; "wb", "wildberries" -> "Wildberries"
        "ozon" -> "Ozon"; "kaspi" -> "Kaspi"
        "ym", "yandex", "yandex_market" -> "Яндекс Маркет"
        else -> marketplace
    }
}
