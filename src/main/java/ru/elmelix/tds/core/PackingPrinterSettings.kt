/*
 * Carries a settings load result: usable printers plus an error text, blank by default.
 */
package ru.elmelix.tds.core

data class PackingPrinterSettings(
  val printers: List<PackingPrinter> = emptyList(),
  val error: String = "",
)
