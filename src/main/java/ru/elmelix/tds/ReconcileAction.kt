/*
 * Callback that starts a reconcile on the activity, passing true.
 */
package ru.elmelix.tds

internal class ReconcileAction(
    private val activity: HealthActivity,
) : () -> Unit {
    override fun invoke() = activity.reconcile(true)
}
