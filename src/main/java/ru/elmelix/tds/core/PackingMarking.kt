/*
 * Immutable marking state for packing, holding seven flags and a category label; every field
 * defaults to false or empty, so a bare constructor sets nothing.
 */
package ru.elmelix.tds.core

data class PackingMarking(
    val required: Boolean = false,
    val captured: Boolean = false,
    val categoryLabel: String = "",
    val categoryUncertain: Boolean = false,
    val wbOptional: Boolean = false,
    val operatorRequested: Boolean = false,
    val gtinMismatch: Boolean = false,
    val canFinishWithoutKiz: Boolean = false,
)
