/*
 * Builds a printer's one-line label from its size, dpi and connection state.
 */
package ru.elmelix.tds.core

/** Принтер с размером этикетки и разрешением. */
data class DuplicatePrinter(
    val printerId: String,
    val name: String,
    val stationId: String,
    val widthMm: Double,
    val heightMm: Double,
    val dpi: Int,
    val online: Boolean
) {
    val label: String
        get() {
            // Size appears only when both dimensions are positive.
            val size = if (widthMm > 0 && heightMm > 0) " · ${trim(widthMm)}×${trim(heightMm)}" else ""
            val off = if (online) "" else " · нет связи"
            return "$name$size · $dpi dpi$off"
        }

    /**
     * Whole numbers lose their decimal: 58.0 gives 58, while 58.5 stays 58.5.
     */
    private fun trim(v: Double): String = if (v == v.toInt().toDouble()) v.toInt().toString() else v.toString()
}
