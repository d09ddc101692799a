/*
 * Runs manager actions on a warehouse health problem through Android dialogs: it loads the problem
 * card and offers restore, transfer of found stock, assignment, leaving frozen, or a shortfall
 * write-off. Mutating actions go through a draft stored in private SharedPreferences and keyed by
 * owner, client and problem. enqueue or enqueueStrictTransfer fix a UUID operation key,
 * persistAndSend commits the draft before any network call, and send checks the live session
 * before starting a background SendRequest. On the next show, a stored draft is offered for retry
 * with the same key, and a stored draft that cannot be parsed blocks the action. Network reads are
 * blocking calls, so the UI entry points show a progress dialog and start a thread with a task
 * object.
 */
package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject
import ru.elmelix.tds.core.HealthFoundTransfer
import ru.elmelix.tds.core.HealthManagerRules
import ru.elmelix.tds.core.TenantAddress
import ru.elmelix.tds.core.TsdDiagnosticPrivacy

object HealthManagerActions {
    /**
     * Name of the preferences file that holds the drafts; renaming it would leave every pending
     * draft unreadable, so unfinished actions could no longer be retried.
     */
    private const val PREFS = "health-manager-actions-v1"
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Headers for every request here: the session token as a Bearer credential and a JSON content
     * type.
     */
    internal fun auth(token: String) = mapOf(
        "Authorization" to "Bearer $token",
        "Content-Type" to "application/json",
    )

    /**
     * Trailing slashes are stripped from the base before "/api/v1" and the path are appended, so
     * base "host/" with "/user/get-all" gives "host/api/v1/user/get-all".
     */
    private fun url(tenant: TenantAddress, path: String) = tenant.baseUrl.trimEnd('/') + "/api/v1" + path

    /** Путь, уже начинающийся с /api/v1/, приклеивается к базе кабинета как есть;
     *  иначе к нему добавляется префикс /api/v1. */
    private fun apiUrl(tenant: TenantAddress, path: String): String {
        // Whitespace is trimmed first, so " /api/v1/fbs/x " is used as "/api/v1/fbs/x" and gets no
        // second prefix.
        val trimmed = path.trim()
        return if (trimmed.startsWith("/api/v1/")) {
            tenant.baseUrl.trimEnd('/') + trimmed
        } else {
            url(tenant, trimmed)
        }
    }

    /**
     * Reads the token's middle dot-separated segment, base64url-decodes it as JSON and takes
     * "sub". It keeps the value only if it is all digits, so "42" passes while "abc", an empty
     * value, a token without dots or any decode error gives null.
     */
    private fun subject(token: String): String? {
        val payload = token.split('.').getOrNull(1) ?: return null
        return runCatching {
            val bytes = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP)
            JSONObject(String(bytes, Charsets.UTF_8)).opt("sub")?.toString()?.trim()
        }.getOrNull()?.takeIf { Regex("^[0-9]+$").matches(it) }
    }

    /**
     * Identity used to key and fence drafts; null whenever the token has no numeric subject, and
     * then no draft can be read or written.
     */
    private fun owner(tenant: TenantAddress, token: String): String? = subject(token)?.let { TsdDiagnosticPrivacy.owner(tenant.baseUrl, it) }

    /**
     * Loads the draft for this owner, client and problem and turns it into a Draft result. When
     * the owner is unknown, nothing is read and a null draft goes to HealthManagerRules.readDraft
     * together with the null owner.
     */
    private fun readDraft(context: Context, tenant: TenantAddress, token: String, clientId: Int, problemId: String): HealthManagerRules.Draft {
        val currentOwner = owner(tenant, token)
        val raw = currentOwner?.let { prefs(context).getString(HealthManagerRules.draftKey(it, clientId, problemId), null) }
        val draft = raw?.let {
            runCatching {
                val value = JSONObject(it)
                HealthManagerRules.DraftFields(
                    value.optInt("version", 0),
                    value.optString("owner").takeIf(String::isNotBlank),
                    value.optString("tenantBase").takeIf(String::isNotBlank),
                    value.optInt("clientId", 0),
                    value.optString("problemId").takeIf(String::isNotBlank),
                    value.optString("action").takeIf(String::isNotBlank),
                    value.optString("path").takeIf(String::isNotBlank),
                    value.optString("body").takeIf(String::isNotBlank),
                    value.optString("operationId").takeIf(String::isNotBlank),
                    if (value.has("stockId")) value.getInt("stockId") else null,
                    value.optString("tenantKey").takeIf(String::isNotBlank),
                    if (value.has("actorId")) value.getInt("actorId") else null,
                )
            }.getOrNull()
        }
        // Malformed means stored text exists but could not be parsed; a missing entry is not
        // malformed and goes to the rules check as null.
        val malformed = raw != null && draft == null
        return if (malformed) {
            HealthManagerRules.Draft.Blocked(
                "Незавершённый черновик повреждён. Действие заблокировано, чтобы не списать дважды; сообщите об этом в поддержку.",
            )
        } else {
            HealthManagerRules.readDraft(draft, currentOwner, tenant.baseUrl, clientId, problemId)
        }
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded, which lets
     * persistAndSend refuse to send without a saved key. The !! on clientId and problemId throws
     * if either is null. Optional fields are written only when set, matching the has() checks in
     * readDraft.
     */
    private fun saveDraft(context: Context, owner: String, fields: HealthManagerRules.DraftFields): Boolean =
        prefs(context).edit().putString(
            HealthManagerRules.draftKey(owner, fields.clientId!!, fields.problemId!!),
            JSONObject()
                .put("version", HealthManagerRules.VERSION)
                .put("owner", owner)
                .put("tenantBase", fields.tenantBase)
                .put("clientId", fields.clientId)
                .put("problemId", fields.problemId)
                .put("action", fields.action)
                .put("path", fields.path)
                .put("body", fields.body)
                .put("operationId", fields.operationId)
                .apply { fields.stockId?.let { put("stockId", it) } }
                .apply { fields.tenantKey?.let { put("tenantKey", it) } }
                .apply { fields.actorId?.let { put("actorId", it) } }
                .toString(),
        ).commit()

    fun show(activity: Activity, tenant: TenantAddress, token: String, clientId: Int, problemId: String, onChanged: () -> Unit) {
        // One client instance is shared by the retry path and the detail loader started from this
        // call.
        val client = HttpUrlClient()
        val draft = readDraft(activity, tenant, token, clientId, problemId)
        // Blocked only shows the reason; Ready retries with the stored fields, so the same
        // operationId is sent again; None starts loading a fresh card.
        when (draft) {
            is HealthManagerRules.Draft.Blocked -> AlertDialog.Builder(activity)
                .setTitle("Действие заблокировано")
                .setMessage(draft.reason)
                .setPositiveButton("Понятно", null).show()
            is HealthManagerRules.Draft.Ready -> AlertDialog.Builder(activity)
                .setTitle("Есть незавершённое действие")
                .setMessage("Прошлый ответ не дошёл. Повтор безопасен: уйдёт тот же ключ, сервер не спишет дважды.")
                .setPositiveButton("Повторить") { _, _ -> send(activity, client, tenant, token, draft.fields, onChanged) }
                .setNegativeButton("Отмена", null).show()
            HealthManagerRules.Draft.None -> {
                // The progress dialog is passed into the loader task and can be cancelled by the
                // user.
                val dialog = AlertDialog.Builder(activity)
                    .setTitle("Загрузка проблемы")
                    .setMessage("Читаем свежую карточку…")
                    .setCancelable(true).create()
                dialog.show()
                thread(block = HealthDetailLoader(activity, client, tenant, token, clientId, problemId, dialog, onChanged))
            }
        }
    }

    internal fun restorePreview(activity: Activity, client: HttpUrlClient, tenant: TenantAddress, token: String, clientId: Int, problemId: String, onChanged: () -> Unit) {
        // Starts the restore preview task on a worker thread and returns at once.
        thread(block = HealthManagerRestorePreview(activity, client, tenant, token, clientId, problemId, onChanged))
    }

    /** Перенос найденного остатка: сначала предпросмотр, потом явное подтверждение. */
    internal fun transferPreview(activity: Activity, client: HttpUrlClient, tenant: TenantAddress, token: String, clientId: Int, problemId: String, detail: Detail, onChanged: () -> Unit) {
        // Without a found quantity in the contract, nothing is shown at all.
        val available = detail.transferFoundQuantity ?: return
        val fingerprint = detail.transferHoldFingerprint.orEmpty()
        // The fingerprint must be exactly 64 lowercase hex characters; a blank value, an uppercase
        // digit or 63 characters all stop the transfer here before any input is asked for.
        if (!Regex("^[0-9a-f]{64}$").matches(fingerprint)) {
            AlertDialog.Builder(activity).setTitle("Перенос недоступен")
                .setMessage("Сервер не дал отпечаток заморозки для переноса — учёт не меняем.")
                .setPositiveButton("Понятно", null).show()
            return
        }
        // Padding values are raw pixels.
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 8) }
        // Значение по умолчанию — всё найденное.
        val qtyInput = EditText(activity).apply { inputType = InputType.TYPE_CLASS_NUMBER; setText(available.toString()); hint = "Сколько перенести (1…$available)" }
        val targetBoxInput = EditText(activity).apply { hint = "Короб-цель: отсканируйте ШК" }
        // Выбранный исполнитель; пока не выбран — сам пользователь.
        val executorIdBox = arrayOfNulls<Int>(1)
        val executorLabel = TextView(activity).apply { text = "Исполнитель: я" }
        val pickButton = Button(activity).apply { text = "Выбрать сотрудника" }
        pickButton.setOnClickListener {
            pickAssigneeForTransfer(activity, client, tenant, token, StaffPickHandler(executorIdBox, executorLabel))
        }
        layout.addView(qtyInput); layout.addView(targetBoxInput); layout.addView(executorLabel); layout.addView(pickButton)

        AlertDialog.Builder(activity)
            .setTitle("Найденный остаток: перенос")
            .setMessage("Откуда: " + detail.sourceBarcode.ifBlank { "—" } + " · " + detail.locationAddress.ifBlank { "адрес не указан" } + ". Сначала предпросмотр, потом явное подтверждение.")
            .setView(layout)
            .setPositiveButton("Предпросмотр") { _, _ ->
                val quantity = qtyInput.text.toString().trim().toIntOrNull()
                val target = targetBoxInput.text.toString().trim()
                val quantityError = HealthManagerRules.foundQuantityError(quantity, available)
                if (quantityError != null) {
                    AlertDialog.Builder(activity).setTitle("Проверьте количество").setMessage(quantityError)
                        .setPositiveButton("Понятно", null).show()
                    return@setPositiveButton
                }
                if (target.isBlank()) {
                    AlertDialog.Builder(activity).setTitle("Нужен короб-цель")
                        .setMessage("Отсканируйте ШК короба, куда переносим. Ничего не отправлено.")
                        .setPositiveButton("Понятно", null).show()
                    return@setPositiveButton
                }
                // A new UUID is made on each preview click and travels both inside the body and as
                // the operationId passed to the preview task.
                val key = UUID.randomUUID().toString()
                // The preview body carries quantity, target box, hold fingerprint, key and the
                // chosen executor id, or null for the current user.
                val previewBody = HealthFoundTransfer.body(quantity!!, target, fingerprint, key, executorIdBox[0])
                previewTransfer(activity, client, tenant, token, clientId, problemId, detail, previewBody, quantity, target, executorIdBox[0], key, onChanged)
            }
            .setNegativeButton("Отмена", null).show()
    }

    private fun previewTransfer(activity: Activity, client: HttpUrlClient, tenant: TenantAddress, token: String, clientId: Int, problemId: String, detail: Detail, body: String, quantity: Int, targetBox: String, userId: Int?, operationId: String, onChanged: () -> Unit) {
        val dialog = AlertDialog.Builder(activity).setTitle("Предпросмотр переноса").setMessage("Считаем план…").create()
        dialog.show()
        // The task receives the progress dialog together with the values needed to send the
        // confirmed transfer later.
        thread(block = HealthManagerPreviewTransfer(tenant, detail, clientId, activity, client, token, body, dialog, problemId, operationId, quantity, targetBox, userId, onChanged))
    }

    /** Выбор исполнителя для переноса: возвращаем выбранного сотрудника, не назначая процесс. */
    private fun pickAssigneeForTransfer(activity: Activity, client: HttpUrlClient, tenant: TenantAddress, token: String, onPicked: (Staff?) -> Unit) {
        val dialog = AlertDialog.Builder(activity).setTitle("Сотрудники кабинета").setMessage("Загружаем список…").create()
        dialog.show()
        // onPicked is handed to the task, so the pick is reported back rather than applied to the
        // problem.
        thread(block = PickTransferAssigneeTask(activity, client, tenant, token, dialog, onPicked))
    }

    internal fun pickAssignee(activity: Activity, client: HttpUrlClient, tenant: TenantAddress, token: String, clientId: Int, problemId: String, onChanged: () -> Unit) {
        val dialog = AlertDialog.Builder(activity).setTitle("Сотрудники кабинета").setMessage("Загружаем список…").create()
        dialog.show()
        // Unlike the transfer picker, this task gets the client, problem and onChanged so it can
        // act on the problem itself.
        thread(block = PickAssigneeTask(activity, client, tenant, token, dialog, clientId, problemId, onChanged))
    }

    internal fun confirmLeave(activity: Activity, tenant: TenantAddress, token: String, clientId: Int, problemId: String, onChanged: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("Оставить на проверке?")
            .setMessage("Заморозка остаётся, товар не возвращается в продажу и не списывается.")
            .setPositiveButton("Оставить на проверке") { _, _ ->
                enqueue(activity, tenant, token, clientId, problemId, "leave", "/fbs/health/problems/${problemId}/resolve", JSONObject().put("clientId", clientId).put("action", "leave_frozen"), onChanged, null)
            }
            .setNegativeButton("Отмена", null).show()
    }

    internal fun askWriteoff(activity: Activity, tenant: TenantAddress, token: String, clientId: Int, problemId: String, stockId: Int?, path: String, proof: String?, onChanged: () -> Unit) {
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 8) }
        // Zero is a valid count, which is why empty input is treated separately from "0".
        val quantityInput = EditText(activity).apply { inputType = InputType.TYPE_CLASS_NUMBER; hint = "Сколько насчитали (0 — тоже число)" }
        val reasonInput = EditText(activity).apply { hint = "Что случилось (обязательно)" }
        layout.addView(quantityInput); layout.addView(reasonInput)
        AlertDialog.Builder(activity)
            .setTitle("Списать недостачу")
            .setMessage("Списывается товар клиента. Нужны количество и причина — без них нельзя.")
            .setView(layout)
            .setPositiveButton("Списать") { _, _ ->
                val typedQuantity = quantityInput.text.toString().trim()
                // Empty text and non-numeric text both become null; "0" becomes 0 and is accepted,
                // while "-3" parses but fails the check below.
                val quantity: Int? = if (typedQuantity.isEmpty()) null else typedQuantity.toIntOrNull()
                if (quantity == null || quantity < 0) {
                    AlertDialog.Builder(activity).setTitle("Впишите число")
                        .setMessage("Ноль — тоже число, но его надо вписать явно. Ничего не отправлено.")
                        .setPositiveButton("Понятно", null).show()
                    return@setPositiveButton
                }
                val reason = reasonInput.text.toString().trim()
                if (reason.isEmpty()) {
                    AlertDialog.Builder(activity).setTitle("Нужна причина")
                        .setMessage("Без записи «что случилось» списание товара клиента не отправляется.")
                        .setPositiveButton("Понятно", null).show()
                    return@setPositiveButton
                }
                // stockId is passed through, so enqueue also stamps idempotencyKey when the frozen
                // stock is known.
                enqueue(activity, tenant, token, clientId, problemId, "writeoff", path, InventoryWriteoff.body(quantity, reason, clientId, proof), onChanged, stockId)
            }
            .setNegativeButton("Отмена", null).show()
    }

    /**
     * Entry point for simple actions: it refuses without an identified owner, stamps a fresh key
     * into the caller's JSONObject, mutating it in place, and hands off to persistAndSend.
     */
    internal fun enqueue(activity: Activity, tenant: TenantAddress, token: String, clientId: Int, problemId: String, action: String, path: String, body: JSONObject, onChanged: () -> Unit, stockId: Int?) {
        val currentOwner = owner(tenant, token)
        if (currentOwner == null) {
            AlertDialog.Builder(activity)
                .setTitle("Не удалось подтвердить вход")
                .setMessage("Ничего не отправлено: без опознания человека черновик не создаём.")
                .setPositiveButton("Понятно", null).show()
            return
        }
        val key = UUID.randomUUID().toString()
        body.put("operationId", key)
        // Both fields get the same UUID, so with stockId 7 the body carries operationId and
        // idempotencyKey equal to each other; without a stock only operationId is set.
        stockId?.let { body.put("idempotencyKey", key) }
        persistAndSend(activity, tenant, token, currentOwner, clientId, problemId, action, path, body.toString(), key, stockId, null, null, onChanged)
    }

    /**
     * Черновик строгого переноса: нужны ключ идемпотентности, кабинет и
     * исполнитель. Без привязки перенос не отправляется совсем.
     */
    internal fun enqueueStrictTransfer(activity: Activity, tenant: TenantAddress, token: String, clientId: Int, problemId: String, path: String, body: String, tenantKey: String?, actorId: Int?, onChanged: () -> Unit) {
        val currentOwner = owner(tenant, token)
        if (currentOwner == null) {
            AlertDialog.Builder(activity)
                .setTitle("Не удалось подтвердить вход")
                .setMessage("Ничего не отправлено: без опознания человека черновик не создаём.")
                .setPositiveButton("Понятно", null).show()
            return
        }
        // actorId must be positive, so 0 or the -1 that loadDetail yields for a non-numeric
        // actorId both block the transfer.
        if (tenantKey.isNullOrBlank() || actorId == null || actorId <= 0) {
            AlertDialog.Builder(activity)
                .setTitle("Нет привязки переноса")
                .setMessage("Сервер не подтвердил кабинет и исполнителя — перенос не отправляется, чтобы задача не осталась без хозяина.")
                .setPositiveButton("Понятно", null).show()
            return
        }
        // The key is taken from the body itself; unparsable JSON or a missing field gives null,
        // which the uuid check rejects.
        val key = runCatching { JSONObject(body).getString("idempotencyKey") }.getOrNull()
        if (!HealthFoundTransfer.uuid(key)) {
            AlertDialog.Builder(activity)
                .setTitle("Нет ключа переноса")
                .setMessage("Ключ идемпотентности не собран — перенос не отправляется.")
                .setPositiveButton("Понятно", null).show()
            return
        }
        // key!! holds because the uuid check above has passed; transfers carry no stockId but do
        // keep tenantKey and actorId in the draft.
        persistAndSend(activity, tenant, token, currentOwner, clientId, problemId, "transfer", path, body, key!!, null, tenantKey, actorId, onChanged)
    }

    /**
     * Builds the draft, commits it, and only then sends, so a crash after the request still leaves
     * the key on disk for a retry.
     */
    private fun persistAndSend(activity: Activity, tenant: TenantAddress, token: String, currentOwner: String, clientId: Int, problemId: String, action: String, path: String, body: String, operationId: String, stockId: Int?, tenantKey: String?, actorId: Int?, onChanged: () -> Unit) {
        // tenantBase is stored without trailing slashes.
        val fields = HealthManagerRules.DraftFields(
            version = HealthManagerRules.VERSION, owner = currentOwner, tenantBase = tenant.baseUrl.trimEnd('/'),
            clientId = clientId, problemId = problemId, action = action, path = path, body = body,
            operationId = operationId, stockId = stockId, tenantKey = tenantKey, actorId = actorId,
        )
        if (!saveDraft(activity, currentOwner, fields)) { // черновик сохраняется до сети
            AlertDialog.Builder(activity).setTitle("Не сохранилось")
                .setMessage("Ключ действия не записался — ничего не отправляли.")
                .setPositiveButton("Понятно", null).show()
            return
        }
        // A fresh client is used for each new action.
        send(activity, HttpUrlClient(), tenant, token, fields, onChanged)
    }

    private fun send(activity: Activity, client: HttpUrlClient, tenant: TenantAddress, token: String, fields: HealthManagerRules.DraftFields, onChanged: () -> Unit) {
        // A draft without an owner is dropped silently.
        val currentOwner = fields.owner ?: return
        // Вход мог смениться с момента создания черновика.
        if (!liveMatches(activity, fields)) {
            showFence(activity)
            return
        }
        // live() is read again after liveMatches, and a session that disappears in between returns
        // silently.
        val live = live(activity) ?: return
        // A null or unparsable stored body makes the !! throw inside runCatching, so it ends as a
        // silent return too.
        val body = runCatching { JSONObject(fields.body!!) }.getOrNull() ?: return
        // The request gets the live session, so its address and token come from Session rather
        // than from the token argument.
        thread(block = SendRequest(activity, client, live, fields, body, currentOwner, onChanged))
    }

    internal fun clear(context: Context, owner: String, fields: HealthManagerRules.DraftFields) {
        // Uses the same key formula as saveDraft, so owner, clientId and problemId must match the
        // stored draft exactly; commit() writes synchronously.
        prefs(context).edit().remove(HealthManagerRules.draftKey(owner, fields.clientId!!, fields.problemId!!)).commit()
    }

    /**
     * Rebuilds the current session on every call; a missing base URL, an unparsable address, a
     * missing token or a token with no numeric subject each give null.
     */
    private fun live(activity: Activity): Live? {
        val session = Session(activity)
        val baseUrl = session.baseUrl ?: return null
        val address = runCatching { TenantAddress.parse(baseUrl) }.getOrNull() ?: return null
        val accessToken = session.accessToken ?: return null
        val currentOwner = owner(address, accessToken) ?: return null
        return Live(address, accessToken, currentOwner)
    }

    /**
     * True, если действующая сессия принадлежит тому же владельцу и тому же
     * кабинету, что и черновик.
     */
    internal fun liveMatches(activity: Activity, fields: HealthManagerRules.DraftFields): Boolean {
        // No live session counts as a mismatch, so send shows the fence instead of sending.
        val live = live(activity) ?: return false
        return HealthManagerRules.currentSessionMatches(
            fields.owner,
            fields.tenantBase,
            live.owner,
            live.tenant.baseUrl,
        )
    }

    private fun showFence(activity: Activity) {
        // Only informs the user; the draft stays stored under its original owner key.
        AlertDialog.Builder(activity)
            .setTitle("Вход сменился")
            .setMessage("Действие принадлежит прежнему входу в кабинет. Ничего не отправлено; черновик сохранён за своим владельцем.")
            .setPositiveButton("Понятно", null).show()
    }

    @Throws(JSONException::class)
    internal fun loadDetail(client: HttpUrlClient, tenant: TenantAddress, token: String, clientId: Int, problemId: String): Detail {
        val response = client.getJson(url(tenant, "/fbs/health/problems/$problemId?clientId=$clientId"), auth(token))
        // Any non-2xx status yields an empty card with every action flag false and preview method
        // "POST".
        if (response.status !in 200..299) return Detail("", "", false, false, false, false, false, false, null, "", "", "", null, null, "POST", "", "", null, null)
        val problem = JSONObject(response.body).optJSONObject("problem") ?: return Detail("", "", false, false, false, false, false, false, null, "", "", "", null, null, "POST", "", "", null, null)
        val source = problem.optJSONObject("sourceContext")
        // The stock id from sourceContext wins; zero or negative values count as absent at both
        // levels.
        val stockId = source?.optInt("stockId", 0)?.takeIf { it > 0 }
            ?: problem.optInt("stockId", 0).takeIf { it > 0 }
        // Явный флаг managerActions.<key>.enabled важнее общего списка actions.
        fun managerEnabled(key: String): Boolean? {
            // Returns null when the action object or its enabled key is missing, so the caller
            // falls back to the actions list.
            val action = problem.optJSONObject("managerActions")?.optJSONObject(key) ?: return null
            return if (action.has("enabled")) action.optBoolean("enabled", false) else null
        }
        fun listAction(key: String): Boolean {
            // Exact string match against each element of the actions array; a missing array means
            // the action is not offered.
            val actions = problem.optJSONArray("actions") ?: return false
            return (0 until actions.length()).any { actions.optString(it) == key }
        }
        val restore = managerEnabled("restoreInPlace")
        val assign = managerEnabled("assign")
        val leave = managerEnabled("leaveFrozen")
        val writeoffManager = managerEnabled("writeoffShortfall")
        // The write-off path comes from the contract; failing that it is built from stockId, and
        // with neither it stays empty, which disables write-off.
        val writeoffUrl = problem.optJSONObject("managerActions")
            ?.optJSONObject("writeoffShortfall")?.optString("path").orEmpty()
        val writeoffPath = writeoffUrl.ifBlank {
            stockId?.let { "/fbs/pick/frozen-stocks/$it/writeoff-shortfall" }.orEmpty()
        }
        // Контракт переноса найденного: пути, количество и отпечаток заморозки.
        val transfer = problem.optJSONObject("resolve")?.optJSONObject("foundTransfer")
        // Zero, negative or missing found quantities become null, which disables the transfer.
        val transferQuantity = transfer?.optInt("foundQuantity", 0)?.takeIf { it > 0 }
        val transferCreate = transfer?.optString("createPath").orEmpty()
        // Needs a top-level canResolve of true, defaulting to false, and a problem not marked
        // resolvable false, defaulting to true.
        val canResolve = response.body.let { JSONObject(it).optBoolean("canResolve", false) }
            && problem.optBoolean("resolvable", true)

        // An explicit flag wins over the list: enabled false with "assign" listed gives false,
        // while no enabled key with "assign" listed gives true; everything is false when
        // canResolve is false.
        fun handled(enabled: Boolean?, action: String) = canResolve && (enabled ?: listAction(action))
        // Title falls back to kind, and message joins non-blank detail and reason with " · ".
        // Write-off requires an explicit enabled true, unlike the other actions, and transfer
        // needs a positive quantity and a create path. An actorId that is present but not numeric
        // becomes -1.
        return Detail(
            title = problem.optString("title").orEmpty().ifBlank { problem.optString("kind").orEmpty() },
            message = listOf(problem.optString("detail"), problem.optString("reason")).filter(String::isNotBlank).joinToString(" · "),
            canResolve = canResolve,
            canRestore = handled(restore, "restore_in_place"),
            canTransfer = canResolve && transferQuantity != null && transferCreate.isNotBlank(),
            canAssign = handled(assign, "assign"),
            canLeave = handled(leave, "leave_frozen"),
            canWriteoff = canResolve && writeoffManager == true && writeoffPath.isNotBlank(),
            stockId = stockId,
            writeoffPath = writeoffPath,
            writeoffProof = problem.optJSONObject("managerActions")?.optJSONObject("writeoffShortfall")?.toString(),
            transferPreviewPath = transfer?.optString("previewPath").orEmpty(),
            transferCreatePath = transferCreate,
            transferFoundQuantity = transferQuantity,
            transferHoldFingerprint = transfer?.optString("expectedHoldFingerprint")?.takeIf(String::isNotBlank),
            transferPreviewMethod = transfer?.optString("previewMethod").orEmpty().ifBlank { "POST" },
            sourceBarcode = source?.optString("sourceBarcode").orEmpty().ifBlank { problem.optString("barcode").orEmpty() },
            locationAddress = source?.optString("cellAddress").orEmpty().ifBlank { problem.optString("cellAddress").orEmpty() },
            transferTenantKey = transfer?.optString("tenantKey")?.takeIf { it.isNotBlank() },
            transferActorId = if (transfer != null && transfer.has("actorId")) transfer.optInt("actorId", -1) else null,
        )
    }

    internal fun loadUsers(client: HttpUrlClient, tenant: TenantAddress, token: String): List<Staff> {
        // A failed status or a body without a parsable users array yields an empty list.
        val response = client.getJson(url(tenant, "/user/get-all"), auth(token))
        if (response.status !in 200..299) return emptyList()
        val users = runCatching { JSONObject(response.body).optJSONArray("users") }.getOrNull()
            ?: return emptyList()
        return buildList {
            for (i in 0 until users.length()) {
                val user = users.optJSONObject(i) ?: continue
                // Entries that are not objects, have a non-positive id or no usable name are
                // skipped.
                val id = user.optInt("id", 0).takeIf { it > 0 } ?: continue
                // The first non-blank of name, fullName, shortName and firstName is used, in that
                // order.
                val name = listOf("name", "fullName", "shortName", "firstName")
                    .map { user.optString(it).orEmpty().trim() }
                    .firstOrNull(String::isNotBlank).orEmpty()
                if (name.isNotBlank()) add(Staff(id, name))
            }
        }
    }

    internal fun loadRestoreOptions(client: HttpUrlClient, tenant: TenantAddress, token: String, clientId: Int, problemId: String): RestoreOptions {
        val response = client.getJson(url(tenant, "/fbs/health/problems/$problemId/restore-options?clientId=$clientId"), auth(token))
        // An unparsable body becomes an empty object, so the refusal check below still has fields
        // to read.
        val body = runCatching { JSONObject(response.body) }.getOrDefault(JSONObject())
        // Refused means a non-2xx status or state "refused" in the body.
        val refused = response.status !in 200..299 || body.optString("state") == "refused"
        // A refusal carries the server message or a default text, with zero quantity, empty
        // fingerprint and no targets.
        if (refused) return RestoreOptions(body.optString("message").orEmpty().ifBlank { "Сервер не выдал распределение." }, 0, "", emptyList())
        val targets = buildList {
            val array = body.optJSONArray("targets")
            for (i in 0 until (array?.length() ?: 0)) {
                val target = array?.optJSONObject(i) ?: continue
                // Target entries that are not objects are skipped; a missing missingQty counts as
                // 0.
                add(Target(target.optString("displayOrder").orEmpty(), target.optInt("missingQty", 0)))
            }
        }
        return RestoreOptions("", body.optInt("maxFoundQuantity", 0), body.optString("holdFingerprint").orEmpty(), targets)
    }

    /**
     * Snapshot of the current session: parsed address, access token and the owner derived from
     * them.
     */
    internal class Live(val tenant: TenantAddress, val token: String, val owner: String)
    internal data class RestoreOptions(val refusal: String, val maxFoundQuantity: Int, val holdFingerprint: String, val targets: List<Target>)
    internal data class Target(val displayOrder: String, val missingQty: Int)
    /** Сотрудник кабинета из справочника `/user/get-all`. */
    internal data class Staff(val id: Int, val name: String)
    /**
     * Card state produced by loadDetail; the can* flags decide which actions are offered, and the
     * transfer fields carry the contract needed for preview and create.
     */
    internal data class Detail(
        val title: String,
        val message: String,
        val canResolve: Boolean,
        val canRestore: Boolean,
        val canTransfer: Boolean,
        val canAssign: Boolean,
        val canLeave: Boolean,
        val canWriteoff: Boolean,
        val stockId: Int?,
        val writeoffPath: String,
        val transferPreviewPath: String,
        val transferCreatePath: String,
        val transferFoundQuantity: Int?,
        val transferHoldFingerprint: String?,
        val transferPreviewMethod: String,
        val sourceBarcode: String,
        val locationAddress: String,
        // Привязка переноса из контракта. null = сервер не подтвердил
        // кабинет/исполнителя, и перенос без них не отправляем.
        val transferTenantKey: String?,
        val transferActorId: Int?,
        val writeoffProof: String? = null,
    )
}
