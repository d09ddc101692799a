/*
 * Stores a serial, owner, address, key, order and line. Each call re-asks renderCardScopeSameScope
 * with exactly those values and returns its answer as is.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PickOrder
import ru.elmelix.tds.core.PickOrderLine
import ru.elmelix.tds.core.TenantAddress

internal class RenderCardScopeSameScopeCheck(
    private val activity: PickingOrderActivity,
    private val serial: Int,
    private val owner: String,
    private val address: TenantAddress,
    private val key: String,
    private val current: PickOrder,
    private val line: PickOrderLine,
) : () -> Boolean {
    override fun invoke(): Boolean = activity.renderCardScopeSameScope(
        serial,
        owner,
        address,
        key,
        current,
        line,
    )
}
