/*
 * Sends a print job by opening a new socket for each call, writing the whole payload and closing
 * it. Any exception becomes a failed PrintOutcome carrying only the exception's class name, so
 * callers never see a throw.
 */
package ru.elmelix.tds.core

import java.net.InetSocketAddress
import java.net.Socket

/**
 * Raw TCP печать на сетевой принтер (по умолчанию порт 9100): в сокет уходят
 * сырые байты.
 */
class RawTcpPrintTransport(
    private val host: String,
    private val port: Int = 9100,
    private val connectTimeoutMs: Int = 5000,
    private val readTimeoutMs: Int = 5000,
) : ru.elmelix.tds.core.PrintTransport {
    override val description: String = "raw TCP $host:$port"

    override fun send(payload: ByteArray): ru.elmelix.tds.core.PrintOutcome {
        return try {
            // use closes the socket even when connect or write throws, so no connection stays open
            // after send.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
                socket.soTimeout = readTimeoutMs
                socket.getOutputStream().use { out ->
                    out.write(payload)
                    out.flush()
                }
            }
            // Nothing is read back, so success means the bytes were flushed, not that the printer
            // accepted the job.
            PrintOutcome(true, "отправлено на $description, ${payload.size} байт")
        } catch (e: Exception) {
            PrintOutcome(false, "принтер $description недоступен: ${e.javaClass.simpleName}")
        }
    }
}
