/*
 * Forwards execution progress to the picking activity's result text as confirmed-of-requested
 * quantities, updating only on sampled steps.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PickExecutionProgress

/** Shows execution progress on the UI thread every 25 completed steps. */
class CardExecutionProgressListener internal constructor(
    private val activity: PickingOrderActivity,
) : (PickExecutionProgress) -> Unit {
    override fun invoke(p: PickExecutionProgress) {
        // Steps 0, 25 and 50 update; 24 and 26 are skipped.
        if (p.completedSteps % 25 == 0) {
            activity.runOnUiThread {
                if (!activity.isDestroyed) {
                    activity.result.text = "Подтверждено ${p.confirmedQty} из ${p.requestedQty} шт."
                }
            }
        }
    }
}
