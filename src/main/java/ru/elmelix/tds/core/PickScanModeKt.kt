@file:JvmName("PickScanModeKt")

package ru.elmelix.tds.core

/**
 * These equal the PickScanMode storage values. If they diverge, saved modes read back as SINGLE.
 */
const val PICK_SCAN_MODE_SINGLE = "single"

const val PICK_SCAN_MODE_QTY = "qty"

fun PickScanMode.buttonLabel(): String = displayName

/**
 * Any mode other than QTY switches to QTY.
 */
fun PickScanMode.other(): PickScanMode = if (this == PickScanMode.QTY) PickScanMode.SINGLE else PickScanMode.QTY

// Нужно ли после скана перейти к вводу количества: выбран режим «Скан + количество»,
// строка подтверждена сканом, ещё не закрыта, остаток больше нуля и ручной ввод разрешён.
fun PickScanMode.afterScan(
  method: String,
  done: Boolean,
  remaining: Int,
  manualQtyAllowed: Boolean,
): Boolean =
  this == PickScanMode.QTY &&
    method == PickScanMethod.SCAN &&
    !done &&
    remaining > 0 &&
    manualQtyAllowed
