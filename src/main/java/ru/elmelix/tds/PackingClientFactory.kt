/*
 * Builds a packing client over an HttpUrlClient transport and an AndroidJson codec.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PackingClient

internal object PackingClientFactory {
    operator fun invoke(): PackingClient =
        PackingClient(HttpUrlClient(), AndroidJson())
}
