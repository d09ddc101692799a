/*
 * Builds, checks and serializes a partial-shortage report that asks to hold part of a pick.
 * Callers go through create, because the constructor is private; create validates the inputs and
 * keeps a copy of the lines. Each instance computes a SHA-256 fingerprint of its fields and writes
 * it into a hand-built JSON body. decode reads such a body back through JsonCodec, runs it through
 * create again, and accepts it only if the stored fingerprint equals the recomputed one.
 */
package ru.elmelix.tds.core

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID

class PartialShortageRequest private constructor(
    val operationId: String,
    val missingQty: Int,
    val lines: List<PickNotFoundTarget>,
    val comment: String,
    val cardContext: PartialShortageCardContext? = null
) {
    /**
     * Computed once from the same fields that the body carries, so decode can compare it with the
     * saved value.
     */
    val requestFingerprint = fingerprint(operationId, missingQty, lines, comment, cardContext)
    /**
     * Strings go through quote, while orderId and missingQty are written as bare numbers.
     * cardContext.body is appended unescaped, so it must already be valid JSON.
     */
    val body: String = buildString {
        append("{\"reason\":\"less_than_system\",\"partialHold\":true")
        append(",\"operationId\":").append(quote(operationId))
        append(",\"requestFingerprint\":").append(quote(requestFingerprint))
        append(",\"missingQty\":").append(missingQty)
        append(",\"comment\":").append(quote(comment))
        append(",\"lines\":[")
        append(lines.joinToString(",") { "{\"orderId\":${it.orderId},\"lineId\":${quote(it.lineId)}}" })
        append("]")
        if (cardContext != null) {
            append(",\"cardContext\":").append(cardContext.body)
        }
        append("}")
    }
    companion object {
        fun create(
            lines: List<PickNotFoundTarget>,
            missingQty: Int,
            comment: String = "",
            operationId: String = UUID.randomUUID().toString(),
            cardContext: PartialShortageCardContext? = null
        ): PartialShortageRequest {
            // The round trip rejects UUIDs that parse but are not canonical, for example uppercase
            // hex. UUID.fromString itself throws IllegalArgumentException on unparsable text,
            // including the empty string that decode supplies for a missing id.
            if (UUID.fromString(operationId).toString() != operationId)
                throw IllegalArgumentException("operationId must be canonical UUID")
            if (missingQty<=0 || lines.isEmpty())
                throw IllegalArgumentException("A shortage needs quantity and lines")
            if (lines.any { it.orderId<=0 || it.lineId.isBlank() })
                throw IllegalArgumentException("Invalid shortage line")
            // Counts code points rather than UTF-16 chars, so an emoji stored as a surrogate pair
            // counts as one.
            if (comment.codePointCount(0,comment.length)>500)
                throw IllegalArgumentException("Comment is too long")
            if (cardContext != null) {
                if (missingQty > cardContext.remaining) {
                    throw IllegalArgumentException("Failed requirement.")
                }
                // The request must cover exactly the card's members, no more and no fewer.
                val pickTargets=lines.map { it.orderId to it.lineId }.toSet()
                val cardTargets=cardContext.members.map { it.orderId to it.lineId }.toSet()
                // The size check catches duplicates that set equality hides: lines
                // [(1,"a"),(1,"a")] against the single member (1,"a") has equal sets but sizes 2
                // and 1.
                if (lines.size != cardContext.members.size || pickTargets != cardTargets) {
                    throw IllegalArgumentException("Incomplete card membership")
                }
            }
            return PartialShortageRequest(
                operationId,
                missingQty,
                Collections.unmodifiableList(lines.toList()),
                comment,
                cardContext
            )
        }
        /**
         * Missing or unparsable fields become 0 or an empty string, so create rejects them with
         * IllegalArgumentException.
         */
        fun decode(body: String,json: JsonCodec): PartialShortageRequest {
            if (json.string(body,"reason")!="less_than_system" || json.bool(body,"partialHold") != true)
                throw IllegalArgumentException("Not an explicit partial shortage")
            val request=create(
                json.objects(body,"lines").map{
                    PickNotFoundTarget(it["orderId"]?.toIntOrNull()?:0,it["lineId"].orEmpty())
                },
                json.int(body,"missingQty")?:0,
                json.string(body,"comment").orEmpty(),
                json.string(body,"operationId").orEmpty(),
                PartialShortageCardContext.fromRequest(body, json)
            )
            // An absent saved fingerprint reads as null and fails this check, as does any edit to
            // a hashed field.
            if (json.string(body,"requestFingerprint")!=request.requestFingerprint)
                throw IllegalArgumentException("Saved payload changed")
            return request
        }
        fun fingerprint(
            id: String,
            qty: Int,
            lines: List<PickNotFoundTarget>,
            comment: String,
            cardContext: PartialShortageCardContext? = null
        ): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val values = mutableListOf(
                "partial-shortage-v1",
                id,
                qty.toString(),
                "less_than_system",
                comment
            )
            // Lines are hashed in the given order, so the same targets in another order produce a
            // different fingerprint.
            lines.forEach { values += it.orderId.toString(); values += it.lineId }
            if (cardContext != null) {
                values += "card-context-v1"
                values += cardContext.fingerprint
            }
            // Each value is prefixed with its byte length so field boundaries stay unambiguous.
            values.forEach { value ->
                val encoded = value.toByteArray(StandardCharsets.UTF_8)
                digest.update((encoded.size.toString() + ":").toByteArray(StandardCharsets.UTF_8))
                digest.update(encoded)
            }
            // Masking with 255 turns negative bytes into 0..255, giving 64 lowercase hex
            // characters.
            return digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
        }
        fun quote(value: String): String = buildString {
            append('"')
            for (character in value)
                when (character) {
                    '"' -> append("\\\"")
                    '\\' -> append("\\\\")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> if (character.code < 32) append("\\u%04x".format(character.code)) else append(character)
                }
            append('"')
        }
    }
}
