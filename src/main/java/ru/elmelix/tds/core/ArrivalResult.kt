/*
 * The outcome of one arrival submission, as built by ArrivalClient.submit.
 */
package ru.elmelix.tds.core

data class ArrivalResult(
  val ok: Boolean,
  val arrivalId: Int = 0,
  val photosUploaded: Int = 0,
  val error: String = "",
)
