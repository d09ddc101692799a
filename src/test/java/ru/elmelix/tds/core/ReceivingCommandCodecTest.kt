/*
 * Checks ReceivingCommandCodec: a command survives encoding and decoding with its fingerprint, a
 * null locationId is written as an explicit JSON null, and decode throws IllegalArgumentException
 * when a key is missing or an unknown one is present.
 */
package ru.elmelix.tds.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ReceivingCommandCodecTest {
    private val command = ReceivingCommand(
        tenantBaseUrl = "https://acme.cabinet.example",
        actorId = 9L,
        cabinetScope = "a".repeat(64),
        sessionId = "session-1",
        palletId = 3,
        locationId = null,
        barcode = "4601234567890",
        qty = 2,
        mode = ReceivingCommandMode.INVENTORY,
    )

    @Test
    fun roundTripKeepsTheCommand() {
        val raw = ReceivingCommandCodec.encode(command)
        assertTrue(raw.contains("\"locationId\":null"))
        val decoded = ReceivingCommandCodec.decode(raw)
        assertEquals(command, decoded)
        assertEquals(command.fingerprint, decoded.fingerprint)
    }

    @Test
    fun decodeRefusesMissingOrExtraKey() {
        val fields = ReceivingCommandCodec.fields(command)
        assertThrows(IllegalArgumentException::class.java) {
            // Both bad inputs are rendered canonically from the same fields, so they differ from a
            // valid command only in their key set.
            ReceivingCommandCodec.decode(JsonRender.canonicalObj(fields - "qty"))
        }
        assertThrows(IllegalArgumentException::class.java) {
            ReceivingCommandCodec.decode(JsonRender.canonicalObj(fields + ("extra" to 1)))
        }
    }
}
