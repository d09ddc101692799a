/*
 * Four integer tallies nested in PackingQueue, each defaulting to zero.
 */
package ru.elmelix.tds.core

data class PackingQueueCounts(
  val packable: Int = 0,
  val marking: Int = 0,
  val upstream: Int = 0,
  val blocked: Int = 0,
)
