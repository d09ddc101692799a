/*
 * Builds the plain-text problem report and re-validates every input, so malformed values show as
 * unknown. Diagnostic and pending data appear only when they belong to the same valid owner key,
 * and the diagnostic must also match the screen. withNote then appends an operator note.
 */
package ru.elmelix.tds.core

internal object SupportReport {
    fun withNote(report: String, note: String): String {
        // The note is trimmed before it is cut to 2000 chars, so a whitespace-only note leaves the
        // report unchanged.
        val trimmed = note.trim().take(2000)
        return if (trimmed.isEmpty()) {
            report
        } else {
            report + "\n\nОписание оператора:\n$trimmed"
        }
    }

    fun text(
        versionName: String,
        versionCode: Long,
        sdk: Int,
        screen: String,
        ownerKey: String?,
        diagnostic: SupportDiagnosticSnapshot?,
        pending: SupportPendingCount?,
    ): String {
        val safeScreen = TsdDiagnosticPrivacy.screen(screen) ?: "OtherActivity"
        // An invalid or null key makes safeScope null, which hides both the diagnostic and the
        // pending data.
        val safeScope = ownerKey?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }
        // Only owner and screen are compared here. The session id is printed only if it passes
        // TsdDiagnosticPrivacy.uuid.
        val currentDiagnostic = diagnostic?.takeIf {
            safeScope != null && it.ownerKey == safeScope && it.screen == safeScreen
        }
        val currentPending = pending?.takeIf {
            safeScope != null &&
                it.ownerKey == safeScope &&
                it.count in 0..1_000_000_000
        }
        val action = currentDiagnostic?.action
            ?.takeIf { TsdDiagnosticPrivacy.validName("action", it) }
        val httpCategory = currentDiagnostic?.http
            ?.takeIf { TsdDiagnosticPrivacy.validName("http", it) }
        val statusCode = currentDiagnostic?.statusCode?.takeIf { it in 100..599 }
        val errorClass = currentDiagnostic?.errorClass?.let(TsdDiagnosticPrivacy::errorClass)
        val sessionId = currentDiagnostic?.sessionId
            ?.takeIf(TsdDiagnosticPrivacy::uuid)
        val eventId = currentDiagnostic?.eventId
            ?.takeIf(TsdDiagnosticPrivacy::uuid)
        return buildString {
            appendLine("Сообщение о проблеме ТСД")
            appendLine("Контекст на момент открытия сообщения")
            // A negative versionCode prints as 0. A version name longer than 80 chars, or with
            // other characters, prints as unknown.
            appendLine(
                "Версия: ${versionName.takeIf {
                    it.length in 1..80 &&
                        it.matches(Regex("[A-Za-z0-9._+\\-]+"))
                } ?: "неизвестно"} (${versionCode.takeIf { it >= 0 } ?: 0})",
            )
            appendLine("Android SDK: ${sdk.takeIf { it in 1..100 } ?: "неизвестно"}")
            appendLine("Экран: $safeScreen")
            appendLine("Последнее действие: ${action ?: "неизвестно"}")
            appendLine("HTTP-категория: ${httpCategory ?: "неизвестно"}")
            appendLine("HTTP-статус: ${statusCode ?: "неизвестно"}")
            appendLine("Класс ошибки: ${errorClass ?: "неизвестно"}")
            appendLine(
                "Сканов в очереди этого раздела: " +
                    (currentPending?.count ?: "неизвестно"),
            )
            // Session and event lines are left out entirely rather than printed as unknown.
            sessionId?.let { appendLine("Диагностическая сессия: $it") }
            eventId?.let { appendLine("Диагностическое событие: $it") }
        }
    }
}
