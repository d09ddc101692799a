package ru.elmelix.tds.core

/**
 * Форма отчёта о статусе обновления: машиночитаемый код шага автообновления
 * и человекочитаемый текст ошибки.
 */
object UpdateStatusReport {

    /**
     * These values go into the report's "state" field. Any other code, such as "sha_mismatch", is
     * sent as it is.
     */
    const val UP_TO_DATE = "up_to_date"
    const val AVAILABLE = "available"
    const val READY_TO_INSTALL = "ready_to_install"
    const val NO_NETWORK = "no_network"

    /** Код состояния для отчёта: `"ready"` → `"ready_to_install"`, `"newer_installed"` → `"up_to_date"`, остальное как есть. */
    fun stateCode(code: String): String = when (code) {
        "newer_installed", UP_TO_DATE -> UP_TO_DATE
        // AVAILABLE and NO_NETWORK map to themselves. Only "ready" and "newer_installed" are
        // renamed.
        AVAILABLE -> AVAILABLE
        "ready" -> READY_TO_INSTALL
        NO_NETWORK -> NO_NETWORK
        else -> code
    }

    /** Текст ошибки для поля `error`: пусто на `"ready"` и `"available"`,
     * иначе `detail` (или, если `detail` пуст, `headline`) из [UpdateState]. */
    fun errorText(state: UpdateState): String =
        if (state.code == "ready" || state.code == AVAILABLE) "" else state.detail.ifBlank { state.headline }

    /** Все поля отчёта разом. */
    fun fields(
        state: UpdateState,
        deviceId: String,
        deviceName: String,
        lastUpdateTime: Long,
    ): Map<String, Any?> = mapOf(
        "deviceId" to deviceId,
        "deviceName" to deviceName,
        "versionCode" to state.installed.versionCode,
        "versionName" to state.installed.versionName,
        "lastUpdateTime" to lastUpdateTime,
        "state" to stateCode(state.code),
        "error" to errorText(state),
    )
}
