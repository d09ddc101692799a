/*
 * Pure rules for switching a pick line's source box after «Не нашёл», with no shared state, so
 * each function can be called on its own in any order. verdict picks ALLOW, ASK_NOT_FOUND or
 * USE_DOBOR from what the picker entered. recoveryCardKey and reboundCardKey return a box key only
 * when every identity field matches and is filled. readbackVerdict sorts the stock id the server
 * reads back into committed, not applied or unknown.
 */
package ru.elmelix.tds.core

/**
 * Решение по кнопке «Не нашёл» — чистые правила, БЕЗ Android, тестируемые поодиночке.
 *
 * [verdict] выбирает между «Не нашёл» и «Добором» по тому, что пикер ввёл;
 * [recoveryCardKey] и [reboundCardKey] отдают ключ короба только при полном совпадении области.
 */
object PickSourceSwitch {

    const val GUIDE_NOT_FOUND =
        "Сначала оформите «Не нашёл» по этой позиции и подтвердите причину: " +
        "переключить источник можно только после полной заморозки короба на сервере. " +
        "Так короб попадает на проверку, а не выглядит доверенным."
    const val GUIDE_USE_DOBOR =
        "Часть товара уже собрана или количество введено руками — это «Добор»: он спишет " +
        "недостачу и увеличит собранное. Переносом источника такие штуки не меняются."

    const val USE_DOBOR_CODE = "use_dobor"
    const val DOBOR_REQUIRED_CODE = "dobor_required"

    const val SWITCH_UNVERIFIED =
        "Перенос мог примениться, но сервер не подтвердил область нового короба. " +
        "Ничего не переписываю: обновите заказ и сверьте, откуда брать."
    const val RECOVERY_UNCONFIRMED =
        "Не удалось подтвердить область нового короба (ничего не отправлено). " +
        "Проверьте связь и откройте «Где ещё лежит» ещё раз."

    enum class Verdict { ALLOW, ASK_NOT_FOUND, USE_DOBOR }

    fun verdict(fullSourceFrozen: Boolean, typedQuantity: Int, pickedUnits: Int, required: Int): Verdict {
        // Example: typed 0, picked 3 of required 5 gives USE_DOBOR; picked 0 or 5 of 5 does not,
        // since the range stops at required minus one.
        val hasDobor = typedQuantity > 0 || (pickedUnits in 1 until required)
        // The dobor check comes before the freeze check, so a partial pick gets USE_DOBOR even
        // when the source is fully frozen.
        if (hasDobor) return Verdict.USE_DOBOR
        if (!fullSourceFrozen) return Verdict.ASK_NOT_FOUND
        return Verdict.ALLOW
    }

    /**
     * Exact, case-sensitive match against either refusal code.
     */
    fun isDoborRefusal(code: String): Boolean =
        code == USE_DOBOR_CODE || code == DOBOR_REQUIRED_CODE

    data class PickingIdentity(
        val orderId: Int,
        val lineId: String,
        val productId: String,
        val clientId: Int,
        val stockId: Int,
        val warehouse: String,
    )

    /** Ключ короба-источника с сервера, если ожидаемая и свежая область совпадают и заполнены. */
    fun recoveryCardKey(serverSourceCardKey: String, expected: PickingIdentity, fresh: PickingIdentity): String? {
        if (serverSourceCardKey.isBlank()) return null
        /**
         * Data-class equality compares all six fields, warehouse included; warehouse is the only
         * field not checked for being filled.
         */
        if (expected != fresh) return null
        if (expected.orderId <= 0 || expected.clientId <= 0) return null
        if (expected.lineId.isBlank() || expected.productId.isBlank()) return null
        if (expected.stockId <= 0) return null
        /**
         * Surrounding spaces are removed from the returned key.
         */
        return serverSourceCardKey.trim().takeIf { it.isNotBlank() }
    }

    /** Ключ нового короба из ответа на перенос, только если сервер подтвердил ровно запрошенный перенос. */
    fun reboundCardKey(
        reply: PickSourceSwitchResult,
        orderId: Int,
        lineId: String,
        clientId: Int,
        productId: String,
        warehouse: String,
        fromStockId: Int,
        chosenStockId: Int,
        expectedQty: Int,
    ): String? {
        // The first failed check returns null. Ids must be positive and strings non-blank, so zero
        // or empty arguments never match, even if the server echoes them.
        if (!reply.ok || reply.networkError) return null
        val binding = reply.cardBinding ?: return null
        if (!binding.committed) return null
        val identity = binding.identity
        if (orderId <= 0 || identity.orderId != orderId) return null
        if (lineId.isBlank() || identity.lineId != lineId) return null
        if (clientId <= 0 || identity.clientId != clientId) return null
        if (productId.isBlank() || identity.productId != productId) return null
        if (identity.warehouse != warehouse) return null
        if (fromStockId <= 0 || reply.fromStockId != fromStockId) return null
        if (chosenStockId <= 0 || reply.toStockId != chosenStockId) return null
        // The binding must point at the chosen target stock, not only the reply's toStockId.
        if (identity.stockId != chosenStockId) return null
        if (expectedQty <= 0 || reply.qty != expectedQty) return null
        return binding.summaryCardKey.trim().takeIf { it.isNotBlank() }
    }

    enum class Readback { COMMITTED, NOT_APPLIED, UNKNOWN }

    fun readbackVerdict(returnedStockId: Int, serverCardKey: String, fromStockId: Int, chosenStockId: Int): Readback = when {
        // Example with from=7, chosen=9: 9 plus a key gives COMMITTED; 9 with a blank key gives
        // UNKNOWN; 7 gives NOT_APPLIED.
        returnedStockId == chosenStockId && serverCardKey.isNotBlank() -> Readback.COMMITTED
        returnedStockId == fromStockId -> Readback.NOT_APPLIED
        else -> Readback.UNKNOWN
    }
}
