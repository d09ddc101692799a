package ru.elmelix.tds.core

import java.util.concurrent.locks.ReentrantLock

/**
 * State machine for the optional card dobor stage that follows a partial-shortage parent.
 *
 * A single request is kept in [store]; every step re-reads it and checks tenant and owner first.
 */
class CardDoborFlow(
    private val client: CardDoborClient,
    private val partialShortageClient: PartialShortageClient,
    private val json: JsonCodec,
    private val store: CardDoborStore,
) {
    /**
     * The default anchor is the first card member's order; an empty member list throws before
     * anything is read.
     */
    fun saveParent(
        t: TenantAddress,
        parent: PartialShortageRequest,
        navigationOrderId: Int = requireNotNull(parent.cardContext) { "Required value was null." }.members.first().orderId,
        navigationClientId: Int? = parent.cardContext?.clientId,
        anchorProof: CardDoborAnchorProof? = null,
    ): Boolean {
        val parentCard = requireNotNull(parent.cardContext)
        // The anchor order must be positive, and a navigation client, when given, must be the
        // parent card's own client.
        require(navigationOrderId > 0 && (navigationClientId == null || navigationClientId == parentCard.clientId))
        val owner = store.currentOwner()
        require(owner.isNotBlank())
        val current = store.read()
        // A saved request that is not yet finished is kept; only the same parent and anchor count as saved.
        if (current != null && (!current.finished || current.terminalState !in setOf("applied", "nf_refused"))) {
            // True here means the same request is already saved; nothing is written on this path.
            return current.tenantBaseUrl == t.baseUrl && current.ownerKey == owner &&
                current.parentBody == parent.body && current.navigationOrderId == navigationOrderId &&
                current.navigationClientId == navigationClientId &&
                (parentCard.members.any { it.orderId == navigationOrderId } ||
                    current.anchorProof?.matches(parent, navigationOrderId) == true)
        }
        // A saved request of another tenant or owner is never replaced.
        if (current != null && (current.tenantBaseUrl != t.baseUrl || current.ownerKey != owner)) return false
        // An anchor outside the current card members is accepted only with a proof that matches
        // this parent and order.
        require(
            parentCard.members.any { it.orderId == navigationOrderId } ||
                anchorProof?.matches(parent, navigationOrderId) == true,
        ) { "Resolved navigation anchor requires its original detail proof" }
        return store.replace(
            current,
            SavedCardDobor(t.baseUrl, owner, parent.body, navigationOrderId = navigationOrderId,
                navigationClientId = navigationClientId, anchorProof = anchorProof),
        )
    }

    /**
     * Every public step goes through this, so a request of another tenant or owner fails with
     * IllegalArgumentException; null means nothing is saved.
     */
    fun pending(t: TenantAddress): SavedCardDobor? {
        val saved = store.read() ?: return null
        require(saved.tenantBaseUrl == t.baseUrl && saved.ownerKey.isNotBlank() &&
            saved.ownerKey == store.currentOwner())
        val parent = PartialShortageRequest.decode(saved.parentBody, json)
        val parentCard = requireNotNull(parent.cardContext)
        require(saved.navigationOrderId > 0 &&
            (saved.navigationClientId == null || saved.navigationClientId == parentCard.clientId))
        // A current card member proves the anchor; otherwise the saved anchor proof must match.
        if (parentCard.members.any { it.orderId == saved.navigationOrderId }) return saved
        require(saved.anchorProof?.matches(parent, saved.navigationOrderId) == true)
        return saved
    }

    fun retireRefusedParent(
        t: TenantAddress,
        parent: PartialShortageRequest,
        proof: PartialShortageResult,
    ): Boolean {
        val saved = requireNotNull(pending(t))
        if (saved.parentBody != parent.body || !proof.terminal || proof.state != "refused" ||
            proof.placedQty != 0) return false
        // Only a parent without a recorded card operation may be retired.
        if (saved.operationId.isNotBlank()) return false
        // The "nf_refused" state lets a later saveParent replace this request.
        return store.replace(saved, saved.copy(finished = true, terminalState = "nf_refused"))
    }

    fun parentStatus(t: TenantAddress, token: String): PartialShortageResult {
        val saved = requireNotNull(pending(t))
        return partialShortageClient.status(t, token, PartialShortageRequest.decode(saved.parentBody, json))
    }

    fun choose(
        t: TenantAddress,
        token: String,
        stockId: Int,
        label: String,
        operationId: String,
        admit: () -> Boolean = { true },
    ): Boolean {
        val saved = requireNotNull(pending(t))
        require(saved.operationId.isBlank() && !saved.finished)
        val parent = PartialShortageRequest.decode(saved.parentBody, json)
        val proof = partialShortageClient.status(t, token, parent)
        // The requested quantity is the placed quantity, so placedQty 3 gives requestedQty 3; a
        // later submit needs the parent to still report exactly 3.
        if (!proof.applied || proof.placedQty <= 0 || proof.cardDoborVersion != 1 ||
            !admit() || store.currentOwner() != saved.ownerKey
        ) return false
        CardDoborRequest(operationId, parent, stockId, proof.placedQty)
        return store.replace(
            saved,
            saved.copy(operationId = operationId, chosenStockId = stockId,
                chosenLabel = label, requestedQty = proof.placedQty),
        )
    }

    /**
     * Clears the chosen card operation once the card service reports it as refused with nothing
     * applied, so that a new choice can be made for the same parent.
     */
    fun resetRefusedChoice(
        t: TenantAddress,
        token: String,
        admit: () -> Boolean = { true },
    ): Boolean {
        val saved = requireNotNull(pending(t))
        if (saved.operationId.isBlank() || !admit()) return false
        // Admission is checked both before and after this remote call, since the card may change
        // while it is in flight.
        val proof = client.status(t, token, request(saved))
        // Only a terminal refusal with nothing applied, for an unchanged owner, resets the choice.
        if (!proof.terminal || proof.state != "refused" || proof.appliedQty != 0 ||
            store.currentOwner() != saved.ownerKey || !admit()
        ) return false
        // Clearing attempted as well lets the next submitting run store a fresh attempt for the
        // new choice.
        return store.replace(
            saved,
            saved.copy(
                operationId = "", chosenStockId = 0, chosenLabel = "", requestedQty = 0,
                attempted = false, finished = false, terminalState = "", reviewDetail = "",
            ),
        )
    }

    fun request(row: SavedCardDobor): CardDoborRequest =
        CardDoborRequest(
            operationId = row.operationId,
            parent = PartialShortageRequest.decode(row.parentBody, json),
            chosenStockId = row.chosenStockId,
            requestedQty = row.requestedQty,
        )

    fun run(
        t: TenantAddress,
        token: String,
        submit: Boolean,
        admit: () -> Boolean = { true },
    ): CardDoborResult {
        // A second run never waits; it returns at once and leaves the stored request untouched.
        if (!RUN_LOCK.tryLock()) {
            return CardDoborResult(
                message = "Сверка добора уже выполняется; запрос сохранён",
            )
        }
        try {
            return runLocked(t, token, submit, admit)
        } finally {
            RUN_LOCK.unlock()
        }
    }

    private fun runLocked(
        t: TenantAddress,
        token: String,
        submit: Boolean,
        admit: () -> Boolean,
    ): CardDoborResult {
        val saved = requireNotNull(pending(t))
        require(saved.operationId.isNotBlank())
        val request = request(saved)
        // Nothing is written when admission fails here, so the request stays as it was.
        if (!admit()) return CardDoborResult(
            requestedQty = saved.requestedQty,
            message = "Карточка изменилась; запрос сохранён",
        )
        val savedAttempt = if (submit && !saved.attempted) {
            saved.copy(attempted = true).also { updated ->
                // The attempt is stored before any submit, so a later run can only re-check the same operation.
                if (!store.replace(saved, updated)) return CardDoborResult(
                    message = "Не удалось сохранить запрос; ничего не отправлено",
                )
            }
        } else saved
        // Re-check owner and admission once the lock is held, before any status or submit call.
        if (store.currentOwner() != savedAttempt.ownerKey || !admit()) {
            return CardDoborResult(
                message = "Оператор изменился; запрос сохранён",
            )
        }

        // Before a submit the parent status must still show the applied shortage with the requested
        // quantity; a status-only read skips this.
        val result = if (submit && !savedAttempt.finished) {
            // Submit only a non-terminal, replayable operation without binding mismatch; otherwise
            // the status result is returned as it is.
            client.status(t, token, request).let {
                if (!it.terminal && !it.bindingMismatch && it.canReplay &&
                    store.currentOwner() == savedAttempt.ownerKey && admit()) {
                    // Owner and admission are checked again after each remote call, because either
                    // may change while the call runs.
                    val parentProof = partialShortageClient.status(t, token, request.parent)
                    if (parentProof.applied && parentProof.cardDoborVersion == 1 &&
                        parentProof.placedQty == request.requestedQty &&
                        store.currentOwner() == savedAttempt.ownerKey && admit()) {
                        client.submit(t, token, request)
                    } else it
                } else it
            }
        } else client.status(t, token, request)
        // A result reached after the owner changed is returned but not stored, so the next run
        // re-checks it.
        if (store.currentOwner() == savedAttempt.ownerKey && admit()) {
            when {
                // A terminal result takes precedence over needsReview; review only records a
                // message and leaves the request open.
                result.terminal -> store.replace(savedAttempt, savedAttempt.copy(
                    finished = true,
                    terminalState = result.state,
                    reviewDetail = "",
                ))
                result.needsReview -> store.replace(savedAttempt, savedAttempt.copy(
                    reviewDetail = result.message.ifBlank { "Нужен разбор менеджера" },
                ))
            }
        }
        return result
    }

    companion object {
        // Only one run at a time works on the single stored request.
        private val RUN_LOCK = ReentrantLock()
    }
}
