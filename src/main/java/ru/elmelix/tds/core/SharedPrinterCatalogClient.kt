/*
 * Fetches the tenant's shared printer settings and turns them into printable profiles. It posts a
 * fixed request with a bearer token and answers any non-2xx reply with an error catalog. Otherwise
 * it joins each printer to its station by stationId and keeps only those whose printer, station
 * and queue all pass the checks below. An empty result also carries an error text for the user.
 */
package ru.elmelix.tds.core

class SharedPrinterCatalogClient(
    private val http: HttpClient,
    private val json: JsonCodec,
) {

    fun load(tenant: TenantAddress, token: String): SharedPrinterCatalog {
        val result = http.postJson(
            url = tenant.baseUrl + "/api/v1/kiz-duplicate/settings",
            jsonBody = json.obj(mapOf("kind" to "tds")),
            headers = mapOf("Authorization" to "Bearer $token"),
        )
        // Any status outside 2xx, such as 401 or 500, gives no profiles, only the status inside
        // the error text.
        if (result.status !in 200..299) {
            return SharedPrinterCatalog(error = "Каталог принтеров недоступен (HTTP ${result.status})")
        }

        val stations = json.arrays(result.body, "stations").groupBy { json.string(it, "stationId").orEmpty() }
        val printers = json.objects(result.body, "printers")
            .groupBy { it["printerId"].orEmpty() }

        // When two entries share a printerId, singleOrNull returns null and both are dropped; a
        // duplicated stationId drops its printers the same way.
        val profiles = printers.mapNotNull { (_, candidates) ->
            val printer = candidates.singleOrNull()?.takeIf { it["enabled"] == "true" }
                ?: return@mapNotNull null
            val printerId = printer["printerId"].orEmpty().takeIf { SharedPrinterSelection.validId(it) }
                ?: return@mapNotNull null
            val stationId = printer["stationId"].orEmpty()
            val station = stations[stationId]?.singleOrNull()?.takeIf { json.bool(it, "enabled") == true }
                ?: return@mapNotNull null
            // A blank printer queue falls back to the station's defaultQueue, and either way the
            // queue must be listed in the station's queues.
            val queue = printer["queue"].orEmpty().ifBlank { json.string(station, "defaultQueue").orEmpty() }
            val queues = json.pathStrings(station, listOf("queues"))
            if (queue.isBlank() || queue !in queues) return@mapNotNull null
            SharedPrinterProfile(
                printerId = printerId,
                name = printer["name"].orEmpty().ifBlank { queue },
                stationId = stationId,
                stationName = json.string(station, "name").orEmpty(),
                queue = queue,
                widthMm = printer["widthMm"]?.toDoubleOrNull() ?: 0.0,
                heightMm = printer["heightMm"]?.toDoubleOrNull() ?: 0.0,
                dpi = printer["dpi"]?.toIntOrNull() ?: 0,
                agentOnline = json.bool(station, "online") == true,
            )
        }
        return SharedPrinterCatalog(
            profiles = profiles,
            error = if (profiles.isEmpty()) {
                "Нет доступных профилей и очередей. Проверьте настройки принтеров в кабинете."
            } else "",
        )
    }
}
