/*
 * Ties one owner's print preparation to a session and an order; key and body build its lookup key
 * and its versioned mutation payload.
 */
package ru.elmelix.tds.core

data class PackingPrintPreparation(
    val owner: String,
    val sessionId: String,
    val orderId: Int,
    val operationId: String,
    val expectedVersion: Int,
    val reprintReason: String?
) {
    val key: String
        get() = "prepare.$sessionId.$orderId"

    fun body(): Map<String, Any> = PackingBoard.mutationBody(operationId, expectedVersion)

    fun matches(owner: String, session: String, order: Int) =
        this.owner == owner && sessionId == session && orderId == order

    /**
     * True only for the same session and order in AWAIT_PRINT, at a version above expectedVersion,
     * with no pending intent; an empty intent list passes.
     */
    fun canRetireAfterKnownRefusal(view: PackingView) =
        view.sessionId == sessionId &&
            view.order?.id == orderId &&
            view.state == PackingBoard.State.AWAIT_PRINT &&
            view.version > expectedVersion &&
            view.print.intents.all { it.status != "pending" }
}
