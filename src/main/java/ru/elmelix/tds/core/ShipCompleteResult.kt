/*
 * Outcome record: only ok is required; other flags, photo counts and message default to false,
 * zero or empty.
 */
package ru.elmelix.tds.core

data class ShipCompleteResult(
    val ok: Boolean,
    val tgSent: Boolean = false,
    val noChat: Boolean = false,
    val photoProblem: Boolean = false,
    val photosSent: Int = 0,
    val photosTotal: Int = 0,
    val message: String = "",
)
