/*
 * Carries the identity of a completed dobor line and checks it against a parent shortage request's
 * card context and the order that was navigated to.
 */
package ru.elmelix.tds.core

data class CardDoborAnchorProof(
    val actorId: Int,
    val clientId: Int,
    val orderId: Int,
    val lineId: String,
    val stockId: Int,
    val productId: String,
    val sourceCardKey: String,
    val resolvedState: String,
) {
    /** Доказательство относится к карточке родителя и к заказу, на который выполнен переход. */
    fun matches(parent: PartialShortageRequest, navigationOrderId: Int): Boolean {
        // A parent without a card context never matches.
        val context = parent.cardContext ?: return false
        // Stock and product are compared only with the first member of the card context.
        val member = context.members.first()
        // Every identity field must agree, the order id must be positive, the line and card key
        // must be non-blank, and the state must be done or not_found.
        return actorId == context.actorId &&
            clientId == context.clientId &&
            orderId == navigationOrderId &&
            orderId > 0 &&
            lineId.isNotBlank() &&
            stockId == member.stockId &&
            productId == member.productId &&
            sourceCardKey.isNotBlank() &&
            sourceCardKey == context.cardKey &&
            resolvedState in setOf("done", "not_found")
    }
}
