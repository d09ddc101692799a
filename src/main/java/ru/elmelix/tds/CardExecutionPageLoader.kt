package ru.elmelix.tds

import ru.elmelix.tds.core.PickExecutionClient
import ru.elmelix.tds.core.PickExecutionPage
import ru.elmelix.tds.core.PickOrder
import ru.elmelix.tds.core.TenantAddress

/** Loads an execution page using the order's client and the activity's current card sheet and warehouse. */
class CardExecutionPageLoader internal constructor(
    private val client: PickExecutionClient,
    private val address: TenantAddress,
    private val token: String,
    private val key: String,
    private val order: PickOrder,
    private val activity: PickingOrderActivity,
) : (String?) -> PickExecutionPage {
    /**
     * Sheet and warehouse are read from the activity on every call, so each page uses the values
     * current at that moment, not those at construction.
     */
    override fun invoke(after: String?): PickExecutionPage = client.page(
        address,
        token,
        key,
        after,
        order.clientId,
        activity.cardSheetId,
        activity.cardWarehouseCode,
    )
}
