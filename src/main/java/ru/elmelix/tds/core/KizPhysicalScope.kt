/*
 * Construction fails unless ownerKey is 64 lowercase hex characters, the URL nonblank and actorId
 * positive.
 */
package ru.elmelix.tds.core

data class KizPhysicalScope(val ownerKey: String, val tenantBaseUrl: String, val actorId: Int) {
    init { require(ownerKey.matches(Regex("[0-9a-f]{64}")) && tenantBaseUrl.isNotBlank() && actorId > 0) }
}
