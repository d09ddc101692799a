/*
 * Talks to the tenant's mobile receiving API. It fetches the clients available for arrival reports
 * and posts one report with its photos as multipart form data. Both calls share the base path and
 * a bearer-token header. The clients call signals any failure with null, while submit turns
 * failures into an ArrivalResult that carries a readable error.
 */
package ru.elmelix.tds.core

class ArrivalClient(private val http: HttpClient, private val json: JsonCodec) {

  private fun base(tenant: TenantAddress) = "${tenant.baseUrl}/api/v1/receiving/mobile"

  private fun auth(token: String) = mapOf("Authorization" to "Bearer $token")

  fun clients(tenant: TenantAddress, token: String): List<MobileClientRef>? {
    val resp = try {
      http.getJson("${base(tenant)}/clients?mode=$CLIENTS_MODE", auth(token))
    } catch (_: Exception) {
      return null
    }
    // A non-2xx reply counts as failure, just like a thrown exception.
    if (resp.status !in 200..299) return null
    return json.objects(resp.body, "clients").mapNotNull { obj ->
      val id = obj["id"]?.toIntOrNull() ?: return@mapNotNull null
      val name = obj["name"].orEmpty().ifBlank { obj["companyName"].orEmpty() }
      MobileClientRef(id, name)
    }
  }

  fun submit(
    tenant: TenantAddress,
    token: String,
    clientId: Int,
    boxes: Int,
    pallets: Int,
    comment: String = "",
    photos: List<ArrivalPhoto> = emptyList(),
  ): ArrivalResult {
    val fields = listOf(
      "clientId" to clientId.toString(),
      "boxes" to boxes.toString(),
      "pallets" to pallets.toString(),
      "comment" to comment.trim().take(COMMENT_LIMIT),
    )
    // Photos with no bytes are skipped, and at most five are sent.
    val sendable = photos.filter { it.bytes.isNotEmpty() }.take(MAX_PHOTOS)
    // Each request gets a fresh random boundary, used both in the body and in the content type.
    val boundary = "example-tds-arrival-${java.util.UUID.randomUUID()}"
    val body = multipartBody(boundary, fields, sendable)

    val resp = try {
      http.postBinary(
        url = "${base(tenant)}/arrival",
        bytes = body,
        contentType = "multipart/form-data; boundary=$boundary",
        headers = auth(token),
      )
    } catch (_: Exception) {
      return ArrivalResult(false, error = "нет связи с кабинетом")
    }
    if (resp.status !in 200..299) {
      // The error text prefers detail, then error, then the bare HTTP status.
      val detail = json.string(resp.body, "detail").orEmpty()
      val reason = detail.ifBlank { json.string(resp.body, "error").orEmpty() }
      return ArrivalResult(false, error = reason.ifBlank { "HTTP ${resp.status}" })
    }
    return ArrivalResult(
      ok = json.bool(resp.body, "ok") ?: true,
      arrivalId = json.int(resp.body, "arrivalId") ?: 0,
      photosUploaded = json.int(resp.body, "photosUploaded") ?: sendable.size,
      error = json.string(resp.body, "error").orEmpty(),
    )
  }

  companion object {
    const val CLIENTS_MODE = "arrival"
    const val FILE_FIELD = "files"
    const val COMMENT_LIMIT = 500
    const val MAX_PHOTOS = 5
  }
}
