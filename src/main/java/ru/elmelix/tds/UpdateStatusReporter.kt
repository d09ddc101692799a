package ru.elmelix.tds

import android.content.Context
import android.os.Build
import java.util.UUID
import ru.elmelix.tds.core.TsdDiagnosticPrivacy
import ru.elmelix.tds.core.UpdateState
import ru.elmelix.tds.core.UpdateStatusReport

/**
 * Сообщает кабинету, чем закончилась проверка обновления на этом приборе.
 * Без входа в кабинет отчёт не отправляется.
 */
class UpdateStatusReporter(context: Context) {
    private val app = context.applicationContext

    /** Блокирующий: зовётся из фонового прогона [UpdateEngine]. */
    fun report(state: UpdateState) {
        val session = Session(app)
        if (!session.isLoggedIn) return
        val base = session.baseUrl ?: return
        val token = session.accessToken ?: return
        val fields = UpdateStatusReport.fields(
            state,
            deviceId(),
            TsdDiagnosticPrivacy.deviceName("${Build.MANUFACTURER} ${Build.MODEL}"),
            lastUpdateTime(),
        )
        HttpUrlClient().postJson(
            "${base.trimEnd('/')}/api/v1/tsd/update-status",
            AndroidJson().obj(fields),
            mapOf("Authorization" to "Bearer $token"),
        )
    }

    /** Тот же идентификатор установки, что и у диагностики. */
    private fun deviceId(): String {
        val prefs = app.getSharedPreferences("tds-diagnostics", Context.MODE_PRIVATE)
        return prefs.getString("installationId", null)
            ?.takeIf(TsdDiagnosticPrivacy::uuid)
            ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("installationId", it).commit()
            }
    }

    /** Когда пакет ставился или обновлялся последний раз (epoch millis, 0 — не узнать). */
    private fun lastUpdateTime(): Long = try {
        app.packageManager.getPackageInfo(app.packageName, 0).lastUpdateTime
    } catch (_: Exception) {
        0L
    }
}
