/*
 * Runs as a no-argument function, presumably off the UI thread: it loads staff through
 * HealthManagerActions.loadUsers, then switches to the UI thread to close the loading dialog and
 * show a pick list. Choosing a person builds an "assign" JSON body and passes it to
 * HealthManagerActions.enqueue for this problem's resolve path, along with onChanged. If the load
 * throws, the result becomes null, and an error dialog is shown instead of a request.
 */
package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import org.json.JSONObject
import ru.elmelix.tds.core.TenantAddress

/** Фоновая загрузка сотрудников (завершение в UI-потоке). */
internal class PickAssigneeTask(
    private val activity: Activity, private val client: HttpUrlClient, private val tenant: TenantAddress,
    private val token: String, private val loading: AlertDialog, private val clientId: Int,
    private val problemId: String, private val onChanged: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val users = runCatching { HealthManagerActions.loadUsers(client, tenant, token) }.getOrNull()
        activity.runOnUiThread {
            if (loading.isShowing) loading.dismiss()
            // The loading dialog is closed before this check so it is not left showing, and no new
            // dialog is built on a finishing or destroyed activity.
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            if (users == null) {
                AlertDialog.Builder(activity).setTitle("Список не получен")
                    .setMessage("Сотрудники не прочитаны — поручение не отправлено.")
                    .setPositiveButton("Понятно", null).show(); return@runOnUiThread
            }
            // Entries with an id of zero or less, or with a blank name, are dropped before
            // display.
            val named = users.filter { it.id > 0 && it.name.isNotBlank() }
            if (named.isEmpty()) {
                AlertDialog.Builder(activity).setTitle("Некому поручать")
                    .setMessage("В кабинете нет сотрудников с именем — поручение не создаём.")
                    .setPositiveButton("Понятно", null).show(); return@runOnUiThread
            }
            // The list is capped at 100. For example, 130 named staff give 100 rows, and the
            // notice below reads "100 of 130".
            val shown = named.take(100)
            AlertDialog.Builder(activity).setTitle("Поручить сотруднику")
                .setItems(shown.map { "${it.name} (id ${it.id})" }.toTypedArray()) { _, which ->
                    val body = JSONObject().put("clientId", clientId).put("action", "assign")
                        .put("userId", shown[which].id)
                    val url = "/fbs/health/problems/$problemId/resolve"
                    HealthManagerActions.enqueue(activity, tenant, token, clientId, problemId, "assign", url, body, onChanged, null)
                }.setNegativeButton("Отмена", null).show()
            if (named.size > shown.size) {
                AlertDialog.Builder(activity).setTitle("Список сокращён")
                    .setMessage("Показаны первые ${shown.size} из ${named.size}. Уточните сотрудника в кабинете.")
                    .setPositiveButton("Понятно", null).show()
            }
        }
    }
}
