/*
 * Callback that opens the problem screen again for the problem captured when it was built.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.HealthProblem

internal class RefreshOpenProblem(
    private val activity: HealthActivity,
    private val problem: HealthProblem,
) : () -> Unit {
    override fun invoke() = activity.openProblem(problem)
}
