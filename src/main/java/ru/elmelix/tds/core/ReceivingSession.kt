/*
 * Holds one receiving session and derives its display title and mode label.
 */
package ru.elmelix.tds.core

data class ReceivingSession(
    val id: String,
    val mode: String,
    val clientId: Int?,
    val dealId: Int?,
    val clientName: String,
    val dealName: String,
    val totalScanned: Int,
) {
    /**
     * A blank client name falls back to the client number and a blank deal is dropped, so "", 5,
     * "X" gives "Клиент #5 · X".
     */
    val title: String get() = listOf(clientName.ifBlank { "Клиент #$clientId" }, dealName.ifBlank { "" })
        .filter { it.isNotBlank() }
        .joinToString(" · ")

    val modeLabel: String
        get() {
            // Case and surrounding spaces are ignored; unknown modes show trimmed.
            return when (mode.trim().lowercase()) {
                "receiving" -> "Приёмка"
                "arrival" -> "Прибытие"
                "inventory" -> "Инвентаризация"
                else -> mode.trim()
            }
        }
}
