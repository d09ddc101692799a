/*
 * Stores the single pending scan: reads it, saves it reporting success, and clears it by
 * choiceScanId.
 */
package ru.elmelix.tds.core

import org.json.JSONException

interface ReceivingScanIntentStore {
    @Throws(JSONException::class)
    fun read(): ReceivingScanIntent?

    @Throws(JSONException::class)
    fun save(intent: ReceivingScanIntent): Boolean

    @Throws(JSONException::class)
    fun clear(choiceScanId: String): Boolean
}
