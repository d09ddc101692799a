package ru.elmelix.tds

import ru.elmelix.tds.core.SavedCardDobor

/** Checks that a card-dobor reset still applies to the same load generation and saved row. */
class ResetCardDoborCheck internal constructor(
    private val activity: PickingOrderActivity,
    private val generation: Int,
    private val row: SavedCardDobor,
) : () -> Boolean {
    /**
     * Delegates on every call, so each check sees the activity's state at that moment.
     */
    override fun invoke(): Boolean = PickingOrderActivity.resetCardDoborChoiceSame(activity, generation, row)
}
