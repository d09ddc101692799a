/*
 * Turns the installed build and an optional update manifest into user-facing update states with
 * Russian headline and detail text, and checks a downloaded package before install. compare
 * decides whether an update applies. verifyDownload then checks the file's size and SHA-256 hex,
 * which sha256 can produce, and checkSignature compares the signer digests. failed, blocked and
 * ready wrap those verdicts into UpdateState, and the other factories build states for network,
 * login and permission problems. The object keeps no state of its own.
 */
package ru.elmelix.tds.core

import java.io.File
import java.security.MessageDigest

object UpdateRules {
    /**
     * The checks run in a fixed order and the first match wins: missing manifest, foreign
     * applicationId, unusable manifest, then version codes. A manifest for another application is
     * therefore reported as other_application even when it is also unusable.
     */
    fun compare(installed: InstalledBuild, manifest: UpdateManifest?): UpdateState {
        if (manifest == null) {
            return UpdateState(
                code = "no_manifest",
                installed = installed,
                manifest = null,
                headline = "Кабинет не отдал сведения об обновлении",
                detail = "Файл обновления в кабинете не найден или не читается. Обновление можно поставить вручную тем же файлом из кабинета. Если это повторяется — сообщите в поддержку.",
            )
        }
        // A blank applicationId skips this check, so a manifest without one is accepted for any
        // installed package.
        if (manifest.applicationId.isNotBlank() && manifest.applicationId != installed.applicationId) {
            return UpdateState(
                code = "other_application",
                installed = installed,
                manifest = manifest,
                headline = "В кабинете файл другой сборки приложения",
                detail = "Это приложение обновляется другим файлом: у сборки в кабинете другое имя пакета. Ничего не устанавливаем. Нужную сборку возьмите в кабинете или обратитесь в поддержку.",
            )
        }
        if (!manifest.usable) {
            return UpdateState(
                code = "manifest_unusable",
                installed = installed,
                manifest = manifest,
                headline = "Сведения об обновлении неполные",
                detail = "В кабинете не хватает данных, чтобы проверить файл перед установкой (версия, размер или контрольная сумма). Обновление через приложение сейчас невозможно — сообщите в поддержку.",
            )
        }
        // The display version falls back to the numeric code, so version "" with versionCode 42
        // shows as "42".
        val availableVersion = manifest.version.ifBlank { manifest.versionCode.toString() }
        return when {
            // Only versionCode decides the outcome and version names are never compared. Installed
            // 41 against manifest 42 gives available, while 42 against 42 gives up_to_date even if
            // the names differ.
            manifest.versionCode > installed.versionCode -> {
                val headline = "Доступна версия $availableVersion"
                val detail = buildString {
                    append("Сейчас на приборе версия ${installed.versionName}. ")
                    append("В кабинете — $availableVersion")
                    // Without a build date the sentence ends right after the version, as in "В
                    // кабинете — 42.".
                    if (manifest.builtAtDate.isNotBlank()) append(", опубликована ${manifest.builtAtDate}")
                    append(". Нажмите «Скачать и установить»: файл скачается, проверится по размеру и контрольной сумме, затем система спросит подтверждение.")
                }
                UpdateState(
                    code = "available",
                    installed = installed,
                    manifest = manifest,
                    headline = headline,
                    detail = detail,
                )
            }
            // A lower code in the manifest ends in newer_installed, so no downgrade is ever
            // offered.
            manifest.versionCode < installed.versionCode -> {
                val headline = "На приборе версия новее, чем в кабинете"
                val detail = "На приборе ${installed.versionName}, в кабинете $availableVersion. Понижать версию не будем: обновление не нужно."
                UpdateState(code = "newer_installed", installed = installed, manifest = manifest, headline = headline, detail = detail)
            }
            else -> {
                val headline = "Установлена последняя версия"
                val detail = "На приборе ${installed.versionName} — та же версия, что в кабинете. Обновлять нечего."
                UpdateState(code = "up_to_date", installed = installed, manifest = manifest, headline = headline, detail = detail)
            }
        }
    }

    /**
     * Size is checked before the hash, so a truncated file is reported as size_mismatch rather
     * than sha_mismatch.
     */
    fun verifyDownload(manifest: UpdateManifest, downloadedSize: Long, downloadedSha256: String): DownloadVerdict {
        if (downloadedSize != manifest.size) {
            return DownloadVerdict(
                ok = false,
                code = "size_mismatch",
                headline = "Файл скачался не полностью",
                detail = "Скачано ${humanSize(downloadedSize)}, а в кабинете ${humanSize(manifest.size)}. Обычно это обрыв связи. Проверьте сеть и повторите — файл скачается заново.",
            )
        }
        // Case is ignored, so uppercase hex in the manifest still matches the lowercase digest
        // returned by sha256.
        if (!downloadedSha256.equals(manifest.sha256, ignoreCase = true)) {
            return DownloadVerdict(
                ok = false,
                code = "sha_mismatch",
                headline = "Файл скачался с ошибкой",
                detail = "Контрольная сумма скачанного файла не совпала с той, что в кабинете. Такой файл устанавливать нельзя. Повторите проверку: файл скачается заново.",
            )
        }
        // ok is true only when both size and hash match. The code "ready" is the same code that
        // ready() puts into UpdateState.
        return DownloadVerdict(
            ok = true,
            code = "ready",
            headline = "Файл скачан и проверен",
            detail = "Размер и контрольная сумма совпали с кабинетом.",
        )
    }

    fun checkSignature(installed: InstalledBuild, manifest: UpdateManifest): SignatureVerdict {
        // Both digests are trimmed and lowercased first, so surrounding whitespace or hex case
        // alone never causes a mismatch.
        val newSig = manifest.signerSha256.trim().lowercase()
        val oldSig = installed.signerSha256.trim().lowercase()
        // If either side is blank the verdict is canInstall = true. Installation is attempted and left to
        // the system to reject.
        if (newSig.isBlank() || oldSig.isBlank()) {
            return SignatureVerdict(
                code = "signature_unknown",
                canInstall = true,
                headline = "Подпись файла проверить заранее не удалось",
                detail = "Ни в кабинете, ни на приборе не указана подпись сборки. Попробовать установку можно: если система откажет, обновление придётся ставить вручную файлом из кабинета — сообщите в поддержку.",
            )
        }
        // A mismatch is the only outcome with canInstall = false. The install is stopped here rather than
        // left to fail in the system installer.
        if (newSig != oldSig) {
            return SignatureVerdict(
                code = "signature_mismatch",
                canInstall = false,
                headline = "Установка поверх невозможна: другая подпись",
                detail = "Файл в кабинете подписан другим ключом, чем приложение на приборе. Android не разрешает обновлять приложение сборкой с другой подписью, поэтому установка не начнётся. Данные и вход при этом не теряются. Сообщите в поддержку: нужна сборка, подписанная ключом прибора.",
            )
        }
        return SignatureVerdict(
            code = "signature_match",
            canInstall = true,
            headline = "Подпись совпадает",
            detail = "Файл в кабинете подписан тем же ключом, что и приложение на приборе: обновление встанет поверх, данные и вход сохранятся.",
        )
    }

    /**
     * This is the only factory that sets readyPath, which carries the verified file's location to
     * the install step. The headline uses manifest.version directly, without the versionCode
     * fallback that compare applies.
     */
    fun ready(installed: InstalledBuild, manifest: UpdateManifest, path: String): UpdateState {
        val headline = "Обновление ${manifest.version} готово к установке"
        val detail = "Файл скачан и проверен. Нажмите «Установить»: система покажет окно установки и спросит подтверждение — нажмите «Установить» в нём. Приложение, вход и данные при этом сохраняются."
        return UpdateState(
            code = "ready",
            installed = installed,
            manifest = manifest,
            headline = headline,
            detail = detail,
            readyPath = path,
        )
    }

    /**
     * Copies code, headline and detail from the DownloadVerdict and drops its ok flag. The
     * manifest may be null here.
     */
    fun failed(installed: InstalledBuild, manifest: UpdateManifest?, verdict: DownloadVerdict): UpdateState {
        return UpdateState(
            code = verdict.code,
            installed = installed,
            manifest = manifest,
            headline = verdict.headline,
            detail = verdict.detail,
        )
    }

    /**
     * Same wrapping for a SignatureVerdict; canInstall is not carried into the state, so the
     * caller must act on it before building this.
     */
    fun blocked(installed: InstalledBuild, manifest: UpdateManifest, verdict: SignatureVerdict): UpdateState {
        return UpdateState(
            code = verdict.code,
            installed = installed,
            manifest = manifest,
            headline = verdict.headline,
            detail = verdict.detail,
        )
    }

    /**
     * The manifest defaults to null, so this state can be reported both before and after a
     * manifest was fetched. downloadFailed and installNotAllowed follow the same pattern.
     */
    fun noNetwork(installed: InstalledBuild, manifest: UpdateManifest? = null): UpdateState {
        val headline = "Нет связи с кабинетом"
        val detail = "Проверьте, что терминал видит сеть, и нажмите «Проверить обновление» ещё раз. Скачанный ранее файл не портится: обновление встанет, как только появится связь."
        return UpdateState(
            code = "no_network",
            installed = installed,
            manifest = manifest,
            headline = headline,
            detail = detail,
        )
    }

    fun downloadFailed(installed: InstalledBuild, manifest: UpdateManifest? = null): UpdateState {
        val headline = "Не удалось скачать обновление"
        val detail = "Кабинет не отдал файл. Проверьте связь и повторите — обычно помогает. Если повтор не помогает, сообщите в поддержку."
        return UpdateState(
            code = "download_failed",
            installed = installed,
            manifest = manifest,
            headline = headline,
            detail = detail,
        )
    }

    /**
     * The manifest is always null here, since nothing can be fetched before a cabinet login.
     */
    fun noCabinet(installed: InstalledBuild): UpdateState {
        val headline = "Сначала войдите в кабинет"
        val detail = "Обновление берётся из того кабинета, куда вошёл оператор. Войдите и вернитесь на этот экран."
        return UpdateState(
            code = "no_cabinet",
            installed = installed,
            manifest = null,
            headline = headline,
            detail = detail,
        )
    }

    fun installNotAllowed(installed: InstalledBuild, manifest: UpdateManifest? = null): UpdateState {
        val headline = "Разрешите установку из этого источника"
        val detail = "Android пока не разрешает приложению «Складской терминал» ставить пакеты. Нажмите «Открыть настройки», включите «Разрешить установку приложений» и вернитесь сюда."
        return UpdateState(
            code = "install_not_allowed",
            installed = installed,
            manifest = manifest,
            headline = headline,
            detail = detail,
        )
    }

    // Returns the lowercase hex digest, or null if the file cannot be read.
    fun sha256(file: File): String? {
        return try {
            // A fresh digest is created on each call, so concurrent calls do not share a
            // MessageDigest instance.
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val bytesRead = input.read(buffer)
                    // read returns -1 at end of stream, which ends the loop; a zero-length file
                    // still yields the digest of empty input.
                    if (bytesRead < 0) break
                    digest.update(buffer, 0, bytesRead)
                }
            }
            // Each byte becomes two lowercase hex digits, with negative bytes formatted as
            // unsigned, so the 32-byte digest always gives a 64-character string.
            digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        } catch (e: Exception) {
            // Any failure, such as a missing file or a read error, yields null instead of
            // throwing, so the caller must handle null before calling verifyDownload.
            null
        }
    }

    /**
     * Uses binary thresholds. For example, 1023 gives "1023 Б", 1536 gives "2 КБ" after %.0f
     * rounds 1.5 up, and 5767168 gives "5.5 МБ". The decimal separator follows the default locale.
     */
    fun humanSize(bytes: Long): String {
        return when {
            bytes >= 1024 * 1024 -> String.format("%.1f МБ", bytes / 1024.0 / 1024.0)
            bytes >= 1024 -> String.format("%.0f КБ", bytes / 1024.0)
            else -> "$bytes Б"
        }
    }
}
