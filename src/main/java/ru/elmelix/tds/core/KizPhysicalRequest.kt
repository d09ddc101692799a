/*
 * Checks a physical marking request when it is built and derives a lowercase hex SHA-256 of its
 * code for comparison with replies.
 */
package ru.elmelix.tds.core

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

data class KizPhysicalRequest(
    val scope: KizPhysicalScope,
    val operationId: String,
    val code: String,
    val printerId: String,
) {
    init {
        // The id must already be in the UUID's canonical lowercase form, so uppercase input fails.
        require(UUID.fromString(operationId).toString() == operationId)
        require(code.isNotEmpty() && code.length <= 2048) {
            "Код пуст или длиннее 2048 символов — пересканируйте полную марку"
        }
        require(printerId.isNotBlank() && printerId.length <= 64) {
            "Некорректный профиль принтера — выберите принтер заново"
        }
    }
    /**
     * Recomputed on each read from the code's UTF-8 bytes, two hex digits per byte.
     */
    @get:Throws(NoSuchAlgorithmException::class)
    val codeSha256: String get() = MessageDigest.getInstance("SHA-256")
        .digest(code.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
