/*
 * Wraps a list of layout boxes, where box returns the first box whose barcode is equal, or null
 * when none matches.
 */
package ru.elmelix.tds.core

data class LayoutSnapshot(
    val updatedAt: String,
    val boxes: List<LayoutBox>,
    val sourceType: String = "",
) {
    fun box(barcode: String): LayoutBox? {
        return boxes.firstOrNull { it.barcode == barcode }
    }

    /**
     * The comparison ignores case, so the default empty sourceType yields false.
     */
    val ozon: Boolean
        get() = sourceType.equals("uploaded_ozon", ignoreCase = true)

}
