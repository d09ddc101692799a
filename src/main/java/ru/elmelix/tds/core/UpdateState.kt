package ru.elmelix.tds.core

/** Состояние проверки обновлений. `code` — машиночитаемый ключ состояния. */
data class UpdateState(
    val code: String,
    val installed: InstalledBuild,
    val manifest: UpdateManifest? = null,
    val headline: String = "",
    val detail: String = "",
    val readyPath: String = "",
) {
    /**
     * Matches UpdateStatusReport.AVAILABLE, which passes this code through unchanged.
     */
    val updateAvailable: Boolean get() = code == "available"
    /**
     * The state code here is "ready", and UpdateStatusReport reports it as "ready_to_install".
     */
    val readyToInstall: Boolean get() = code == "ready"
    // Сбои, которые можно исправить повторной попыткой: сеть, несовпадение размера или SHA.
    val retryable: Boolean get() =
        code == "no_network" || code == "size_mismatch" || code == "sha_mismatch"
    // Сбои, которые повтором не лечатся и требуют обращения в поддержку.
    val needsSupport: Boolean get() =
        code == "signature_mismatch" || code == "manifest_unusable" || code == "other_application"
}
