/*
 * Holds one diagnostic event and refuses to build unless every field already passes privacy and
 * range checks. All checks run in init, so any instance that exists holds only validated values.
 * fields() turns the event into a map with the five required keys, adding optional keys only when
 * they are set.
 */
package ru.elmelix.tds.core

data class TsdDiagnosticEvent(
    val eventId: String,
    val sessionId: String,
    val happenedAt: String,
    val kind: String,
    val name: String,
    val screen: String? = null,
    val durationMs: Long? = null,
    val statusCode: Int? = null,
    val errorClass: String? = null,
    val stackFrames: List<String> = emptyList(),
    val count: Long? = null,
) {
    init {
        require(TsdDiagnosticPrivacy.uuid(eventId) && TsdDiagnosticPrivacy.uuid(sessionId))
        // The timestamp must end in Z (UTC) and also parse through PickFlow.parseIsoMs.
        require(happenedAt.endsWith("Z") && PickFlow.parseIsoMs(happenedAt) != null)
        require(TsdDiagnosticPrivacy.validName(kind, name))
        // Screen and error class must already be in their sanitized form.
        require(screen == TsdDiagnosticPrivacy.screen(screen))
        // Zero is allowed, and the cap is 120_000 ms, which is two minutes.
        require(durationMs == null || durationMs in 0..120_000)
        require(statusCode == null || statusCode in 100..599)
        require(errorClass == TsdDiagnosticPrivacy.errorClass(errorClass))
        // Stack frames may only name the app's own classes.
        require(stackFrames.size <= 12 && stackFrames.all { it.length <= 96 && it.matches(Regex("^ru\\.elmelix\\.tds\\.[A-Za-z0-9_.$]+$")) })
        // A count is only allowed on overflow events.
        require(count == null || (kind == "overflow" && count in 1..1_000_000_000))
    }

    /**
     * Null optionals and an empty frame list are left out rather than stored as null, so every map
     * value is non-null.
     */
    fun fields(): Map<String, Any> = buildMap {
        put("eventId", eventId)
        put("sessionId", sessionId)
        put("happenedAt", happenedAt)
        put("kind", kind)
        put("name", name)
        screen?.let { put("screen", it) }
        durationMs?.let { put("durationMs", it) }
        statusCode?.let { put("statusCode", it) }
        errorClass?.let { put("errorClass", it) }
        if (stackFrames.isNotEmpty()) put("stackFrames", stackFrames)
        count?.let { put("count", it) }
    }
}
