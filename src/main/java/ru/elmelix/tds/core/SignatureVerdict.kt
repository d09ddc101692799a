package ru.elmelix.tds.core

/**
 * Verdict of a signature check: a result code, whether installing is allowed,
 * and a headline plus detail text for the user.
 */
data class SignatureVerdict(
    val code: String,
    val canInstall: Boolean,
    val headline: String,
    val detail: String
)
