/*
 * Callback that opens the task screen again for its captured task.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.HealthTask

internal class RefreshOpenTask(
    private val activity: HealthActivity,
    private val task: HealthTask,
) : () -> Unit {
    override fun invoke() = activity.openTask(task)
}
