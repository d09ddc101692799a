/*
 * Keeps the chosen printer id per owner; save reports success.
 */
package ru.elmelix.tds.core

interface SharedPrinterPreference {
    fun currentOwner(): String?
    fun load(owner: String): String?
    fun save(owner: String, printerId: String): Boolean
}
