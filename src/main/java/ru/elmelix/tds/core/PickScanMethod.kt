package ru.elmelix.tds.core

// Значения метода подтверждения строки подбора.
object PickScanMethod {
  /**
   * Only SCAN lets afterScan ask for a quantity.
   */
  const val SCAN = "scan"

  const val MANUAL_QTY = "manual_qty"

  const val MANUAL_DONE = "manual_done"

  const val CAMERA = "camera"
}
