package ru.elmelix.tds.core

fun ScannerScanResult.statusText(): String {
    // A closed order wins over a ready label; a non-empty supply is appended after a middle dot.
    val result = when {
        closedOrderId != null -> "Заказ закрыт"
        printUrl.isNotEmpty() -> "Этикетка заказа готова"
        else -> "Скан принят"
    }
    return if (supply.isEmpty()) result else "$result · $supply"
}

fun ScannerScanResult.summary(): String = listOf(
    "Скан: ${scanType.ifEmpty { "—" }}",
    "Шаг: ${state.ifEmpty { "—" }}",
    orderId?.let { "Заказ #$it" },
    if (replayed) "Повтор (сервер уже принял этот скан)" else null,
).filterNotNull().joinToString(" · ")
