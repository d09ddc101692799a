/*
 * Keeps the app's self-update status in a private SharedPreferences file: the outcome of the last
 * check, a per-day attempt counter, and the record of a downloaded APK waiting to be installed.
 * Every property reads and writes the preferences directly, so the class holds no state of its own
 * besides `prefs`. After each check, `remember` stores the result, and `rememberReady` records a
 * finished download. Before installing, `verifiedReadyPath` re-hashes the file. `forgetApplied`
 * and `forgetReady` clear the record and delete the APK.
 */
package ru.elmelix.tds

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import ru.elmelix.tds.core.InstalledBuild
import ru.elmelix.tds.core.UpdateManifest
import ru.elmelix.tds.core.UpdateRules
import ru.elmelix.tds.core.UpdateSchedule
import ru.elmelix.tds.core.UpdateState

/**
 * Локальное состояние самообновления: когда проверяли, чем закончилось и
 * скачанное обновление, готовое к установке.
 */
internal class UpdateStore(context: Context) {
    private val app = context.applicationContext
    /**
     * The application context is used so the store never holds on to an Activity. All keys in the
     * companion object live in this one file.
     */
    private val prefs = app.getSharedPreferences("tds-update", Context.MODE_PRIVATE)

    /** Время последней проверки (epoch millis, 0 — не было). */
    var lastCheckAt: Long
        get() = prefs.getLong(KEY_AT, 0L)
        /**
         * Each setter commits its own `apply()` edit, so the grouped writes in `remember`,
         * `rememberReady` and `forgetReady` are separate edits, not one transaction.
         */
        private set(value) = prefs.edit().putLong(KEY_AT, value).apply()

    /** Код последней проверки ([UpdateState.code]). */
    var lastCode: String
        get() = prefs.getString(KEY_CODE, "").orEmpty()
        private set(value) = prefs.edit().putString(KEY_CODE, value).apply()

    var lastHeadline: String
        get() = prefs.getString(KEY_HEADLINE, "").orEmpty()
        private set(value) = prefs.edit().putString(KEY_HEADLINE, value).apply()

    var lastDetail: String
        get() = prefs.getString(KEY_DETAIL, "").orEmpty()
        private set(value) = prefs.edit().putString(KEY_DETAIL, value).apply()

    /** День, за который считаются попытки, и сколько их было. */
    private var attemptDay: String
        get() = prefs.getString(KEY_ATTEMPT_DAY, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_ATTEMPT_DAY, value).apply()

    private var attemptCount: Int
        get() = prefs.getInt(KEY_ATTEMPT_COUNT, 0)
        set(value) = prefs.edit().putInt(KEY_ATTEMPT_COUNT, value).apply()

    /** versionCode скачанного обновления (0 — нечего ставить). */
    var readyVersionCode: Int
        get() = prefs.getInt(KEY_READY_CODE, 0)
        private set(value) = prefs.edit().putInt(KEY_READY_CODE, value).apply()

    var readyVersion: String
        get() = prefs.getString(KEY_READY_VERSION, "").orEmpty()
        private set(value) = prefs.edit().putString(KEY_READY_VERSION, value).apply()

    var readySha256: String
        get() = prefs.getString(KEY_READY_SHA, "").orEmpty()
        private set(value) = prefs.edit().putString(KEY_READY_SHA, value).apply()

    var readyPath: String
        get() = prefs.getString(KEY_READY_PATH, "").orEmpty()
        private set(value) = prefs.edit().putString(KEY_READY_PATH, value).apply()

    /** Скачанный APK сейчас лежит на диске и готов к установке. */
    val hasReady: Boolean
        get() = readyPath.isNotEmpty() && File(readyPath).isFile

    /** Сколько попыток засчитано за день [day]. */
    fun attemptsToday(day: String): Int = if (attemptDay == day) attemptCount else 0

    /** Засчитать попытку за день [day]; новый день начинает счёт заново. */
    fun countAttempt(day: String) {
        // The count is computed before `attemptDay` is overwritten; swapping the two lines would
        // always take the same-day branch. Example: day "d1" with count 2 → `countAttempt("d1")`
        // gives 3, and then `countAttempt("d2")` gives 1 with the day set to "d2".
        attemptCount = if (attemptDay == day) attemptCount + 1 else 1
        attemptDay = day
    }

    /**
     * Stamps the check time and copies the state's code, headline and detail. The ready-APK fields
     * are left untouched.
     */
    fun remember(state: UpdateState, nowMillis: Long = System.currentTimeMillis()) {
        lastCheckAt = nowMillis
        lastCode = state.code
        lastHeadline = state.headline
        lastDetail = state.detail
    }

    fun rememberReady(state: UpdateState) {
        // A new record is written only when there is a manifest, `readyToInstall` is set and the
        // path is non-empty. Otherwise any earlier ready record stays as it was.
        val manifest = state.manifest ?: return
        if (!state.readyToInstall || state.readyPath.isEmpty()) return
        readyVersionCode = manifest.versionCode
        readyVersion = manifest.version
        readySha256 = manifest.sha256
        readyPath = state.readyPath
    }

    /** Обновление applied (поставлено или уже текущее) — готового больше нет. */
    fun forgetApplied(installed: InstalledBuild) {
        // A value of 0 means nothing is pending. With ready code 57, an installed code of 57 or 58
        // clears the record, while 56 keeps it.
        if (readyVersionCode <= 0) return
        if (installed.versionCode >= readyVersionCode) forgetReady()
    }

    fun forgetReady() {
        // The file is deleted before the path is blanked, because the stored path is the only
        // reference to it. The result of `delete` is ignored.
        readyPath.takeIf { it.isNotEmpty() }?.let { File(it).delete() }
        readyVersionCode = 0
        readyVersion = ""
        readySha256 = ""
        readyPath = ""
    }

    /**
     * Путь готового APK — только если хеш всё ещё совпадает с проверенным
     * (и с момента скачивания никто не подменил файл).
     */
    fun verifiedReadyPath(versionCode: Int, version: String, sha256: String): String? {
        // These cheap field comparisons run first, so a mismatched code or hash returns null
        // without reading the file.
        if (readyVersionCode != versionCode || readySha256 != sha256) return null
        val file = File(readyPath)
        if (!file.isFile) return null
        // The hash is recomputed on every call. On a match, the caller's version string replaces
        // the stored one.
        return if (UpdateRules.sha256(file) == sha256) {
            readyVersion = version
            file.absolutePath
        } else {
            null
        }
    }

    /**
     * Window logic lives in `UpdateSchedule`; it receives 0 when no check has ever been stored.
     */
    fun checkedInCurrentWindow(nowMillis: Long = System.currentTimeMillis()): Boolean =
        UpdateSchedule.checkedInWindow(lastCheckAt, nowMillis)

    /**
     * These strings are the stored preference keys; renaming one leaves the old value unreachable.
     */
    private companion object {
        const val KEY_AT = "lastCheckAt"
        const val KEY_CODE = "lastCode"
        const val KEY_HEADLINE = "lastHeadline"
        const val KEY_DETAIL = "lastDetail"
        const val KEY_ATTEMPT_DAY = "attemptDay"
        const val KEY_ATTEMPT_COUNT = "attemptCount"
        const val KEY_READY_CODE = "readyVersionCode"
        const val KEY_READY_VERSION = "readyVersion"
        const val KEY_READY_SHA = "readySha256"
        const val KEY_READY_PATH = "readyPath"
    }
}
