/*
 * Supplies a fresh random UUID string for each scan cycle id.
 */
package ru.elmelix.tds

import java.util.UUID

internal object PackingScanCycleIdSupplier {
    operator fun invoke(): String = UUID.randomUUID().toString()
}
