/*
 * Keeps only the latest diagnostic snapshot. Action and HTTP events are merged into it while the
 * owner key, session and screen stay the same, and a fresh snapshot starts when any of them
 * changes. Every method is synchronized on the instance.
 */
package ru.elmelix.tds.core

internal class SupportBreadcrumbs {
    private var last: SupportDiagnosticSnapshot? = null

    @Synchronized
    fun clear() {
        last = null
    }

    @Synchronized
    fun note(ownerKey: String, event: TsdDiagnosticEvent) {
        // Owner keys that are not 64 lowercase hex chars are ignored, leaving the previous
        // snapshot in place.
        if (!ownerKey.matches(Regex("[0-9a-f]{64}"))) return
        val screen = TsdDiagnosticPrivacy.screen(event.screen) ?: "OtherActivity"
        val current = last
            ?.takeIf {
                it.ownerKey == ownerKey &&
                    it.sessionId == event.sessionId &&
                    it.screen == screen
            }
            ?: SupportDiagnosticSnapshot(
                ownerKey = ownerKey,
                sessionId = event.sessionId,
                screen = screen,
            )
        // An action event replaces only action and eventId, so earlier HTTP fields in the same
        // scope survive. Other kinds store current unchanged, which may still reset the scope.
        last = when (event.kind) {
            "action" -> current.copy(
                action = event.name.takeIf { TsdDiagnosticPrivacy.validName("action", it) },
                eventId = event.eventId,
            )
            "http" -> current.copy(
                http = event.name.takeIf { TsdDiagnosticPrivacy.validName("http", it) },
                statusCode = event.statusCode?.takeIf { it in 100..599 },
                errorClass = TsdDiagnosticPrivacy.errorClass(event.errorClass),
                eventId = event.eventId,
            )
            else -> current
        }
    }

    @Synchronized
    fun snapshot(
        ownerKey: String?,
        sessionId: String,
        screen: String,
    ): SupportDiagnosticSnapshot? =
        last?.takeIf {
            it.ownerKey == ownerKey &&
                it.sessionId == sessionId &&
                it.screen == screen
        }
}
