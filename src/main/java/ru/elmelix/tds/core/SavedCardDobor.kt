/*
 * Immutable data class whose equals, hashCode and copy cover all fourteen properties declared
 * below.
 */
package ru.elmelix.tds.core

/**
 * Only tenantBaseUrl, ownerKey and parentBody have to be passed; every other property defaults to
 * an empty string, zero, false or null.
 */
data class SavedCardDobor(
    val tenantBaseUrl: String,
    val ownerKey: String,
    val parentBody: String,
    val operationId: String = "",
    val chosenStockId: Int = 0,
    val chosenLabel: String = "",
    val requestedQty: Int = 0,
    val attempted: Boolean = false,
    val finished: Boolean = false,
    val terminalState: String = "",
    val reviewDetail: String = "",
    val navigationOrderId: Int = 0,
    val navigationClientId: Int? = null,
    val anchorProof: CardDoborAnchorProof? = null,
)
