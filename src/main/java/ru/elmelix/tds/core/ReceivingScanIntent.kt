package ru.elmelix.tds.core

/** Скан, сохраняемый до подтверждения ответа сервера. Повтор отправляет тот же
 * `choiceScanId` и тот же `productId`, поэтому не создаёт новый скан. */
data class ReceivingScanIntent(
    val tenantBaseUrl: String,
    val actorId: Int,
    val clientId: Int,
    val dealId: Int,
    val palletBarcode: String,
    val productId: Int,
    val productBarcode: String,
    val quantity: Int,
    val choiceScanId: String,
    val productionDate: String? = null,
    val shelfLifeMonths: Int? = null,
)
