/*
 * Loads the details of one warehouse problem, then shows one of three dialogs: a no-connection
 * notice, a read-only explanation, or a menu of actions. The load runs on the thread that calls
 * invoke, and all dialog work is posted with runOnUiThread. Menu labels and their callbacks are
 * appended to two parallel lists in the same order, so the tapped index selects the matching
 * action. Each action gets the same client, tenant, token and ids, plus onChanged.
 */
package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog

import ru.elmelix.tds.core.TenantAddress

/**
 * Загружает детали проблемы и либо показывает тупик, либо меню действий.
 */
internal class HealthDetailLoader(
    private val activity: Activity,
    private val client: HttpUrlClient,
    private val tenant: TenantAddress,
    private val token: String,
    private val clientId: Int,
    private val problemId: String,
    private val loading: AlertDialog,
    private val onChanged: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // runCatching turns any exception from the load into null, so a network failure and a bad
        // response both lead to the "no connection" dialog and nothing is changed.
        val detail = runCatching {
            HealthManagerActions.loadDetail(client, tenant, token, clientId, problemId)
        }.getOrNull()
        activity.runOnUiThread {
            // The loading dialog is dismissed before the finishing check, so the spinner closes
            // even when the result itself is dropped.
            if (loading.isShowing) loading.dismiss()
            // A dialog cannot be shown on an activity that is finishing or destroyed, so the
            // result is discarded here.
            if (activity.isFinishing || activity.isDestroyed) {
                return@runOnUiThread
            }
            if (detail == null) {
                AlertDialog.Builder(activity)
                    .setTitle("Нет связи с кабинетом")
                    .setMessage("Проблема не прочитана — ничего не меняли. Повторите позже.")
                    .setPositiveButton("Понятно", null).show()
                return@runOnUiThread
            }
            // A false canResolve outranks every other flag: no menu is built, and the server's
            // message is shown when it is not blank.
            if (!detail.canResolve) {
                AlertDialog.Builder(activity)
                    .setTitle("Разбор — решение менеджера")
                    .setMessage(detail.message.ifBlank { "У вашей роли нет права менять учёт по этой проблеме." })
                    .setPositiveButton("Понятно", null)
                    .show()
                return@runOnUiThread
            }

            // Invariant: items[i] and actions[i] describe the same choice, so every branch below
            // must append to both lists.
            val items = mutableListOf<String>()
            val actions = mutableListOf<() -> Unit>()
            if (detail.canRestore) {
                items += "Вернуть в продажу (распределение)"
                actions += RestorePreviewAction(
                    activity,
                    client,
                    tenant,
                    token,
                    clientId,
                    problemId,
                    onChanged
                )
            }
            // Перенос найденного остатка показываем по флагу из деталей.
            if (detail.canTransfer) {
                items += "Найденный остаток: перенос"
                actions += TransferPreviewAction(
                    activity,
                    client,
                    tenant,
                    token,
                    clientId,
                    problemId,
                    detail,
                    onChanged
                )
            }
            // «Поручить сотруднику» — назначить разбор другому сотруднику.
            if (detail.canAssign) {
                items += "Поручить сотруднику"
                actions += PickAssigneeAction(
                    activity,
                    client,
                    tenant,
                    token,
                    clientId,
                    problemId,
                    onChanged
                )
            }
            // «Оставить на проверке» — заморозка.
            if (detail.canLeave) {
                items += "Оставить на проверке (заморозка)"
                actions += ConfirmLeaveAction(activity, tenant, token, clientId, problemId, onChanged)
            }
            // The flag alone is not enough; write-off also needs a stock id and a non-blank
            // write-off path.
            if (detail.canWriteoff && detail.stockId != null && detail.writeoffPath.isNotBlank()) {
                items += "Списать недостачу"
                actions += AskWriteoffAction(
                    activity,
                    tenant,
                    token,
                    clientId,
                    problemId,
                    detail,
                    onChanged
                )
            }
            // Example: if only canTransfer and canLeave are set, items holds the transfer and
            // leave entries, and which = 1 runs ConfirmLeaveAction. With no flags set, the list is
            // empty and only the title and Close are shown.
            AlertDialog.Builder(activity)
                .setTitle(detail.title.ifBlank { "Проблема склада" })
                .setItems(items.toTypedArray()) { _, which -> actions[which]() }
                .setNegativeButton("Закрыть", null)
                .show()
        }
    }
}
