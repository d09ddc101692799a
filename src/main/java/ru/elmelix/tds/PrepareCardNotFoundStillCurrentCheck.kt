/*
 * Stores the generation, owner, address, order, key and line when built. Each call then asks
 * prepareCardNotFoundStillCurrent whether that same context still holds and returns the activity's
 * answer unchanged.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PickOrder
import ru.elmelix.tds.core.PickOrderLine
import ru.elmelix.tds.core.TenantAddress

internal class PrepareCardNotFoundStillCurrentCheck(
    private val activity: PickingOrderActivity,
    private val generation: Int,
    private val owner: String,
    private val address: TenantAddress,
    private val current: PickOrder,
    private val key: String,
    private val line: PickOrderLine,
) : () -> Boolean {
    override fun invoke(): Boolean = activity.prepareCardNotFoundStillCurrent(
        generation = generation,
        owner = owner,
        address = address,
        current = current,
        key = key,
        line = line,
    )
}
