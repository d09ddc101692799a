/*
 * One card line, checked only when passed to PartialShortageCardContext.create.
 */
package ru.elmelix.tds.core

data class PartialShortageCardMember(
  val orderId: Int,
  val lineId: String,
  val stockId: Int,
  val productId: String,
  val remaining: Int,
)
