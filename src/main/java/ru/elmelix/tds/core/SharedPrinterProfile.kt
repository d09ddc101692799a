/*
 * One printer joined with its station, plus a size check and a display text.
 */
package ru.elmelix.tds.core

data class SharedPrinterProfile(
    val printerId: String,
    val name: String,
    val stationId: String,
    val stationName: String,
    val queue: String,
    val widthMm: Double,
    val heightMm: Double,
    val dpi: Int,
    val agentOnline: Boolean,
) {
    /**
     * A missing size or dpi, read as 0, fails this check; for example 58×40 mm at 203 dpi passes.
     */
    val compatible: Boolean
        get() = widthMm in 25.0..110.0 && heightMm in 20.0..200.0 && dpi in setOf(203, 300, 600)

    val description: String
        get() {
            // Blank parts are skipped, so a blank station name gives "name · queue".
            val title = listOf(name, stationName, queue).filter(String::isNotBlank).joinToString(" · ")
            val printable = if (compatible) "$widthMm×$heightMm мм · $dpi dpi" else "Неподдерживаемый размер или DPI"
            val state = if (agentOnline) "Программа печати на связи" else "Нет связи с программой печати"
            return "$title\n$printable · $state"
        }
}
