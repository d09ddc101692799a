/*
 * Talks to a tenant's printer settings API with a bearer token: it loads usable printers, sends
 * print and reprint requests, and looks up a job by id. settings drops printers whose station is
 * missing or disabled, or whose queue is unusable. dispatch, reprint and job all pass the HTTP
 * result to reply, which yields a PackingPrintJob only when the body confirms it. Otherwise reply
 * returns a message and the status, with message text chosen by detail.
 */
package ru.elmelix.tds.core

import java.net.URLEncoder

/** Machine-printer discovery, print dispatch, reprint and job lookup. */
class PackingPrinterClient(
  private val http: HttpClient,
  private val json: JsonCodec,
) {
  private fun base(t: TenantAddress) = "${t.baseUrl}/api/v1/settings/printers"
  private fun auth(token: String) = mapOf("Authorization" to "Bearer $token")
  /**
   * URLEncoder turns spaces into "+", which is only right for form data, so "Label 2" becomes
   * "Label%202" in the path; a literal plus was already escaped as %2B.
   */
  private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

  fun settings(t: TenantAddress, token: String): PackingPrinterSettings {
    val r = http.getJson(base(t), auth(token))
    // A non-2xx status yields no printers, only the error text.
    if (r.status !in 200..299) return PackingPrinterSettings(error = detail(r))
    // Stations are keyed by stationId; with duplicate ids the later entry wins, and a missing id
    // becomes the empty key.
    val stations = json.arrays(r.body, "stations").associateBy { json.string(it, "stationId").orEmpty() }
    val printers = json.objects(r.body, "printers").mapNotNull { printer ->
      if (printer["enabled"] != "true") return@mapNotNull null
      val station = printer["stationId"]?.let(stations::get) ?: return@mapNotNull null
      if (json.bool(station, "enabled") != true) return@mapNotNull null
      // A blank printer queue falls back to the station's defaultQueue, which the next check does
      // not test against the station's queues list.
      val queue = printer["queue"].orEmpty().ifBlank { json.string(station, "defaultQueue").orEmpty() }
      // An explicitly configured queue must be one the station reports.
      if (queue.isBlank() || printer["queue"].orEmpty().isNotBlank() && queue !in json.pathStrings(station, listOf("queues"))) return@mapNotNull null
      val id = printer["printerId"].orEmpty()
      if (id.isBlank()) return@mapNotNull null
      PackingPrinter(id, printer["name"].orEmpty().ifBlank { queue }, printer["stationId"].orEmpty(),
        json.string(station, "name").orEmpty(), queue, json.bool(station, "online") == true)
    }
    // The hint is set only when filtering leaves no printers, so a successful load can still carry
    // an error.
    return PackingPrinterSettings(printers,
      if (printers.isEmpty()) "Нет доступных профилей/очередей. В кабинете: Настройки → Принтеры; подключите программу печати и добавьте принтер." else "")
  }

  fun dispatch(t: TenantAddress, token: String, printer: String, session: String, intent: String) =
    reply(http.postJson("${base(t)}/${enc(printer)}/fbs",
      json.obj(mapOf("sessionId" to session, "intentId" to intent)), auth(token)))

  fun reprint(
    t: TenantAddress, token: String, printer: String, session: String, intent: String,
    operationId: String, reason: String,
  ): PackingPrintReply {
    // Both checks throw IllegalArgumentException before any request is sent; a reason of five
    // spaces passes the length range but fails isNotBlank.
    require(operationId.isNotBlank() && operationId.length <= 120)
    require(reason.length in 5..240 && reason.isNotBlank())
    return reply(http.postJson("${base(t)}/${enc(printer)}/fbs",
      json.obj(mapOf("sessionId" to session, "intentId" to intent,
        "operationId" to operationId, "reprintReason" to reason)), auth(token)))
  }

  fun job(t: TenantAddress, token: String, job: String) =
    reply(http.getJson("${base(t)}/jobs/${enc(job)}", auth(token)))

  private fun reply(r: HttpResult): PackingPrintReply {
    if (r.status !in 200..299) {
      val message = detail(r)
      // The not-admitted flag needs HTTP 409 and an exact match to a listed message; the same text
      // with status 500 gives false.
      return PackingPrintReply(null, message, r.status,
        r.status == 409 && message in SAFE_NOT_ADMITTED)
    }
    val id = json.string(r.body, "jobId").orEmpty()
    val printer = json.string(r.body, "printerId").orEmpty()
    val state = json.string(r.body, "state").orEmpty()
    // A 2xx body missing jobId or printerId, or whose state is outside PackingPrintBinding.STATES,
    // is reported as unconfirmed with no job.
    return if (id.isBlank() || printer.isBlank() || state !in PackingPrintBinding.STATES) {
      PackingPrintReply(null, "Сервер не подтвердил задание. Исход неизвестен; повторим тот же запрос", r.status)
    } else PackingPrintReply(PackingPrintJob(id, printer, state), "", r.status)
  }

  /**
   * The body's detail field wins over message; failing both, status 0 gets a no-connection text
   * and other statuses a generic HTTP line.
   */
  private fun detail(r: HttpResult) = json.string(r.body, "detail")
    ?: json.string(r.body, "message")
    ?: if (r.status == 0) "Нет связи. Исход отправки неизвестен" else "Служба печати: HTTP ${r.status}"

  companion object {
    /** Server messages that, with HTTP 409, mark the job as safely not admitted. */
    private val SAFE_NOT_ADMITTED = setOf(
      "Выбранный принтер выключен или удалён",
      "Нет связи с программой печати. Проверьте рабочий компьютер",
      "Драйвер принтера не найден на рабочем компьютере",
      "Программа печати не сообщила принтер по умолчанию. Обновите её на рабочем компьютере")
  }
}
