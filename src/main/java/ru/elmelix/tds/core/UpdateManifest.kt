/*
 * Describes one APK release and tells whether its fields are complete enough to download and
 * verify.
 */
package ru.elmelix.tds.core

// Манифест обновления (tsd-package.json).
data class UpdateManifest(
    val applicationId: String,
    val version: String,
    val versionCode: Int,
    val file: String,
    val sha256: String,
    val size: Long,
    val builtAt: String = "",
    val signerSha256: String = ""
) {
    /**
     * Requires a bare .apk name, a lowercase 64-hex digest, and a positive size and versionCode;
     * builtAt and signerSha256 are not checked.
     */
    val usable: Boolean
        get() = applicationId.isNotBlank() &&
                version.isNotBlank() &&
                versionCode > 0 &&
                UpdateAddress.apkName(file) != null &&
                sha256.matches(SHA256_RE) &&
                size > 0

    /**
     * Returns the text before the first 'T'; a value with no 'T' comes back whole.
     */
    val builtAtDate: String get() = builtAt.substringBefore('T')

    private companion object {
        val SHA256_RE = Regex("^[0-9a-f]{64}$")
    }
}
