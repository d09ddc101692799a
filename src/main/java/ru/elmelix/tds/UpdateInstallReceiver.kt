/*
 * Handles the PackageInstaller status broadcast. Success is only logged. Every other status,
 * including pending user action, is logged with its message and shown to the user as a long toast.
 */
package ru.elmelix.tds

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import android.widget.Toast

/**
 * Приёмник результата тихой установки: успех пишется в лог, неудача — в лог
 * и подсказкой на экране.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to failure, so an intent without it still produces the
        // toast.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()

        if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.i(TAG, "тихая установка принята системой")
            return
        }

        Log.w(TAG, "тихая установка не удалась: status=$status message=$message")
        Toast.makeText(context.applicationContext, context.getString(R.string.update_silent_failed), Toast.LENGTH_LONG).show()
    }

    private companion object {
        const val TAG = "TdsUpdateInstall"
    }
}
