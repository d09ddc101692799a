/*
 * Packs a partial-shortage request with its captured owner, card context, generation and replay
 * flag into a no-argument predicate, so a caller can re-run the same-owner check later without
 * holding these values.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PartialShortageCardContext
import ru.elmelix.tds.core.PartialShortageRequest
import ru.elmelix.tds.core.TenantAddress

/** Checks that a partial shortage still belongs to the same card owner, generation and request. */
class PartialShortageCheck internal constructor(
    private val cardOwned: Boolean,
    private val owner: String,
    private val activity: PickingOrderActivity,
    private val address: TenantAddress,
    private val capturedGeneration: Int,
    private val context: PartialShortageCardContext,
    private val replay: Boolean,
    private val pendingRequest: PartialShortageRequest,
) : () -> Boolean {
    /**
     * The answer comes straight from the activity's static check, evaluated anew on each call.
     */
    override fun invoke(): Boolean = PickingOrderActivity.runPartialShortageSameCardOwner(
        cardOwned,
        owner,
        activity,
        address,
        capturedGeneration,
        context,
        replay,
        pendingRequest,
    )
}
