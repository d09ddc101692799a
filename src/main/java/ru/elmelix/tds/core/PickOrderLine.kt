/*
 * Holds one pick-order line as an immutable value and derives from its fields whether it can be
 * picked, whether it is finished, how many units remain and a readable place label.
 */
package ru.elmelix.tds.core

/** One line of a pick order. */
data class PickOrderLine(
    val lineId: String,
    val productName: String,
    val barcode: String,
    val required: Int,
    val picked: Int,
    val location: String = "",
    val pallet: String = "",
    val box: String = "",
    val isKitParent: Boolean = false,   // родитель набора
    val isKitChild: Boolean = false,    // компонент набора
    val kitDone: Boolean = false,
    val pickStatus: String = "",
    val manualQtyAllowed: Boolean = false,
    val summaryCardKey: String = "",
    val otherPlaces: Int = 0,
    val otherPlacesList: List<PickOtherPlace> = emptyList(),
    val reserveLost: Boolean = false,   // «Резерв потерян»
    val imageUrl: String = "",
    val article: String = "",
    val sellerArticle: String = "",
    val size: String = "",
    val color: String = "",
    val locationKind: String = "",
    val stockId: Int = 0,
    val simplePacking: Boolean = false,
    val productId: String = "",
    val mpBarcodes: List<String> = emptyList(),
    val cardBarcodes: List<String> = emptyList(), // все штрихкоды карточки
    val stockTotal: Int? = null,
    val stockFree: Int? = null,
    val locationBarcode: String = "",   // штрихкод ячейки
    val sourceFullFrozen: Boolean = false,
    val typedShortageQty: Int = 0,
    val sourceCardKey: String = "",
) {
    /**
     * Kit parent lines are never picked themselves, so only ordinary lines and kit components are
     * pickable.
     */
    val pickable: Boolean get() = !isKitParent
    /**
     * The status must match exactly, so any other value, including the empty default, counts as
     * found.
     */
    val notFound: Boolean get() = pickStatus == "not_found"
    /**
     * A kit parent takes its state from kitDone; other lines need a positive required count, so
     * required 0 with picked 0 is not done.
     */
    val done: Boolean
        get() = if (isKitParent) kitDone else (required > 0 && picked >= required)
    /**
     * Clamped at zero, so over-picking gives 0 (required 3, picked 5 yields 0), and kit parents
     * always report 0.
     */
    val remaining: Int get() = if (isKitParent) 0 else maxOf(0, required - picked)
    /**
     * Keeps the non-blank parts in location, box, pallet order, so location A1, empty box and
     * pallet P2 give "A1 · P2", and all blank gives an empty string.
     */
    val place: String
        get() = listOf(location, box, pallet).filter { it.isNotBlank() }.joinToString(" · ")
}
