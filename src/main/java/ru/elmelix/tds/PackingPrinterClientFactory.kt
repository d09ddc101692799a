/*
 * Builds a printer client with a fresh HttpUrlClient and AndroidJson on each call.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PackingPrinterClient

internal object PackingPrinterClientFactory {
    operator fun invoke(): PackingPrinterClient =
        PackingPrinterClient(HttpUrlClient(), AndroidJson())
}
