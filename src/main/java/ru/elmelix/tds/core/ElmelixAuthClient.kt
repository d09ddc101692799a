/*
 * Drives device sign-in over the shared HttpClient and JsonCodec. Each login method posts a JSON
 * body to a tenant's or the router's public auth endpoint, treats any 2xx status as success and
 * maps the reply to a LoginResult. Email login takes two calls with the same email: one requests a
 * code, the other verifies it. Only the verify call and QR sign-in return an access token,
 * together with the tenant slug the server reports. sampleBarcodes then uses that token as a
 * Bearer credential.
 */
package ru.elmelix.tds.core

/**
 * Email and QR device login against the tenant or the router, plus tenant
 * product barcode discovery, over HttpClient + JsonCodec.
 */
class ElmelixAuthClient(
    private val http: HttpClient,
    private val json: JsonCodec
) {

    fun requestEmailCode(tenant: TenantAddress, email: String): LoginResult {
        // The email is trimmed and lowercased so that the request and verify calls send the same
        // value.
        val body = json.obj(mapOf("email" to email.trim().lowercase()))
        val res = http.postJson("${tenant.baseUrl}/api/v1/portal/public/auth/email-code", body)
        return if (res.status in 200..299) {
            // On success the access token is empty, because this call only asks for a code to be
            // sent.
            LoginResult.Success(accessToken = "", tenantSlug = tenant.slug)
        } else {
            LoginResult.Failure(extractDetail(res))
        }
    }

    fun verifyEmailCode(tenant: TenantAddress, email: String, code: String): LoginResult {
        val body = json.obj(
            mapOf(
                "email" to email.trim().lowercase(),
                "code" to code.trim()
            )
        )
        val res = http.postJson("${tenant.baseUrl}/api/v1/portal/public/auth/email-verify", body)
        return if (res.status in 200..299) {
            // A 2xx reply without accessToken still becomes a Failure, through the early return in
            // the elvis branch.
            val token = json.string(res.body, "accessToken")
                ?: return LoginResult.Failure("Сервер не вернул токен входа")
            val tenantSlug = json.string(res.body, "slug") ?: tenant.slug
            LoginResult.Success(accessToken = token, tenantSlug = tenantSlug)
        } else {
            LoginResult.Failure(extractDetail(res))
        }
    }

    /** Login by email alone — the central router resolves the tenant. */
    fun requestEmailCodeByEmail(email: String): LoginResult {
        val body = json.obj(mapOf("email" to email.trim().lowercase()))
        val res = http.postJson("$TDS_ROUTER_BASE_URL/api/v1/portal/public/auth/device/email-code", body)
        // The slug is null because the router names the tenant only when the code is verified.
        return if (res.status in 200..299) LoginResult.Success("", null)
        else LoginResult.Failure(extractDetail(res))
    }

    fun verifyEmailCodeByEmail(email: String, code: String): LoginResult {
        val body = json.obj(mapOf("email" to email.trim().lowercase(), "code" to code.trim()))
        val res = http.postJson("$TDS_ROUTER_BASE_URL/api/v1/portal/public/auth/device/email-verify", body)
        return if (res.status in 200..299) {
            val token = json.string(res.body, "accessToken")
                ?: return LoginResult.Failure("Сервер не вернул токен входа")
            // The slug is read from the top-level "slug" first, then from the nested "tenant"
            // object; tenantBaseUrl may be null.
            val slug = json.string(res.body, "slug") ?: json.objectFields(res.body, "tenant")["slug"]
            LoginResult.Success(accessToken = token, tenantSlug = slug, tenantBaseUrl = json.string(res.body, "tenantBaseUrl"))
        } else LoginResult.Failure(extractDetail(res))
    }

    /**
     * QR sign-in: exchanges the scanned QR's TDS1 token for a tenant session.
     */
    fun verifyQrToken(scanned: String): LoginResult {
        val token = qrCodeFromScan(scanned) ?: return LoginResult.Failure("Это не QR-код сотрудника")
        val body = json.obj(mapOf("token" to token))
        val res = http.postJson("$TDS_ROUTER_BASE_URL/api/v1/portal/public/auth/device/qr-verify", body)
        return if (res.status in 200..299) {
            val access = json.string(res.body, "accessToken")
                ?: return LoginResult.Failure("Сервер не вернул токен входа")
            val slug = json.string(res.body, "slug") ?: json.objectFields(res.body, "tenant")["slug"]
            LoginResult.Success(accessToken = access, tenantSlug = slug, tenantBaseUrl = json.string(res.body, "tenantBaseUrl"))
        } else LoginResult.Failure(extractDetail(res))
    }

    /**
     * Fetches the first page of tenant products and returns their barcodes;
     * an empty list when the request fails.
     */
    fun sampleBarcodes(tenant: TenantAddress, accessToken: String, limit: Int = 20): List<String> {
        val res = http.getJson(
            url = "${tenant.baseUrl}/api/v1/product/get?items_per_page=$limit&page=0",
            headers = mapOf("Authorization" to "Bearer $accessToken")
        )
        // A failed request and a tenant with no products both give an empty list.
        if (res.status !in 200..299) return emptyList()
        return json.barcodes(res.body)
    }

    private fun extractDetail(res: HttpResult): String {
        // A reply without "detail", for example status 404, gives "Ошибка 404".
        return json.string(res.body, "detail") ?: "Ошибка ${res.status}"
    }
}
