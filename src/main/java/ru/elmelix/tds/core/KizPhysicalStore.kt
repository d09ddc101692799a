/*
 * Declares reading a stored request and scope, and replacing the request given an expected prior
 * value.
 */
package ru.elmelix.tds.core

import org.json.JSONException

interface KizPhysicalStore {
    fun read(): KizPhysicalRequest?
    fun currentScope(): KizPhysicalScope?
    @Throws(JSONException::class)
    fun replace(expected: KizPhysicalRequest?, value: KizPhysicalRequest?): Boolean
}
