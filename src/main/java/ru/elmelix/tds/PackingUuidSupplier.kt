/*
 * Returns a new random UUID string on every call.
 */
package ru.elmelix.tds

import java.util.UUID

internal object PackingUuidSupplier {
    operator fun invoke(): String = UUID.randomUUID().toString()
}
