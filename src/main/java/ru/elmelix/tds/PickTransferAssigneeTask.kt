/*
 * Uses the same background load with a UI-thread finish, but returns the choice through onPicked
 * instead of sending anything. Row 0 is a fixed "self" entry, reported as null, and every later
 * row maps to a staff member. A failed load shows an error, and neither that nor Cancel calls
 * onPicked.
 */
package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import ru.elmelix.tds.core.TenantAddress

/** Фоновая загрузка сотрудников для выбора исполнителя переноса (завершение в UI-потоке). */
internal class PickTransferAssigneeTask(
    private val activity: Activity, private val client: HttpUrlClient, private val tenant: TenantAddress,
    private val token: String, private val loading: AlertDialog, private val onPicked: (HealthManagerActions.Staff?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val users = runCatching { HealthManagerActions.loadUsers(client, tenant, token) }.getOrNull()
        activity.runOnUiThread {
            if (loading.isShowing) loading.dismiss()
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            if (users == null) {
                AlertDialog.Builder(activity).setTitle("Список не получен")
                    .setMessage("Сотрудники не прочитаны — перенос не отправлен.")
                    .setPositiveButton("Понятно", null).show(); return@runOnUiThread
            }
            // Filtering and the 100 cap happen together with no truncation notice. An empty result
            // still opens the dialog with only the self row.
            val named = users.filter { it.id > 0 && it.name.isNotBlank() }.take(100)
            AlertDialog.Builder(activity).setTitle("Кому поручить перенос")
                .setItems(arrayOf<CharSequence>("Себе (я)") + named.map { "${it.name} (id ${it.id})" }) { _, which ->
                    onPicked(if (which == 0) null else named[which - 1])
                }.setNegativeButton("Отмена", null).show()
        }
    }
}
