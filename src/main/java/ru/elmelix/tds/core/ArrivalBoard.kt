/*
 * Holds the Russian texts for the arrival screen and the pure rules behind them. The rules cover
 * whether a report may be sent and why not, filtering clients by name, and counting photos against
 * a cap of five. They also cover Russian plurals for the counters and the summary shown after
 * ArrivalClient.submit returns.
 */
package ru.elmelix.tds.core

object ArrivalBoard {

  const val TITLE = "Прибытие груза"
  const val SENDING = "Отправляю отчёт…"
  const val LOADING = "Читаю клиентов…"

  const val LOAD_ERROR = "Клиентов получить не удалось — проверьте связь"
  const val NO_CLIENTS = "Активных клиентов нет"
  const val NOT_LOGGED_IN = "Нужен вход в кабинет"
  const val NO_CAMERA = "На этом ТСД камера недоступна"

  const val PHOTO_CANCELLED = "Фото не сделано"
  const val PHOTO_FAILED = "Снимок не сохранился — сделайте ещё раз"
  const val PHOTO_LIMIT = "Фото: 5 из 5 — больше не добавить"

  const val WHY_NO_CLIENT = "Выберите клиента"
  const val WHY_NO_COUNTS = "Укажите число коробов или паллет"

  const val MAX_PHOTOS = 5

  /**
   * Sending needs a positive client id and a nonzero total of boxes plus pallets, so one box and
   * zero pallets passes.
   */
  fun canSend(clientId: Int?, boxes: Int, pallets: Int): Boolean =
    clientId != null && clientId > 0 && (boxes + pallets) > 0

  /**
   * Returns the first unmet condition, checked in the same order as canSend, or an empty string
   * when sending is allowed.
   */
  fun whyCannotSend(clientId: Int?, boxes: Int, pallets: Int): String =
    when {
      clientId == null || clientId <= 0 -> WHY_NO_CLIENT
      (boxes + pallets) <= 0 -> WHY_NO_COUNTS
      else -> ""
    }

  fun clientsNote(shown: Int, total: Int, query: String): String {
    val q = query.trim()
    // The order matters: an empty client list wins over a failed search, and a blank query always
    // shows the plain total. For example, 3 shown of 10 with a non-blank query gives "Нашлось 3 из
    // 10".
    return when {
      total == 0 -> NO_CLIENTS
      shown == 0 -> "По «$q» никого не нашлось"
      q.isEmpty() -> "Клиентов: $total"
      shown == total -> "Клиентов: $total"
      else -> "Нашлось $shown из $total"
    }
  }

  fun photoNote(photos: Int): String = "Фото: $photos из $MAX_PHOTOS"

  /**
   * Applies the same trim and 500-character cap that submit applies.
   */
  fun sanitizeComment(raw: String): String = raw.trim().take(ArrivalClient.COMMENT_LIMIT)

  fun filter(clients: List<MobileClientRef>, query: String): List<MobileClientRef> {
    val q = query.trim()
    if (q.isEmpty()) return clients
    return clients.filter { it.name.contains(q, ignoreCase = true) }
  }

  // Russian plural forms: 1 / 2–4 / 5+ (with 11–14 taking the "many" form)
  fun plural(n: Int, one: String, few: String, many: String): String {
    val abs = if (n < 0) -n else n
    val mod10 = abs % 10
    val mod100 = abs % 100
    val word = when {
      mod10 == 1 && mod100 != 11 -> one
      // For example, 22 takes the few form, while 12 takes the many form because its mod100 falls
      // in 12..14.
      mod10 in 2..4 && (mod100 < 12 || mod100 > 14) -> few
      else -> many
    }
    return "$abs $word"
  }

  fun boxesWord(n: Int): String = plural(n, "короб", "короба", "коробов")

  fun palletsWord(n: Int): String = plural(n, "паллета", "паллеты", "паллет")

  fun countersNote(boxes: Int, pallets: Int): String = "${boxesWord(boxes)} · ${palletsWord(pallets)}"

  fun sentMessage(result: ArrivalResult, photosSent: Int): String {
    if (!result.ok) {
      return "Отчёт НЕ отправлен: " + result.error.ifBlank { "сервер не назвал причину" }
    }
    val parts = mutableListOf("Отчёт о прибытии отправлен")
    if (result.arrivalId > 0) parts += "№${result.arrivalId}"
    val uploaded = result.photosUploaded
    // A partial upload is reported as saved of sent, for example 2 of 3. Otherwise any uploaded
    // count is shown on its own.
    if (photosSent > 0 && uploaded < photosSent) {
      parts += "сохранено фото $uploaded из $photosSent"
    } else if (uploaded > 0) {
      parts += "фото: $uploaded"
    }
    return parts.joinToString(" · ")
  }

  fun photoLimitReached(photos: Int): Boolean = photos >= MAX_PHOTOS

}
