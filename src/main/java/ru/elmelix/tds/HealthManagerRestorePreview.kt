/*
 * Fetches the restore-in-place allocation plan for a problem and lets the user confirm how many
 * units were physically found before a restore request is queued. invoke loads the options on the
 * calling thread. Then, on the UI thread, it either explains why nothing can be restored or shows
 * the plan with a quantity field. The hold fingerprint received here is sent back unchanged with
 * the request, which ties the submitted quantity to the plan the user saw.
 */
package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import ru.elmelix.tds.core.HealthManagerRules
import ru.elmelix.tds.core.TenantAddress

internal class HealthManagerRestorePreview(
    private val activity: Activity,
    private val client: HttpUrlClient,
    private val tenant: TenantAddress,
    private val token: String,
    private val clientId: Int,
    private val problemId: String,
    private val onChanged: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A failed load turns into null and is reported as a missing plan instead of an exception.
        val options = runCatching {
            HealthManagerActions.loadRestoreOptions(client, tenant, token, clientId, problemId)
        }.getOrNull()
        activity.runOnUiThread {
            // No dialog is shown on a finishing or destroyed activity, because its window can no
            // longer display one.
            if (activity.isFinishing || activity.isDestroyed) {
                return@runOnUiThread
            }
            if (options == null) {
                AlertDialog.Builder(activity)
                    .setTitle("Распределение не получено")
                    .setMessage("Сервер не рассчитал план — ничего не меняли. Повторите позже.")
                    .setPositiveButton("Понятно", null).show()
                return@runOnUiThread
            }
            // A non-blank refusal from the server is shown verbatim and stops the flow.
            if (options.refusal.isNotBlank()) {
                AlertDialog.Builder(activity)
                    .setTitle("Распределение недоступно")
                    .setMessage(options.refusal)
                    .setPositiveButton("Понятно", null).show()
                return@runOnUiThread
            }
            // Restoring needs both a positive maximum and a non-blank hold fingerprint; if either
            // is missing, the flow ends here without a request.
            if (options.maxFoundQuantity <= 0 || options.holdFingerprint.isBlank()) {
                AlertDialog.Builder(activity)
                    .setTitle("Возвращать нечего")
                    .setMessage("Сервер не подтвердил ни найденного количества, ни заморозки. Учёт не меняем: обновите проблему и сверьте короб на полке.")
                    .setPositiveButton("Понятно", null).show()
                return@runOnUiThread
            }
            val input = EditText(activity).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                // The field starts at the maximum, so confirming without edits submits the full
                // found quantity.
                setText(options.maxFoundQuantity.toString())
                hint = "Сколько нашли физически (1…${options.maxFoundQuantity})"
            }
            val plan = TextView(activity).apply {
                text = buildString {
                    append("Максимум нашли: ").append(options.maxFoundQuantity)
                    append("\nСначала восстанавливается свой резерв, затем новые заказы.\n")
                    // At most eight targets are listed; with 11 targets, eight bullets appear,
                    // followed by a line saying 3 more.
                    options.targets.take(8).forEach { append("• ").append(it.displayOrder).append(" — не хватает ").append(it.missingQty).append("\n") }
                    if (options.targets.size > 8) append("…и ещё ").append(options.targets.size - 8).append("\n")
                    // Only the first 12 characters of the fingerprint are displayed, but the full
                    // value is what gets sent.
                    append("Отпечаток заморозки: ").append(options.holdFingerprint.take(12)).append("…")
                }
            }
            val box = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(48, 24, 48, 8)
                addView(plan)
                addView(input)
            }
            AlertDialog.Builder(activity)
                .setTitle("Вернуть в продажу")
                .setView(box)
                .setPositiveButton("Подтверждаю распределение") { _, _ ->
                    val found = input.text.toString().trim().toIntOrNull()
                    val foundError = HealthManagerRules.foundQuantityError(found, options.maxFoundQuantity)
                    // If the rules return a message, it is shown in its own dialog and nothing is
                    // queued.
                    if (foundError != null) {
                        AlertDialog.Builder(activity)
                            .setTitle("Проверьте число")
                            .setMessage(foundError)
                            .setPositiveButton("Понятно", null).show()
                        return@setPositiveButton
                    }
                    // The restore is queued with priority allocation, and the full fingerprint is
                    // sent as expectedRestoreHoldFingerprint.
                    HealthManagerActions.enqueue(activity, tenant, token, clientId, problemId, "restore", "/fbs/health/problems/$problemId/resolve", JSONObject().put("clientId", clientId).put("action", "restore_in_place").put("foundQuantity", found!!).put("allocationMode", "priority").put("expectedRestoreHoldFingerprint", options.holdFingerprint), onChanged, null)
                }
                .setNegativeButton("Отмена", null).show()
        }
    }
}
