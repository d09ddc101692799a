package ru.elmelix.tds

import android.content.Context
import ru.elmelix.tds.core.InstalledBuild
import ru.elmelix.tds.core.UpdateAddress
import ru.elmelix.tds.core.UpdateManifestParser
import ru.elmelix.tds.core.UpdateRules
import ru.elmelix.tds.core.UpdateState

/**
 * Движок обновления приложения: читает manifest кабинета, сверяет его с
 * установленной сборкой и при необходимости скачивает APK.
 */
class UpdateEngine(context: Context) {

    private val app = context.applicationContext
    private val json = AndroidJson()
    private val session = Session(app)
    private val store = UpdateStore(app)

    /** Собранный состав: имя и код — из PackageInfo, отпечаток — своим способом. */
    fun installed(): InstalledBuild = InstalledBuild(
        applicationId = app.packageName,
        versionName = versionName(),
        versionCode = versionCode(),
        signerSha256 = UpdateInstaller.installedSignerSha256(app),
    )

    /**
     * Полный прогон за один запуск. При [download] = false только проверяет,
     * не скачивая; при true скачивает новую версию, если она есть.
     *
     * Блокирующий: на UI-потоке его не вызывать.
     */
    fun run(download: Boolean, onStatus: (String) -> Unit = {}): UpdateState {
        // The installed build is read fresh on every run.
        val installed = installed()
        store.forgetApplied(installed)

        val base = session.baseUrl
        val manifestUrl = UpdateAddress.manifestUrl(base)
            ?: return finish(UpdateRules.noCabinet(installed))

        onStatus("Проверяю, есть ли новая версия…")
        val fetched = HttpUrlClient().getJson(manifestUrl)
        // Status 0 counts as no network; any other non-2xx status is compared as if there were no
        // manifest.
        if (fetched.status == 0) return finish(UpdateRules.noNetwork(installed))
        if (fetched.status !in 200..299) return finish(UpdateRules.compare(installed, null))

        val manifest = UpdateManifestParser.parse(fetched.body, json)
        val newer = UpdateRules.compare(installed, manifest)
        // The null check also lets manifest be used as non-null below.
        if (!newer.updateAvailable || manifest == null) return finish(newer)

        // Подпись проверяется до наличия файла: на чужой билд нечего и качать.
        val signature = UpdateRules.checkSignature(installed, manifest)
        if (!signature.canInstall) return finish(UpdateRules.blocked(installed, manifest, signature))

        // Уже скачанный и проверенный файл по хэшу тот же самый — повторно ни
        // качать его, ни перепроверять не нужно.
        val path = store.verifiedReadyPath(manifest.versionCode, manifest.version, manifest.sha256)
        if (path != null) return finish(UpdateRules.ready(installed, manifest, path))
        // A check-only run stops here, after the ready-file lookup, so an earlier download still
        // reports as ready.
        if (!download) return finish(newer)

        // If no APK address can be built, the state is recomputed with the manifest's file name
        // cleared.
        val apkUrl = UpdateAddress.apkUrl(base, manifest.file) ?: return finish(
            UpdateRules.compare(installed, manifest.copy(file = "")),
        )

        onStatus("Скачиваю обновление…")
        return when (val downloaded = UpdateDownloader(app).download(apkUrl, manifest)) {
            is DownloadResult.Done -> {
                val file = downloaded.file
                onStatus("Проверяю скачанный файл…")
                // When the hash cannot be computed, an empty string is passed on to
                // verifyDownload.
                val check = UpdateRules.verifyDownload(manifest, file.length(), UpdateRules.sha256(file).orEmpty())
                if (check.ok) {
                    finish(UpdateRules.ready(installed, manifest, file.absolutePath))
                } else {
                    // Файл, не прошедший проверку, на диске бесполезен — стираем.
                    file.delete()
                    finish(UpdateRules.failed(installed, manifest, check))
                }
            }
            DownloadResult.Offline -> finish(UpdateRules.noNetwork(installed, manifest))
            DownloadResult.Failed -> finish(UpdateRules.downloadFailed(installed, manifest))
        }
    }

    /** Сбой отправки статуса не должен валить обновление. */
    private fun finish(state: UpdateState): UpdateState {
        // The state is saved before reporting, so a failed report never loses it.
        store.remember(state)
        if (state.readyToInstall) store.rememberReady(state)
        // runCatching keeps a reporter exception from changing the returned state.
        runCatching { UpdateStatusReporter(app).report(state) }
        return state
    }

    private fun versionName(): String = try {
        app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
    } catch (e: Exception) {
        ""
    }

    /**
     * versionCode is deprecated on newer API levels; the Int field is still read, and 0 stands for
     * failure.
     */
    @Suppress("DEPRECATION")
    private fun versionCode(): Int = try {
        app.packageManager.getPackageInfo(app.packageName, 0).versionCode
    } catch (e: Exception) {
        0
    }
}
