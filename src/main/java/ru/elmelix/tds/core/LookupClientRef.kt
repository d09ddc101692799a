/*
 * Pairs a Long id with a name; equality compares both fields.
 */
package ru.elmelix.tds.core

data class LookupClientRef(val id: Long, val name: String)
