/*
 * Runs the server-side transfer preview for a found item and asks the user to confirm the transfer
 * only if the server's reply matches the expected client, problem and idempotency key. invoke
 * makes the HTTP call on whichever thread runs it. It then moves to the UI thread to dismiss the
 * supplied loading dialog, check the reply, and show either an error dialog or the confirmation.
 * The tenant key and actor id settled during that check are the ones passed to
 * HealthManagerActions.enqueueStrictTransfer.
 */
package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import org.json.JSONObject
import ru.elmelix.tds.core.HealthFoundTransfer
import ru.elmelix.tds.core.TenantAddress

internal class HealthManagerPreviewTransfer(
    private val tenant: TenantAddress,
    private val detail: HealthManagerActions.Detail,
    private val clientId: Int,
    private val activity: Activity,
    private val client: HttpUrlClient,
    private val token: String,
    private val body: String,
    private val loading: AlertDialog,
    private val problemId: String,
    private val operationId: String,
    private val quantity: Int,
    private val targetBox: String,
    private val userId: Int?,
    private val onChanged: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // clientId is joined with & when the preview path already has a query, and with ?
        // otherwise; for example, a path ending in ?mode=a gets &clientId=7 appended.
        val fullPath = HealthFoundTransfer.path(tenant.baseUrl, detail.transferPreviewPath) + "${if (detail.transferPreviewPath.contains('?')) "&" else "?"}clientId=$clientId"
        // Any exception from the request becomes null, which later counts as a failed preview
        // instead of propagating to the caller.
        val previewResult = runCatching {
            if (detail.transferPreviewMethod.uppercase() == "GET") client.getJson(fullPath, HealthManagerActions.auth(token))
            else client.postJson(fullPath, body, HealthManagerActions.auth(token))
        }.getOrNull()
        activity.runOnUiThread {
            // The loading dialog is dismissed before the activity check, so it is closed even when
            // the activity is going away.
            if (loading.isShowing) {
                loading.dismiss()
            }
            if (activity.isFinishing || activity.isDestroyed) {
                return@runOnUiThread
            }
            val raw = previewResult?.body
            val preview = if (previewResult == null || raw == null) {
                null
            } else {
                runCatching { JSONObject(raw) }.getOrNull()
            }
            val previewOk = preview?.optBoolean("ok", false) == true
            val previewApplied = preview?.optString("state") == "applied"
            // Each echoed field is null when its key is absent, so a reply missing any of them
            // fails the contract check below; a clientId that is present but not numeric reads as
            // -1.
            val previewClientId = preview?.takeIf { it.has("clientId") }?.optInt("clientId", -1)
            val previewProblemId = preview?.takeIf { it.has("problemId") }?.optString("problemId")
            val previewOperationId = preview?.takeIf { it.has("idempotencyKey") }?.optString("idempotencyKey")
            // A blank tenantKey counts as missing, and an actorId of zero or less is dropped to
            // null.
            val previewTenantKey = preview?.optString("tenantKey")?.takeUnless { it.isBlank() }
            val previewActorId = preview?.takeIf { it.has("actorId") }?.optInt("actorId", -1)?.takeIf { it > 0 }
            // The detail's own tenant key takes precedence, and the server's key is used only as a
            // fallback.
            val transferTenantKey = detail.transferTenantKey ?: previewTenantKey
            // A non-positive actor from the detail falls back to the one the server returned
            val transferActorId = detail.transferActorId?.takeIf { it > 0 } ?: previewActorId
            // The preview passes only if it echoes this client, problem and operation id and
            // yields a non-blank tenant key and a positive actor. Where the detail already fixed a
            // tenant key or a positive actor, the server must repeat that same value.
            val previewMatchesContract =
                previewClientId == clientId &&
                    previewProblemId == problemId &&
                    previewOperationId == operationId &&
                    !transferTenantKey.isNullOrBlank() &&
                    transferActorId != null && transferActorId > 0 &&
                    (detail.transferTenantKey == null || previewTenantKey == detail.transferTenantKey) &&
                    (detail.transferActorId?.takeIf { it > 0 } == null || previewActorId == detail.transferActorId)
            // Success needs a 2xx status, either ok true or state applied, and the contract match;
            // otherwise the server's message, or a default text, is shown and nothing is queued.
            if (previewResult == null || previewResult.status !in 200..299 || (!previewOk && !previewApplied) || !previewMatchesContract) {
                AlertDialog.Builder(activity)
                    .setTitle("План не получен")
                    .setMessage(preview?.optString("message").orEmpty().ifBlank { "Сервер не подтвердил предпросмотр — ничего не меняли." })
                    .setPositiveButton("Понятно", null).show()
                return@runOnUiThread
            }
            AlertDialog.Builder(activity)
                .setTitle("Подтвердите перенос")
                .setMessage(
                    "Найдено: $quantity шт\n" +
                        "Короб-цель: $targetBox\n" +
                        "Откуда: ${detail.sourceBarcode.ifBlank { "—" }} · ${detail.locationAddress.ifBlank { "адрес не указан" }}\n" +
                        "Исполнитель: ${userId?.let { "id $it" } ?: "я"}\n" +
                        "Учёт изменится только после создания задачи.",
                )
                .setPositiveButton("Создать перенос") { _, _ ->
                    HealthManagerActions.enqueueStrictTransfer(activity, tenant, token, clientId, problemId, detail.transferCreatePath, body, transferTenantKey, transferActorId?.takeIf { it > 0 }, onChanged)
                }
                .setNegativeButton("Отмена", null).show()
        }
    }
}
