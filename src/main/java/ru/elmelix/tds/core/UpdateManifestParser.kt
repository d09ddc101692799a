/*
 * Turns raw manifest JSON into an UpdateManifest through JsonCodec field lookups. It returns null
 * for blank input or when all identifying fields are missing. Incomplete manifests are still
 * returned, and UpdateManifest.usable judges them.
 */
package ru.elmelix.tds.core

object UpdateManifestParser {
    fun parse(raw: String, json: JsonCodec): UpdateManifest? {
        if (raw.isBlank()) return null
        val applicationId = json.string(raw, "applicationId").orEmpty().trim()
        val version = json.string(raw, "version").orEmpty().trim()
        val file = json.string(raw, "file").orEmpty().trim()
        val versionCode = json.int(raw, "versionCode") ?: 0
        // Всё пусто = тело не про APK.
        if (applicationId.isEmpty() && version.isEmpty() && file.isEmpty() && versionCode <= 0) return null
        return UpdateManifest(
            applicationId = applicationId,
            version = version,
            versionCode = versionCode,
            file = file,
            sha256 = json.string(raw, "sha256").orEmpty().trim().lowercase(),
            size = json.int(raw, "size")?.toLong() ?: json.string(raw, "size")?.trim()?.toLongOrNull() ?: 0L,
            builtAt = json.string(raw, "builtAt").orEmpty().trim(),
            signerSha256 = json.string(raw, "signerSha256").orEmpty().trim().lowercase()
        )
    }
}
