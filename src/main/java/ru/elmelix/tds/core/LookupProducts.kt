/*
 * Bundles lookup rows with their scope, the ambiguous and more flags, and a nullable next value.
 */
package ru.elmelix.tds.core

data class LookupProducts(
    val scope: LookupScope,
    val rows: List<LookupProduct>,
    val ambiguous: Boolean,
    val more: Boolean,
    val next: Long?
)
