/*
 * Sends one draft step's JSON body to the server and shows a dialog based on the reply, clearing
 * the draft only on a confirmed transfer, an APPLIED outcome or a REFUSED outcome. The network
 * call runs on whichever thread calls invoke. All handling of the reply is posted to the UI
 * thread, and the reply is dropped if the activity is finishing or destroyed, or if the live
 * context no longer matches the draft. Transfers are judged by HealthFoundTransfer.bound against
 * the draft's own keys, while every other action goes through HealthManagerRules.classify.
 * onChanged runs only after a confirmed transfer or an APPLIED outcome.
 */
package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import org.json.JSONObject
import ru.elmelix.tds.core.HealthFoundTransfer
import ru.elmelix.tds.core.HealthManagerRules

/** Отправляет шаг черновика и по ответу сервера показывает итог.
 *  Перенос подтверждается только через [HealthFoundTransfer.bound]; при неизвестном
 *  исходе черновик не трогаем — повтор уйдёт с тем же ключом. */
internal class SendRequest(
  private val activity: Activity,
  private val client: HttpUrlClient,
  private val live: HealthManagerActions.Live,
  private val fields: HealthManagerRules.DraftFields,
  private val body: org.json.JSONObject,
  private val draftOwner: String,
  private val onChanged: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    // This is a blocking POST to the draft's path under the tenant base URL. Because the call sits
    // inside runCatching, a null fields.path, which makes the !! throw, ends up the same as a
    // network failure: a null result that is later read as status 0.
    val result = runCatching { client.postJson(HealthFoundTransfer.path(live.tenant.baseUrl, fields.path!!), body.toString(), HealthManagerActions.auth(live.token)) }.getOrNull()
    activity.runOnUiThread {
      if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
      // Ответ применяем только если живой контекст всё ещё совпадает с черновиком.
      if (!HealthManagerActions.liveMatches(activity, fields)) return@runOnUiThread
      // A missing body, an empty body or a body that is not JSON leaves parsed null, so every
      // returned value passed below becomes null.
      val parsed = result?.body?.let { runCatching { org.json.JSONObject(it) }.getOrNull() }
      // A missing response maps to status 0, and bound and classify receive that value as it is.
      val status = result?.status ?: 0
      if (fields.action == "transfer") {
        // Перенос подтверждаем только при полной привязке ответа к ожидаемому ключу.
        if (HealthFoundTransfer.bound(
            op = "transfer", status = status,
            returnedState = parsed?.optString("state"),
            returnedTaskId = parsed?.optString("taskId"),
            returnedClientId = parsed?.takeIf { it.has("clientId") }?.optInt("clientId", -1),
            returnedProblemId = parsed?.takeIf { it.has("problemId") }?.optString("problemId"),
            returnedIdempotencyKey = parsed?.takeIf { it.has("idempotencyKey") }?.optString("idempotencyKey"),
            returnedTenantKey = parsed?.takeIf { it.has("tenantKey") }?.optString("tenantKey"),
            returnedActorId = parsed?.takeIf { it.has("actorId") }?.optInt("actorId", -1),
            expectedTenantKey = fields.tenantKey, expectedActorId = fields.actorId,
            expectedClientId = fields.clientId, expectedProblemId = fields.problemId,
            expectedIdempotencyKey = fields.operationId,
          )) {
          // Only a fully bound reply clears the draft; any other transfer reply keeps the draft
          // and its operationId for a retry.
          HealthManagerActions.clear(activity, draftOwner, fields)
          AlertDialog.Builder(activity).setTitle("Перенос создан")
            .setMessage(parsed?.optString("message")?.takeIf { it.isNotBlank() } ?: "Задача создана сервером.")
            .setPositiveButton("Обновить", null).show()
          onChanged()
        } else {
          // Привязка не подтверждена — черновик не чистим.
          AlertDialog.Builder(activity).setTitle("Ответ не подтверждён")
            .setMessage("Сервер не вернул полную привязку переноса (задача/кабинет/ключ). Учёт не подтверждаем; черновик сохранён — повтор уйдёт тем же ключом.")
            .setPositiveButton("Понятно", null).show()
        }
        return@runOnUiThread
      }
      // Optional reply fields are passed only when the key is present, so classify can tell an
      // absent key from a default value. writtenOff must also be non-null. A missing action
      // becomes an empty string, and the draft's stockId is passed for comparison.
      when (HealthManagerRules.classify(fields.action ?: "", status, parsed?.optString("state"), parsed?.optString("taskId"),
        parsed?.takeIf { it.has("ok") }?.optBoolean("ok", false),
        parsed?.takeIf { it.has("writtenOff") && !it.isNull("writtenOff") }?.optInt("writtenOff", -1),
        parsed?.takeIf { it.has("stockId") }?.optInt("stockId", -1), fields.stockId,
        parsed?.optString("code"))) {
        HealthManagerRules.Outcome.APPLIED -> {
          HealthManagerActions.clear(activity, draftOwner, fields)
          AlertDialog.Builder(activity).setTitle("Сохранено")
            .setMessage(parsed?.optString("message")?.takeIf { it.isNotBlank() } ?: "Решение принято сервером.")
            .setPositiveButton("Обновить", null).show()
          onChanged()
        }
        // A refusal also clears the draft, but onChanged is not called because nothing was
        // applied.
        HealthManagerRules.Outcome.REFUSED -> {
          HealthManagerActions.clear(activity, draftOwner, fields)
          AlertDialog.Builder(activity).setTitle("Не изменено")
            .setMessage(parsed?.optString("message")?.takeIf { it.isNotBlank() } ?: "Сервер отказал — учёт не меняли.")
            .setPositiveButton("Понятно", null).show()
        }
        // Исход неизвестен — черновик оставляем для повтора с тем же ключом.
        HealthManagerRules.Outcome.UNKNOWN -> {
          AlertDialog.Builder(activity).setTitle("Ответ не дошёл")
            .setMessage("Учёт мог измениться. Повторно ничего не считаем: при следующем открытии можно безопасно повторить с тем же ключом.")
            .setPositiveButton("Понятно", null).show()
        }
        else -> {}
      }
    }
  }
}
