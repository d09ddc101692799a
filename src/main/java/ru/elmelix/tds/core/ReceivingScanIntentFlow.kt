/*
 * Stores a checked receiving scan, resends it on request and deletes it only after the server
 * gives a confirming or final answer. prepare validates the options and writes the intent through
 * the store. retry reads the intent back and checks it again. It then compares the tenant and the
 * live account scope from the transport, sends the intent and clears it by choiceScanId. Every
 * non-terminal path returns a not-ok, resolutionPending result with terminal false.
 */
package ru.elmelix.tds.core

import java.util.UUID
import org.json.JSONException

/** Prepare/retry orchestration independent of storage and network implementations. */
class ReceivingScanIntentFlow(
    private val store: ReceivingScanIntentStore,
    private val transport: ReceivingScanIntentTransport,
) {
    /** Current saved scan, if any. A failed read throws instead of reporting that
     * there is no scan to retry. */
    @Throws(JSONException::class)
    fun pending(): ReceivingScanIntent? = store.read()

    /**
     * Returns false without saving when any check fails; otherwise returns what store.save
     * reports.
     */
    @Throws(JSONException::class)
    fun prepare(
        tenant: TenantAddress,
        options: ReceivingScanOptions,
        candidateId: Int,
        quantity: Int,
        choiceScanId: String = UUID.randomUUID().toString(),
    ): Boolean {
        // hasMore, non-positive ids or blank barcodes reject the options. candidateId must be a
        // listed candidate with a positive id, and a quantity of 0 or 10000 is rejected.
        if (!options.ok || options.actorId <= 0 || options.clientId <= 0 || options.dealId <= 0 ||
            options.hasMore || options.palletBarcode.isBlank() || options.productBarcode.isBlank() ||
            quantity !in 1..9999 || options.candidates.none { it.id > 0 && it.id == candidateId }
        ) return false
        // The id must parse as a UUID and print back identically, so an uppercase form fails. An
        // unparseable id throws and defaults to true, which rejects it.
        if (runCatching { UUID.fromString(choiceScanId).toString() != choiceScanId }.getOrDefault(true)) return false
        return store.save(
            ReceivingScanIntent(
                tenantBaseUrl = tenant.baseUrl,
                actorId = options.actorId,
                clientId = options.clientId,
                dealId = options.dealId,
                palletBarcode = options.palletBarcode,
                productId = candidateId,
                productBarcode = options.productBarcode,
                quantity = quantity,
                choiceScanId = choiceScanId,
            ),
        )
    }

    /**
     * Only a done answer followed by a successful clear returns terminal = true.
     */
    fun retry(tenant: TenantAddress, token: String): ReceivingIntentOutcome {
        // Shadows the outer pending() inside retry.
        fun pending(message: String) = ReceivingIntentOutcome(
            ReceivingScanResult(
                ok = false,
                message = message,
                resolutionPending = true,
            ),
            terminal = false,
        )
        // Ошибка чтения и отсутствие скана различаются; ни то, ни другое не запускает сеть.
        val intent = try {
            store.read()
        } catch (_: Exception) {
            return pending("Не удалось прочитать сохранённый скан. Он не удалён; обратитесь к руководителю")
        } ?: return pending("Нет сохранённого скана")
        // Repeats prepare's ranges on the stored copy before any network call; a bad record is
        // reported, not deleted.
        if (intent.actorId <= 0 || intent.clientId <= 0 || intent.dealId <= 0 ||
            intent.productId <= 0 || intent.quantity !in 1..9999 ||
            intent.palletBarcode.isBlank() || intent.productBarcode.isBlank() ||
            runCatching { UUID.fromString(intent.choiceScanId).toString() != intent.choiceScanId }.getOrDefault(true)
        ) return pending("Сохранённый скан повреждён. Он не удалён; обратитесь к руководителю")
        if (intent.tenantBaseUrl != tenant.baseUrl) {
            return pending("Скан сохранён для другого кабинета. Войдите в исходный кабинет")
        }
        // A throw or a null result gives null, which never equals the built scope. A different
        // account, deal or client, or a failed request, therefore stops the send.
        val liveScope = runCatching { transport.scanScope(tenant, token, intent.dealId) }.getOrNull()
        if (liveScope != ReceivingScanScope(intent.actorId, intent.dealId, intent.clientId)) {
            return pending("Войдите той же учётной записью и проверьте результат сохранённого скана")
        }
        val result = runCatching { transport.sendScanIntent(tenant, token, intent) }
            .getOrElse { return pending("Ответ не получен. Скан сохранён: нажмите «Проверить результат»") }
        // Terminal cases are an ok answer with the same product and pallet, or a failed answer
        // marked choiceNotApplied. For example, productId "42" confirms an intent with productId
        // 42, while a non-numeric productId parses to null and fails.
        val confirmedOrPermanent = (
            result.ok && result.productId.toIntOrNull() == intent.productId &&
                result.container?.barcode == intent.palletBarcode
            ) || (
            !result.ok && result.choiceNotApplied
            )
        // Пока сервер ждёт выбора, скан не удаляется — повтор остаётся доступным.
        // Ошибка удаления оставляет скан сохранённым.
        if (!result.choicePending && confirmedOrPermanent) {
            // A thrown error counts as not cleared.
            val cleared = runCatching { store.clear(intent.choiceScanId) }.getOrDefault(false)
            if (!cleared) {
                return pending("Сервер ответил, но скан ещё сохранён. Проверьте результат повторно")
            }
            return ReceivingIntentOutcome(result, terminal = true)
        }
        // Keeps the server result but forces it to not-ok and pending, adding a fallback message
        // when the server's message is blank.
        return ReceivingIntentOutcome(
            result.copy(
                ok = false,
                message = result.message.ifBlank {
                    "Результат не подтверждён. Скан сохранён: нажмите «Проверить результат»"
                },
                resolutionPending = true,
            ),
            terminal = false,
        )
    }
}
