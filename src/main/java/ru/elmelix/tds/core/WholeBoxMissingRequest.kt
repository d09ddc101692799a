/*
 * Builds a validated report that a whole box is physically missing, computing a SHA-256
 * fingerprint and a JSON body once at construction. create checks the inputs and is the only way
 * to get an instance. saved wraps the body with an actor id for storage. restore parses that text
 * through JsonCodec, rebuilds the request through create, and accepts it only if the rebuilt text
 * matches the stored text exactly.
 */
package ru.elmelix.tds.core

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID

/**
 * The private constructor forces every instance through create, so init only ever sees values that
 * passed its checks.
 */
class WholeBoxMissingRequest private constructor(
    val operationId: String,
    val orderId: Int,
    val lineId: String,
    val expectedBoxBarcode: String,
    val expectedStoragePlaceId: Int,
    val comment: String
) {
    val requestFingerprint: String
    val body: String

    /**
     * The version tag and the field order both feed the hash, so changing either changes every
     * fingerprint and makes restore reject records stored earlier.
     */
    init {
        // Each field is prefixed with its UTF-8 byte length so the concatenation is unambiguous
        val raw = listOf(
            "whole-box-missing-v2", operationId, orderId.toString(), lineId, comment,
            expectedBoxBarcode, expectedStoragePlaceId.toString()
        ).joinToString("") { "${it.toByteArray(StandardCharsets.UTF_8).size}:$it" }
        // A field "ab" contributes "2:ab", and "я" contributes "2:я" because it takes two UTF-8
        // bytes.
        requestFingerprint = MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // The body is built by hand with quote so that restore can compare it against the stored
        // text as an exact string.
        body = "{\"operationId\":${quote(operationId)},\"wholeBoxMissing\":true," +
            "\"reason\":\"physical_missing\",\"orderId\":$orderId," +
            "\"lineId\":${quote(lineId)},\"expectedBoxBarcode\":${quote(expectedBoxBarcode)}," +
            "\"expectedStoragePlaceId\":$expectedStoragePlaceId,\"comment\":${quote(comment)}," +
            "\"requestFingerprint\":${quote(requestFingerprint)}}"
    }

    fun saved(actorId: Int): String {
        // restore reads a missing actorId as 0, which fails here.
        require(actorId > 0)
        return "{\"kind\":\"whole-box-missing-v2\",\"operationId\":${quote(operationId)}," +
            "\"actorId\":$actorId,\"body\":${quote(body)}}"
    }

    companion object {
        fun create(
            orderId: Int,
            lineId: String,
            expectedBoxBarcode: String,
            expectedStoragePlaceId: Int,
            comment: String = "",
            operationId: String = UUID.randomUUID().toString()
        ): WholeBoxMissingRequest {
            // Only canonical lowercase UUID text passes, since fromString throws on malformed
            // input and toString prints lowercase.
            require(UUID.fromString(operationId).toString() == operationId)
            require(orderId > 0 && lineId.isNotBlank())
            // Counting code points makes a surrogate-pair emoji count as one of the 500
            // characters.
            require(comment.codePointCount(0, comment.length) <= 500)
            require(expectedBoxBarcode.isNotBlank() && expectedStoragePlaceId > 0)
            return WholeBoxMissingRequest(
                operationId, orderId, lineId, expectedBoxBarcode, expectedStoragePlaceId,
                comment
            )
        }

        /**
         * Any missing field, failed check or mismatch throws through require or error.
         */
        fun restore(saved: String, json: JsonCodec): Pair<WholeBoxMissingRequest, Int> {
            require(json.string(saved, "kind") == "whole-box-missing-v2") { "Wrong pending intent kind" }
            val actorId = json.int(saved, "actorId") ?: 0
            val body = json.string(saved, "body") ?: error("Missing whole-box payload")
            require(json.bool(body, "wholeBoxMissing") == true)
            require(json.string(body, "reason") == "physical_missing")
            val request = create(
                json.int(body, "orderId") ?: 0,
                json.string(body, "lineId").orEmpty(),
                json.string(body, "expectedBoxBarcode").orEmpty(),
                json.int(body, "expectedStoragePlaceId") ?: 0,
                json.string(body, "comment").orEmpty(),
                json.string(body, "operationId").orEmpty()
            )
            // The rebuilt request must reproduce the stored payload exactly
            require(json.string(body, "requestFingerprint") == request.requestFingerprint)
            require(request.body == body)
            // Because saved regenerates the wrapper, stored text with extra or reordered keys
            // fails here.
            require(request.saved(actorId) == saved)
            return request to actorId
        }

        private fun quote(value: String) = buildString {
            append('"')
            value.forEach { character ->
                append(
                    when (character) {
                        '\\' -> "\\\\"
                        '"' -> "\\\""
                        '\n' -> "\\n"
                        '\r' -> "\\r"
                        '\t' -> "\\t"
                        else -> if (character.code < 0x20) "\\u%04x".format(character.code)
                        else character
                    }
                )
            }
            append('"')
        }
    }
}
