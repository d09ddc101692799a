package ru.elmelix.tds.core

data class PickOrder(
    val id: Int,
    val externalId: String,
    val clientName: String,
    val lines: List<PickOrderLine> = emptyList(),
    val deadlineAt: String = "",
    val pickStatus: String = "",
    val sheetId: Int? = null,
    // Сводка прогресса с сервера. -1 — сервер её не прислал, тогда считаем сами по pickable-строкам.
    val serverRequired: Int = -1,
    val serverPicked: Int = -1,
    val clientId: Int = 0,
    val warehouseCode: String = "",
    val externalRequestId: String = ""
) {
    // У ручных заказов показываем номер заявки вместо external_id, если он есть.
    val title get() = if (externalId.startsWith("MANUAL-") && externalRequestId.isNotBlank()) externalRequestId
                      else externalId.ifBlank { "Заказ #$id" }
    // Требуется по заказу всего: либо серверная сводка, либо сумма по pickable-строкам.
    val required get() = serverRequired.takeIf { it >= 0 } ?: lines.filter(PickOrderLine::pickable).sumOf { it.required }
    /**
     * Falls back independently of required, so one figure may come from the server and the other
     * from the lines.
     */
    val picked get() = serverPicked.takeIf { it >= 0 } ?: lines.filter(PickOrderLine::pickable).sumOf { it.picked }
    /**
     * Clamped so over-picking reads as nothing left: required 5, picked 7 gives 0, not -2.
     */
    val remaining get() = (required - picked).coerceAtLeast(0)
    // Только pickable строки.
    val linesCount get() = lines.count(PickOrderLine::pickable)
    val started get() = picked > 0 || pickStatus == "in_progress"
    /**
     * A not_found order never counts as complete, while an order requiring 0 is complete at once.
     */
    val complete get() = remaining == 0 && pickStatus != "not_found"
    /**
     * Non-pickable lines count here too.
     */
    val notFound get() = pickStatus == "not_found" || lines.any(PickOrderLine::notFound)
}
