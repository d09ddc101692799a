/*
 * Immutable value holding an application id, its version name and code, and an optional signer
 * SHA-256 string.
 */
package ru.elmelix.tds.core

data class InstalledBuild(
    val applicationId: String,
    val versionName: String,
    val versionCode: Int,
    val signerSha256: String = "",
)
