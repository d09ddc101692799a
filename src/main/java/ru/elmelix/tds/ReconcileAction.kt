package ru.elmelix.tds

private class ReconcileAction(
    private val activity: HealthActivity,
) : () -> Unit {
    /**
     * Runs reconcile with the flag set, as a deferred callback.
     */
    override fun invoke() = activity.reconcile(true)
}
