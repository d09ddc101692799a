/*
 * Result of a printer catalog load: usable profiles, or an error text.
 */
package ru.elmelix.tds.core

data class SharedPrinterCatalog(
    val profiles: List<SharedPrinterProfile> = emptyList(),
    val error: String = "",
)
