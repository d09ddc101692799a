/*
 * Groups the tenant, actor id and warehouse code that LookupProducts carries as its scope.
 */
package ru.elmelix.tds.core

data class LookupScope(
    val tenant: String,
    val actorId: Long,
    val warehouseCode: String
)
