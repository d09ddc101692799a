/*
 * Holds a status code and raw response bytes, as returned by HttpClient.getBinary.
 */
package ru.elmelix.tds.core

class HttpBinaryResult(
    val status: Int,
    val bytes: ByteArray,
)
