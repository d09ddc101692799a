/*
 * Sends print jobs by posting the raw payload as application/octet-stream to one fixed URL with
 * fixed headers.
 */
package ru.elmelix.tds.core

class HttpPrintServerTransport(
    private val http: HttpClient,
    private val url: String,
    private val headers: Map<String, String> = emptyMap(),
) : PrintTransport {
    override val description: String get() = "print-сервер $url"

    override fun send(payload: ByteArray): PrintOutcome {
        val r = http.postBinary(url, payload, "application/octet-stream", headers)
        // Any 2xx status counts as accepted, and the message reports the status and size; for
        // example, a 204 reply for 512 bytes reports both numbers.
        return if (r.status in 200..299) {
            PrintOutcome(true, "задание принято (${description}, ${r.status}), ${payload.size} байт")
        } else {
            PrintOutcome(false, "сервер печати $description ответил ${r.status}")
        }
    }
}
