/*
 * Holds exported bytes, a file name and a message, and counts the export as ok whenever the byte
 * array is non-empty.
 */
package ru.elmelix.tds.core

class MarkingExportResult(
    val bytes: ByteArray,
    val fileName: String,
    val message: String
) {
    val ok: Boolean
        get() = bytes.isNotEmpty()
}
