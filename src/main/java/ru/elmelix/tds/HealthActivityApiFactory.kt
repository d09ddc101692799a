/*
 * Each call builds a new HealthClient over an HttpUrlClient transport and AndroidJson.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.HealthClient

internal object HealthActivityApiFactory : () -> HealthClient {
    override fun invoke() = HealthClient(HttpUrlClient(), AndroidJson())
}
