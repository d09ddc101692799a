/*
 * Holds fixed string codes for update outcomes: version comparison, missing network, cabinet or
 * manifest, download, size and checksum failures, signer comparison and install permission.
 * Anything that compares or stores these strings depends on their exact text.
 */
package ru.elmelix.tds.core

object UpdateCodes {
    const val AVAILABLE = "available"
    const val UP_TO_DATE = "up_to_date"
    const val NEWER_INSTALLED = "newer_installed"
    const val READY = "ready"
    const val NO_NETWORK = "no_network"
    const val NO_CABINET = "no_cabinet"
    const val NO_MANIFEST = "no_manifest"
    const val MANIFEST_UNUSABLE = "manifest_unusable"
    const val OTHER_APPLICATION = "other_application"
    const val DOWNLOAD_FAILED = "download_failed"
    const val SIZE_MISMATCH = "size_mismatch"
    const val SHA_MISMATCH = "sha_mismatch"
    const val SIGNATURE_MATCH = "signature_match"
    const val SIGNATURE_MISMATCH = "signature_mismatch"
    const val SIGNATURE_UNKNOWN = "signature_unknown"
    const val INSTALL_NOT_ALLOWED = "install_not_allowed"
}
