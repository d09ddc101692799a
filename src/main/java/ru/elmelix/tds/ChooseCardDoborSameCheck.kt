/*
 * Wraps a generation and saved dobor row so each call re-asks the activity's chooseCardDoborSame.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.SavedCardDobor

internal class ChooseCardDoborSameCheck(
    private val activity: PickingOrderActivity,
    private val generation: Int,
    private val row: SavedCardDobor,
) : () -> Boolean {
    override fun invoke(): Boolean = activity.chooseCardDoborSame(generation, row)
}
