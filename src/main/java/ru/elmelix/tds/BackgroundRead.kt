package ru.elmelix.tds

// Runs `work` and hands its result to `done` on the UI thread, unless the screen was destroyed or moved on meanwhile.
private class BackgroundRead(
    private val work: () -> Any?,
    private val activity: HealthActivity,
    private val generation: Int,
    private val done: (Any?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Catching here lets a failure reach the UI thread instead of escaping the worker.
        val result = runCatching(work)
        activity.runOnUiThread {
            if (!activity.isDestroyed && generation == activity.generation && activity.currentOwner() == activity.owner) {
                // Only a current result clears busy; a stale one leaves the flag to the newer
                // read.
                activity.busy = false
                result.exceptionOrNull()?.let {
                    activity.message("Не удалось подтвердить результат. Проверьте связь; сохранённый запрос не удалён")
                    // On failure done is never called.
                    return@runOnUiThread
                }
                done(result.getOrNull())
            }
        }
    }
}
