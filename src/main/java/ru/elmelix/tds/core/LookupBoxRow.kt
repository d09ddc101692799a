/*
 * One product line within a looked-up box, with three nullable quantities, a client name and a
 * blocked flag.
 */
package ru.elmelix.tds.core

data class LookupBoxRow(
    val productName: String,
    val article: String,
    val barcode: String,
    val quantity: Long?,
    val fbsQuantity: Long?,
    val physicalQuantity: Long?,
    val clientName: String,
    val blocked: Boolean,
)
