/*
 * Re-arms the next scheduled update check after boot, app replacement or the custom check action.
 * After replacement it clears the applied-update record for the installed version. After boot it
 * queues a check now only if none ran this window. The custom action always queues one now.
 */
package ru.elmelix.tds

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UpdateCheckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                UpdateScheduler.armNext(app)
                val store = UpdateStore(app)
                if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
                    store.forgetApplied(UpdateEngine(app).installed())
                } else if (!store.checkedInCurrentWindow()) {
                    UpdateScheduler.enqueueNow(app)
                }
            }
            "ru.elmelix.tds.action.CHECK_UPDATE" -> {
                UpdateScheduler.armNext(app)
                UpdateScheduler.enqueueNow(app)
            }
        }
    }
}
