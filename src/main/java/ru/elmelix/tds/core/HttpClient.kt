/*
 * Transport for JSON and binary HTTP calls; implementations must supply getJson, postJson and
 * postBinary.
 */
package ru.elmelix.tds.core

interface HttpClient {
    fun getJson(url: String, headers: Map<String, String> = emptyMap()): HttpResult
    /**
     * getBinary is optional: unless it is overridden, it throws UnsupportedOperationException.
     */
    fun getBinary(url: String, headers: Map<String, String> = emptyMap()): HttpBinaryResult =
        throw UnsupportedOperationException("этот транспорт не отдаёт файлы")
    fun postJson(url: String, jsonBody: String, headers: Map<String, String> = emptyMap()): HttpResult
    fun postBinary(
        url: String,
        bytes: ByteArray,
        contentType: String,
        headers: Map<String, String> = emptyMap(),
    ): HttpResult
}
