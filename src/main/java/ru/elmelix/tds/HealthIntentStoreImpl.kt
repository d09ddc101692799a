/*
 * Keeps at most one pending health record per activity owner, stored as a JSON string in that
 * owner's shared preferences. A failed read sets the activity's storageBroken flag, and later
 * saves are refused while it stays set; clear deletes the record only when it still matches the
 * caller's copy.
 */
package ru.elmelix.tds

import android.content.Context
import org.json.JSONObject
import ru.elmelix.tds.core.HealthIntentStore
import ru.elmelix.tds.core.HealthPending

class HealthIntentStoreImpl(private val activity: HealthActivity) : HealthIntentStore {

    /**
     * A getter, so preferences are looked up on each access; the file name includes
     * activity.owner.
     */
    private val prefs get() = activity.getSharedPreferences(
        "health_native_${activity.owner}", Context.MODE_PRIVATE
    )

    /**
     * Any parse failure, such as bad JSON or a missing or mistyped key, falls into getOrElse; no
     * entry gives null.
     */
    override fun load(): HealthPending? = runCatching {
        prefs.getString("pending", null)?.let { s ->
            JSONObject(s).let { j ->
                HealthPending(
                    owner = j.getString("owner"),
                    clientId = j.getInt("clientId"),
                    problemId = j.getString("problemId"),
                    taskId = j.getInt("taskId"),
                    operationId = j.getString("operationId"),
                    scannedSource = j.getString("scannedSource"),
                    scannedProduct = j.getString("scannedProduct"),
                    scannedTarget = j.getString("scannedTarget"),
                    confirmedQuantity = if (j.has("confirmedQuantity")) j.getInt("confirmedQuantity") else null
                )
            }
        }
    }.getOrElse {
        // An unreadable entry marks storage as broken, so later saves are refused
        activity.storageBroken = true
        null
    }

    override fun save(value: HealthPending): Boolean {
        if (activity.storageBroken) return false
        // commit writes synchronously and its success becomes the return value.
        return prefs.edit().putString("pending", JSONObject().apply {
            put("owner", value.owner)
            put("clientId", value.clientId)
            put("problemId", value.problemId)
            put("taskId", value.taskId)
            put("operationId", value.operationId)
            put("scannedSource", value.scannedSource)
            put("scannedProduct", value.scannedProduct)
            put("scannedTarget", value.scannedTarget)
            // A null quantity is left out, which load reads back as null.
            value.confirmedQuantity?.let { put("confirmedQuantity", it) }
        }.toString()).commit()
    }

    override fun clear(expected: HealthPending): Boolean {
        // Calling load here can also set storageBroken. Removal happens only if the stored record
        // equals expected, so a different record saved meanwhile is kept.
        val stored = load()
        if (stored != expected) return false
        return prefs.edit().remove("pending").commit()
    }
}
