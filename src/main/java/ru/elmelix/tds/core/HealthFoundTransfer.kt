package ru.elmelix.tds.core

/** Перенос найденного остатка: тело запроса, адрес и проверка привязки ответа. */
object HealthFoundTransfer {
    /**
     * Тело предпросмотра и создания переноса. Ключ идемпотентности один на оба шага;
     * исполнитель передаётся, только если выбран.
     */
    fun body(qty: Int, targetBox: String, fingerprint: String, key: String, executorId: Int?): String =
        JsonRender.obj(linkedMapOf<String, Any?>(
            "foundQuantity" to qty,
            "targetBarcode" to targetBox,
            "expectedHoldFingerprint" to fingerprint,
            "idempotencyKey" to key,
        ).apply { executorId?.let { put("userId", it) } })

    /** Ключ идемпотентности — UUID v4 в нижнем регистре. */
    fun uuid(value: String?): Boolean = HealthManagerRules.uuid(value)

    /**
     * Путь, уже начинающийся с /api/v1/, приклеивается к базе кабинета как есть;
     * иначе к нему добавляется префикс /api/v1.
     */
    fun path(baseUrl: String, path: String): String {
        val trimmed = path.trim()
        val base = baseUrl.trimEnd('/')
        return if (trimmed.startsWith("/api/v1/")) base + trimmed else "$base/api/v1$trimmed"
    }

    /**
     * Перенос подтверждён, только если сервер ответил 2xx с state=applied и задачей и вернул
     * ровно те кабинет, сотрудника, клиента, проблему и ключ, что были в черновике.
     */
    fun bound(
        op: String,
        status: Int,
        returnedState: String?,
        returnedTaskId: String?,
        returnedClientId: Int?,
        returnedProblemId: String?,
        returnedIdempotencyKey: String?,
        returnedTenantKey: String?,
        returnedActorId: Int?,
        expectedTenantKey: String?,
        expectedActorId: Int?,
        expectedClientId: Int?,
        expectedProblemId: String?,
        expectedIdempotencyKey: String?,
    ): Boolean = op == "transfer" &&
        status in 200..299 &&
        returnedState == "applied" &&
        !returnedTaskId.isNullOrBlank() &&
        !expectedTenantKey.isNullOrBlank() && returnedTenantKey == expectedTenantKey &&
        expectedActorId != null && expectedActorId > 0 && returnedActorId == expectedActorId &&
        expectedClientId != null && expectedClientId > 0 && returnedClientId == expectedClientId &&
        !expectedProblemId.isNullOrBlank() && returnedProblemId == expectedProblemId &&
        uuid(expectedIdempotencyKey) && returnedIdempotencyKey == expectedIdempotencyKey
}
