/*
 * Clears the activity's progress state, then redraws it through refresh.
 */
package ru.elmelix.tds

internal class ProblemProgressReset(
    private val activity: HealthActivity,
) : () -> Unit {
    override fun invoke() {
        activity.progress = null
        activity.refresh()
    }
}
