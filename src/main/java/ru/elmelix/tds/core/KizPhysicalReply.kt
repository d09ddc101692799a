/*
 * Holds a request's reply and checks whether the reply answers that request.
 */
package ru.elmelix.tds.core

import java.security.NoSuchAlgorithmException

data class KizPhysicalReply(
    val result: DuplicateResult,
    val version: Int = 0,
    val operationId: String = "",
    val actorId: Int = 0,
    val codeSha256: String = "",
    val printerId: String = "",
    val hasCustomer: Boolean = false,
    val terminal: Boolean = false,
    val noEffect: Boolean = false,
) {
    /**
     * Only a version 1 reply with the request's operation, actor, code hash and printer, and no
     * customer, matches; reading the hash can throw.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun matches(request: KizPhysicalRequest): Boolean = version == 1 &&
        operationId == request.operationId && actorId == request.scope.actorId &&
        codeSha256 == request.codeSha256 && printerId == request.printerId && !hasCustomer
    val message: String get() = result.warning
}
