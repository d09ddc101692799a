/*
 * Builds an immutable, checked snapshot of a partial-shortage card. It sorts the members into a
 * fixed order and derives two values from that order: a SHA-256 fingerprint over length-prefixed
 * tokens and a JSON body with fixed key order. decode and fromRequest read fields through
 * JsonCodec and replace absent or non-numeric values with 0 or an empty string. Both then call
 * create, so incomplete input fails create's require checks instead of yielding a partial object.
 */
package ru.elmelix.tds.core

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Collections

class PartialShortageCardContext private constructor(
  val actorId: Int,
  val cardKey: String,
  val clientId: Int,
  val sheetId: Int?,
  val warehouseCode: String,
  val members: List<PartialShortageCardMember>,
  val reason: String,
  val fingerprint: String,
  val body: String,
) {
  /**
   * Summed as Int with no overflow check here, which relies on create having already rejected
   * totals above Int.MAX_VALUE.
   */
  val remaining: Int
    get() = members.sumOf { it.remaining }

  companion object {
    /**
     * create accepts a member count from 1 to this limit, so an empty list is rejected too.
     */
    const val MAX_MEMBERS = 200

    fun create(
      actorId: Int,
      cardKey: String,
      clientId: Int,
      sheetId: Int?,
      warehouseCode: String,
      members: List<PartialShortageCardMember>,
      reason: String = "less_than_system",
    ): PartialShortageCardContext {
      // Only these three reasons are accepted, so an absent reason, turned into an empty string by
      // decode or fromRequest, fails here.
      require(reason in setOf("less_than_system", "damaged", "misplaced"))
      require(actorId > 0 && cardKey.isNotBlank() && clientId > 0)
      require(sheetId == null || sheetId > 0)
      require(members.size in 1..MAX_MEMBERS) { "Одна недостача поддерживает не более $MAX_MEMBERS строк карточки" }
      require(
        members.all { it.orderId > 0 && it.lineId.isNotBlank() && it.stockId > 0 && it.productId.isNotBlank() && it.remaining > 0 },
      )
      // No two members may share the same orderId and lineId pair.
      require(members.map { it.orderId to it.lineId }.distinct().size == members.size)
      // Every member must point to the same stockId and productId pair.
      require(members.map { it.stockId to it.productId }.distinct().size == 1) { "Foreign source or product" }
      // The total is summed in Long so overflow is caught: two members of Int.MAX_VALUE give a sum
      // above the limit and fail.
      require(members.sumOf { it.remaining.toLong() } <= Int.MAX_VALUE.toLong())
      // Sorting makes the fingerprint and body independent of input order, with ties on orderId
      // broken by unsigned UTF-8 bytes of lineId.
      val normalizedMembers = Collections.unmodifiableList(
        members.sortedWith(
          compareBy<PartialShortageCardMember> { it.orderId }
            .thenComparator { a, b -> compareUtf8(a.lineId, b.lineId) },
        ),
      )
      // A null sheetId becomes an empty token, and each member then adds five tokens in sorted
      // order.
      val fingerprint = hashTokens(
        listOf(
          "partial-shortage-card-v1",
          actorId.toString(),
          cardKey,
          clientId.toString(),
          sheetId?.toString().orEmpty(),
          warehouseCode,
          reason,
        ) + normalizedMembers.flatMap {
          listOf(
            it.orderId.toString(),
            it.lineId,
            it.stockId.toString(),
            it.productId,
            it.remaining.toString(),
          )
        },
      )
      // Канонический инвариант порядка ключей JSON: version, actorId, cardKey, clientId,
      // sheetId, warehouseCode, reason, members (как PartialShortageCardContext.body).
      val body = JsonRender.obj(
        linkedMapOf<String, Any?>(
          "version" to 1,
          "actorId" to actorId,
          "cardKey" to cardKey,
          "clientId" to clientId,
          "sheetId" to sheetId,
          "warehouseCode" to warehouseCode,
          "reason" to reason,
          "members" to normalizedMembers.map {
            linkedMapOf<String, Any?>(
              "orderId" to it.orderId,
              "lineId" to it.lineId,
              "stockId" to it.stockId,
              "productId" to it.productId,
              "remaining" to it.remaining,
            )
          },
        ),
      )
      // The object keeps the sorted unmodifiable copy, not the caller's list.
      return PartialShortageCardContext(
        actorId,
        cardKey,
        clientId,
        sheetId,
        warehouseCode,
        normalizedMembers,
        reason,
        fingerprint,
        body,
      )
    }

    fun decode(body: String, json: JsonCodec): PartialShortageCardContext {
      // A missing or different version fails before any other field is read.
      require(json.int(body, "version") == 1)
      return create(
        json.int(body, "actorId") ?: 0,
        json.string(body, "cardKey").orEmpty(),
        json.int(body, "clientId") ?: 0,
        json.int(body, "sheetId"),
        json.string(body, "warehouseCode").orEmpty(),
        json.objects(body, "members").map {
          // Missing or non-numeric numbers become 0, which create's positivity check rejects.
          PartialShortageCardMember(
            it["orderId"]?.toIntOrNull() ?: 0,
            it["lineId"].orEmpty(),
            it["stockId"]?.toIntOrNull() ?: 0,
            it["productId"].orEmpty(),
            it["remaining"]?.toIntOrNull() ?: 0,
          )
        },
        json.string(body, "reason").orEmpty(),
      )
    }

    fun fromRequest(body: String, json: JsonCodec): PartialShortageCardContext? {
      val node = json.objectFields(body, "cardContext")
      // A request with no cardContext fields carries no card, so the result is null rather than a
      // failure.
      if (node.isEmpty()) return null
      // Here the version is matched as the text value "1", while decode reads it as an integer.
      require(node["version"] == "1")
      return create(
        node["actorId"]?.toIntOrNull() ?: 0,
        node["cardKey"].orEmpty(),
        node["clientId"]?.toIntOrNull() ?: 0,
        node["sheetId"]?.toIntOrNull(),
        node["warehouseCode"].orEmpty(),
        json.pathObjects(body, listOf("cardContext", "members")).map {
          PartialShortageCardMember(
            it["orderId"]?.toIntOrNull() ?: 0,
            it["lineId"].orEmpty(),
            it["stockId"]?.toIntOrNull() ?: 0,
            it["productId"].orEmpty(),
            it["remaining"]?.toIntOrNull() ?: 0,
          )
        },
        node["reason"].orEmpty(),
      )
    }

    /**
     * Bytes compare as unsigned 0..255, and a shorter prefix sorts first: for "a" and "ab" the
     * result is 1 - 2 = -1.
     */
    private fun compareUtf8(a: String, b: String): Int {
      val left = a.toByteArray(StandardCharsets.UTF_8)
      val right = b.toByteArray(StandardCharsets.UTF_8)
      for (i in 0 until minOf(left.size, right.size)) {
        val diff = (left[i].toInt() and 0xff) - (right[i].toInt() and 0xff)
        if (diff != 0) return diff
      }
      return left.size - right.size
    }

    /**
     * Each token is preceded by its byte length and a colon, so ["ab","c"] feeds "2:ab1:c" and
     * ["a","bc"] feeds "1:a2:bc", and the two differ. The output is 64 lowercase hex characters.
     */
    internal fun hashTokens(tokens: List<String>): String {
      val digest = MessageDigest.getInstance("SHA-256")
      tokens.forEach { token ->
        val bytes = token.toByteArray(StandardCharsets.UTF_8)
        digest.update("${bytes.size}:".toByteArray(StandardCharsets.UTF_8))
        digest.update(bytes)
      }
      return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
  }
}
