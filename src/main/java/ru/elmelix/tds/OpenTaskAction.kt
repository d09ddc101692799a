/*
 * Callback that opens the screen for the task it was built with.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.HealthTask

internal class OpenTaskAction(
    private val activity: HealthActivity,
    private val task: HealthTask,
) : () -> Unit {
    override fun invoke() = activity.openTask(task)
}
