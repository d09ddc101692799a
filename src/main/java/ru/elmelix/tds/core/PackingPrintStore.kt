/*
 * Contract to load a PackingPrintBinding by string key, possibly null, and to save one; both may
 * throw JSONException.
 */
package ru.elmelix.tds.core

import java.security.NoSuchAlgorithmException
import org.json.JSONException

interface PackingPrintStore {
    @Throws(JSONException::class)
    fun load(key: String): PackingPrintBinding?

    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    fun save(binding: PackingPrintBinding)
}
