/*
 * Wraps the tenant's kiz-duplicate HTTP API: every call builds its URL from the tenant base and
 * sends the token as a bearer header. settings lists usable printers, duplicate and
 * duplicatePhysical ask for a reprint, and status and physicalCopyStatus poll the same
 * per-operation path. HTTP failures never throw and become error, warning or status fields. The
 * physical path reads the body through the exact JSON accessors and checks that the server echoes
 * the request identity.
 */
package ru.elmelix.tds.core

import java.net.URLEncoder

/** Server-side duplicate print client. */
class KizDuplicateClient(
    private val http: HttpClient,
    private val json: JsonCodec,
) {
    /**
     * A non-empty error marks a failed fetch, and in that case printers stays empty.
     */
    data class Settings(
        val printers: List<DuplicatePrinter> = emptyList(),
        val error: String = "",
    )

    fun settings(tenant: TenantAddress, token: String): Settings {
        val result = http.postJson(
            "${base(tenant)}/settings",
            json.obj(mapOf("kind" to "tds")),
            auth(token),
        )
        if (result.status !in 200..299) return Settings(error = detail(result))
        /**
         * If a stationId repeats, the last entry wins; a station counts as online unless its
         * online field is the string "false".
         */
        val stationOnline = json.objects(result.body, "stations").associate {
            (it["stationId"].orEmpty()) to (it["online"] != "false")
        }
        /**
         * A printer is skipped only when enabled is exactly "false", so a missing flag keeps it.
         */
        val printers = json.objects(result.body, "printers").asSequence()
            .filter { it["enabled"] != "false" }
            .map {
                // Missing or unparsable sizes become 0.0 and dpi becomes 203; a printer whose
                // station is unlisted counts as online.
                DuplicatePrinter(
                    printerId = it["printerId"].orEmpty(),
                    name = it["name"].orEmpty().ifEmpty { it["queue"].orEmpty() },
                    stationId = it["stationId"].orEmpty(),
                    widthMm = it["widthMm"]?.toDoubleOrNull() ?: 0.0,
                    heightMm = it["heightMm"]?.toDoubleOrNull() ?: 0.0,
                    dpi = it["dpi"]?.toIntOrNull() ?: 203,
                    online = stationOnline[it["stationId"].orEmpty()] != false,
                )
            }
            .filter { it.printerId.isNotEmpty() }
            .toList()
        /**
         * Printers without an id are dropped after mapping.
         */
        return Settings(printers)
    }

    fun duplicate(
        tenant: TenantAddress,
        token: String,
        operationId: String,
        code: String,
        printerId: String?,
    ): DuplicateResult {
        val fields = linkedMapOf("operationId" to operationId, "code" to code)
        // A blank printerId is left out of the body.
        if (!printerId.isNullOrBlank()) fields["printerId"] = printerId
        val result = http.postJson("${base(tenant)}/tsd", json.obj(fields), auth(token))
        if (result.status !in 200..299) {
            val detailFields = json.pathFields(result.body, listOf("detail"))
            // The warning comes from a string detail, then detail.message, then the generic status
            // text; for example, status 0 with no body gives the no-connection message.
            return DuplicateResult(
                ok = false,
                reason = "server",
                warning = json.string(result.body, "detail")
                    ?: detailFields["message"].orEmpty().ifEmpty { detail(result) },
                operationId = detailFields["operationId"].orEmpty(),
                status = result.status,
            )
        }
        // A missing ok counts as false, and a missing elapsedMs counts as 0.
        return DuplicateResult(
            ok = json.bool(result.body, "ok") ?: false,
            reason = json.string(result.body, "reason").orEmpty(),
            warning = json.string(result.body, "warning").orEmpty(),
            operationId = json.string(result.body, "operationId").orEmpty(),
            job = job(json.objectFields(result.body, "job")),
            printerName = json.objectFields(result.body, "printer")["name"].orEmpty(),
            status = result.status,
            elapsedMs = json.int(result.body, "elapsedMs") ?: 0,
        )
    }

    fun status(tenant: TenantAddress, token: String, operationId: String): DuplicateJob? {
        val result = http.getJson("${base(tenant)}/${encode(operationId)}", auth(token))
        // Returns null for a non-2xx reply and also for a 2xx reply with no job object.
        return if (result.status in 200..299) job(json.objectFields(result.body, "job")) else null
    }

    /** Checks the server's physical-copy contract version and the authenticated actor. */
    fun physicalCopySupported(tenant: TenantAddress, token: String, actorId: Int): Boolean {
        val result = http.getJson("${base(tenant)}/capabilities", auth(token))
        // An unreadable body returns false whatever the status; actorId must be positive and
        // echoed, so 0 fails even if the server returns 0.
        val fields = json.exactFields(result.body) ?: return false
        return result.status in 200..299 &&
            fields.exactInt("physicalCopyVersion") == 1 &&
            fields.exactInt("actorId") == actorId &&
            actorId > 0
    }

    fun duplicatePhysical(
        tenant: TenantAddress,
        token: String,
        request: KizPhysicalRequest,
    ): KizPhysicalReply {
        // Unlike duplicate, printerId is always sent.
        val body = linkedMapOf(
            "operationId" to request.operationId,
            "code" to request.code,
            "printerId" to request.printerId,
        )
        return physicalReply(http.postJson("${base(tenant)}/tsd-physical", json.obj(body), auth(token)))
    }

    fun physicalCopyStatus(
        tenant: TenantAddress,
        token: String,
        operationId: String,
    ): KizPhysicalReply =
        physicalReply(http.getJson("${base(tenant)}/${encode(operationId)}", auth(token)))

    private fun physicalReply(res: HttpResult): KizPhysicalReply {
        // A missing or unreadable body gives empty maps, so every field below falls back to its
        // default.
        val root = json.exactFields(res.body).orEmpty()
        val identity = root.exactObject("requestIdentity").orEmpty()
        val operationId = root.exactText("operationId").orEmpty()
        val echoedVersion = root.exactInt("physicalCopyVersion") ?: 0
        // The version is kept only when requestIdentity echoes the same operationId; an absent
        // identity id never equals the non-null root id, so the version becomes 0.
        val version = if (
            identity.exactText("operationId") == operationId && echoedVersion != 0
        ) echoedVersion else 0
        // An empty job object is treated as no job.
        val jobFields = root.exactObject("job").orEmpty().ifEmpty { null }
        val job = jobFields?.let {
            DuplicateJob(
                it.exactText("jobId").orEmpty(),
                it.exactText("state").orEmpty(),
                it.exactText("printerId").orEmpty(),
            )
        }
        val warning = root.exactText("warning")
            ?: root.exactText("detail")
            ?: root.exactObject("detail")?.exactText("message").orEmpty().ifBlank {
                // A blank warning on a 2xx reply stays empty, while a failed reply gets the
                // generic status text.
                if (res.status in 200..299) "" else detail(res)
            }
        // When ok is present it must be exactly true; otherwise success comes from the job's
        // printed flag.
        val contractOk = if ("ok" in root) root.exactFlag("ok") == true else job?.printed == true
        // Success also needs a 2xx status, so ok true with status 500 still fails.
        val result = DuplicateResult(
            ok = res.status in 200..299 && contractOk,
            reason = root.exactText("reason").orEmpty(),
            warning = warning,
            operationId = operationId,
            job = job,
            printerName = root.exactObject("printer")?.exactText("name").orEmpty(),
            status = res.status,
        )
        // terminal and noEffect are true only when the flag is exactly true.
        return KizPhysicalReply(
            result = result,
            version = version,
            operationId = operationId,
            actorId = identity.exactInt("actorId") ?: 0,
            codeSha256 = identity.exactText("codeSha256").orEmpty(),
            printerId = identity.exactText("printerId").orEmpty(),
            hasCustomer = identity["clientId"] != ExactJsonField.Null ||
                ("clientId" in root && root["clientId"] != ExactJsonField.Null),
            terminal = root.exactFlag("terminal") == true,
            noEffect = root.exactFlag("noEffect") == true,
        )
    }

    private fun base(tenant: TenantAddress) = "${tenant.baseUrl}/api/v1/kiz-duplicate"
    private fun auth(token: String) = mapOf("Authorization" to "Bearer $token")
    private fun job(fields: Map<String, String>): DuplicateJob? =
        if (fields.isEmpty()) null else DuplicateJob(
            fields["jobId"].orEmpty(),
            fields["state"].orEmpty(),
            fields["printerId"].orEmpty(),
        )

    /**
     * Status 0 gets the connection-failure text; any other status is shown with its code.
     */
    private fun detail(res: HttpResult): String =
        if (res.status == 0) "Нет связи с кабинетом" else "Ошибка ${res.status}"

    /**
     * URLEncoder turns a space into +, which is rewritten to %20 for a path segment: "a b" becomes
     * "a%20b", and a literal + was already encoded as %2B.
     */
    private fun encode(value: String) =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
