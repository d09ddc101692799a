/*
 * Formats one byte as two lowercase hex digits; for example, -1 gives ff.
 */
package ru.elmelix.tds.core

internal object ReceivingRetryHexByte : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
