/*
 * Loads one pick-execution page for a given cursor. The card key, client, sheet and warehouse are
 * read from the activity on each call, so every page follows whatever card fields the activity
 * holds at that moment.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PickExecutionClient
import ru.elmelix.tds.core.PickExecutionPage
import ru.elmelix.tds.core.TenantAddress

internal class NextIdPageLoader(
    private val api: PickExecutionClient,
    private val address: TenantAddress,
    private val token: String,
    private val activity: PickingOrderActivity,
) : (String?) -> PickExecutionPage {
    override fun invoke(nextId: String?): PickExecutionPage = api.page(
        tenant = address,
        token = token,
        cardKey = activity.summaryCardKey,
        cursor = nextId,
        clientId = activity.cardClientId,
        sheetId = activity.cardSheetId,
        warehouseCode = activity.cardWarehouseCode,
    )
}
