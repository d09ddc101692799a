/*
 * Loads one pick-execution page for a cursor. The card key and client id are fixed when the loader
 * is built, from the given key and order. Sheet and warehouse are read from the activity on every
 * call, so only those two can change between pages.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PickExecutionClient
import ru.elmelix.tds.core.PickExecutionPage
import ru.elmelix.tds.core.PickOrder
import ru.elmelix.tds.core.TenantAddress

internal class PrepareCardNotFoundPageLoader(
    private val api: PickExecutionClient,
    private val address: TenantAddress,
    private val token: String,
    private val key: String,
    private val current: PickOrder,
    private val activity: PickingOrderActivity,
) : (String?) -> PickExecutionPage {
    override fun invoke(nextId: String?): PickExecutionPage = api.page(
        tenant = address,
        token = token,
        cardKey = key,
        cursor = nextId,
        clientId = current.clientId,
        sheetId = activity.cardSheetId,
        warehouseCode = activity.cardWarehouseCode,
    )
}
