/*
 * Declares storage for at most one postpone request: read returns it or null, and replace takes an
 * expected value and a replacement, either possibly null, and reports a Boolean.
 */
package ru.elmelix.tds.core

import java.security.NoSuchAlgorithmException
import org.json.JSONException

interface PackingPostponeStore {
    fun currentOwnerKey(): String

    @Throws(NoSuchAlgorithmException::class)
    fun read(): PackingPostponeRequest?

    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    fun replace(expected: PackingPostponeRequest?, value: PackingPostponeRequest?): Boolean
}
