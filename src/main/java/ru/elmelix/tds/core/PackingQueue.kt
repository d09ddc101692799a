/*
 * Describes a product's packing queue lookup: identity fields, counts, order total, truncation
 * flag and message.
 */
package ru.elmelix.tds.core

data class PackingQueue(
  val found: Boolean = false,
  val productName: String = "",
  val article: String = "",
  val barcode: String = "",
  val counts: PackingQueueCounts = PackingQueueCounts(),
  val orders: Int = 0,
  val truncated: Boolean = false,
  val message: String = "",
)
