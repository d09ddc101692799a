/*
 * Models one print request bound to an owner, session and intent, and derives from its job state
 * what the packing screen may offer. The hashed key ties a record to those three ids, and the
 * state drives the pending and confirm/report flags and the status text from note().
 */
package ru.elmelix.tds.core

import java.security.MessageDigest

data class PackingPrintBinding(
  val owner: String,
  val sessionId: String,
  val intentId: String,
  val printerId: String,
  val jobId: String = "",
  val state: String = "unknown",
  val message: String = "",
  val printerName: String = "",
  val stationId: String = "",
  val stationName: String = "",
  val queue: String = "",
) {
  /**
   * Recomputed on each access from the three ids, so copies with a new job or state keep the same
   * key.
   */
  val key: String get() = key(owner, sessionId, intentId)

  val pending: Boolean get() = state in setOf("unknown", "queued", "delivering", "claimed")

  /**
   * Paper can be confirmed only once a job id exists, in the unknown state as well as spooled.
   */
  val canConfirmPaper: Boolean get() = jobId.isNotBlank() && state in setOf("spooled", "unknown")

  val canReportNotPrinted: Boolean
    get() = jobId.isNotBlank() && state in setOf("failed", "expired", "cancelled", "unknown", "spooled")

  fun note(): String {
    val status = when (state) {
      "queued" -> "Задание в очереди; бумага ещё не подтверждена"
      "delivering" -> "Программа печати принимает задание; дождитесь результата"
      "claimed" -> "Программа печати принимает задание; дождитесь результата"
      "spooled" -> "Передано в систему печати. Проверьте бумажную этикетку и подтвердите результат"
      "failed" -> "Ошибка печати. Проверьте принтер; затем отметьте «Не напечаталась»"
      "expired" -> "Время ожидания истекло. Проверьте принтер; затем отметьте «Не напечаталась»"
      "cancelled" -> "Задание отменено. Проверьте бумагу перед новой попыткой"
      "not_admitted" -> "Этот запрос не создал новое задание. Можно исправить настройки и явно выбрать принтер"
      else -> "Исход отправки неизвестен. Новый принтер/повторная этикетка заблокированы; проверьте задание"
    }
    // A non-blank message is appended after a line break; a blank one adds nothing.
    return status + message.takeIf(String::isNotBlank)?.let { "\n$it" }.orEmpty()
  }

  /**
   * key() masks each digest byte with 0xFF so a negative byte such as -1 prints as ff, giving 64
   * hex digits in all.
   */
  companion object {
    val STATES = setOf(
      "queued", "delivering", "claimed", "spooled", "failed", "unknown", "expired", "cancelled",
    )

    /** SHA-256 hex of owner, session and intent joined by NUL. */
    fun key(owner: String, session: String, intent: String): String =
      MessageDigest.getInstance("SHA-256")
        .digest(listOf(owner, session, intent).joinToString("\u0000").toByteArray())
        .joinToString("") {
          "%02x".format(it.toInt() and 0xFF)
        }
  }
}
