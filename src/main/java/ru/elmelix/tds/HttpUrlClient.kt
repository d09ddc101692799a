/*
 * Implements the core HttpClient over HttpURLConnection: the JSON calls encode the string body as
 * UTF-8 and go through callBytes, while getBinary keeps the response as raw bytes. Both paths open
 * a connection through open, read the status code, note it for session expiry, then read the
 * success or error stream. Exceptions become a result with code 0 instead of propagating. Each
 * request is timed from its start and reported to TsdDiagnostics in finally, after the connection
 * is disconnected.
 */
package ru.elmelix.tds

import java.net.HttpURLConnection
import java.net.URL
import ru.elmelix.tds.core.HttpBinaryResult
import ru.elmelix.tds.core.HttpClient
import ru.elmelix.tds.core.HttpResult
import ru.elmelix.tds.core.ReceivingRetryAfter
import ru.elmelix.tds.core.SessionExpiry
import ru.elmelix.tds.core.TsdDiagnosticPrivacy

/**
 * The connection factory can be replaced, so tests can supply their own HttpURLConnection.
 */
class HttpUrlClient(
    private val connectionFactory: (String) -> HttpURLConnection = {
        URL(it).openConnection() as HttpURLConnection
    },
) : HttpClient {
    override fun postJson(url: String, jsonBody: String, headers: Map<String, String>): HttpResult =
        call(url, "POST", jsonBody, headers)

    override fun getJson(url: String, headers: Map<String, String>): HttpResult =
        call(url, "GET", null, headers)

    override fun postBinary(
        url: String,
        bytes: ByteArray,
        contentType: String,
        headers: Map<String, String>,
    ): HttpResult = callBytes(url, "POST", bytes, headers, contentType)

    override fun getBinary(url: String, headers: Map<String, String>): HttpBinaryResult {
        // диагностика снаружи — на хвосте, после catch.
        val diagLabel = runCatching { TsdDiagnostics.boundary(url, headers) }.getOrNull()
        val diagStarted = System.nanoTime()
        var diagCode = 0
        var diagFailure: Exception? = null
        var connection: HttpURLConnection? = null
        try {
            connection = open(url, "GET", headers, binary = true)
            diagCode = connection.responseCode
            // Код ответа отмечается для отслеживания истечения сессии.
            if (TsdDiagnosticPrivacy.httpName("GET", url) != null) {
                SessionExpiry.note(diagCode)
            }
            // A 2xx code reads inputStream; any other code reads errorStream, which may be null
            // and then yields an empty array.
            val stream = if (diagCode in 200..299) connection.inputStream else connection.errorStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            return HttpBinaryResult(diagCode, bytes)
        } catch (error: Exception) {
            diagFailure = error
            // Code 0 with no bytes marks a failure; the exception is kept only for the diagnostics
            // call in finally.
            return HttpBinaryResult(0, ByteArray(0))
        } finally {
            connection?.disconnect()
            // runCatching keeps a diagnostics failure from replacing the returned result or
            // throwing out of finally.
            runCatching {
                TsdDiagnostics.http(diagLabel, "GET", url, diagStarted, diagCode, diagFailure)
            }
        }
    }

    private fun call(
        url: String,
        method: String,
        body: String?,
        headers: Map<String, String>,
        contentType: String = "application/json; charset=utf-8",
    ): HttpResult {
        // A null body stays null, so getJson sends no body and no Content-Type.
        return callBytes(url, method, body?.toByteArray(Charsets.UTF_8), headers, contentType)
    }

    private fun open(
        url: String,
        method: String,
        headers: Map<String, String>,
        binary: Boolean = false,
    ): HttpURLConnection =
        (connectionFactory(url)).also { connection ->
            // Scan routes are matched by path only; redirects are not followed for them.
            val path = URL(url).path ?: ""
            // For example, "/api/v1/receiving/mobile/scan-commands/42" matches, but
            // "/api/v1/receiving/mobile/scan-scopes" does not; the query string is not part of the
            // path.
            val scanRedirectSensitive =
                path == "/api/v1/receiving/mobile/scan-scope" ||
                    path == "/api/v1/receiving/mobile/scan-commands" ||
                    path.startsWith("/api/v1/receiving/mobile/scan-commands/")
            if (scanRedirectSensitive) connection.instanceFollowRedirects = false
            connection.requestMethod = method
            // Timeouts are in milliseconds: 15 s to connect and 20 s to read.
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty(
                "Accept",
                if (binary) "application/octet-stream" else "application/json",
            )
            // Caller headers are set after Accept, so a caller-supplied Accept replaces the
            // default.
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        }

    private fun callBytes(
        url: String,
        method: String,
        body: ByteArray?,
        headers: Map<String, String>,
        contentType: String = "application/json; charset=utf-8",
    ): HttpResult {
        // диагностика снаружи — на хвосте, после catch.
        val diagLabel = runCatching { TsdDiagnostics.boundary(url, headers) }.getOrNull()
        val diagStarted = System.nanoTime()
        var diagCode = 0
        var diagFailure: Exception? = null
        var retryAfter: Long? = null
        var connection: HttpURLConnection? = null
        try {
            connection = open(url, method, headers)
            if (body != null) {
                connection.doOutput = true
                // Set after open has applied the caller headers, so this Content-Type wins over
                // any the caller passed.
                connection.setRequestProperty("Content-Type", contentType)
                // The body must be written before responseCode is read, because reading the code
                // sends the request.
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            diagCode = code
            // Parsed against the current wall-clock time and kept even if reading the body later
            // fails.
            retryAfter = ReceivingRetryAfter.parse(
                connection.getHeaderField("Retry-After"),
                System.currentTimeMillis(),
            )
            // Код ответа отмечается для отслеживания истечения сессии.
            if (TsdDiagnosticPrivacy.httpName("GET", url) != null) {
                SessionExpiry.note(code)
            }
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // With no stream, the text is an empty string rather than null.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return HttpResult(code, text, retryAfter)
        } catch (error: Exception) {
            diagFailure = error
            // On failure, the real status goes in the last argument if it was already read; for
            // example, a 503 followed by a read error gives code 0 and 503.
            return HttpResult(
                0,
                """{"detail":"Сеть недоступна: ${error.javaClass.simpleName}"}""",
                retryAfter,
                diagCode.takeIf { it > 0 },
            )
        } finally {
            connection?.disconnect()
            runCatching {
                TsdDiagnostics.http(diagLabel, method, url, diagStarted, diagCode, diagFailure)
            }
        }
    }
}
