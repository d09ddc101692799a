/*
 * Holds shared, mutable no-deal draft state: shipment, photos and upload count, which reset clears
 * together.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.NoDealPhoto

object NoDealDraft {
  var shipmentId = 0
  var photos: MutableList<NoDealPhoto> = mutableListOf()
  var uploaded = 0

  fun reset() {
    photos.clear()
    uploaded = 0
    shipmentId = 0
  }
}
