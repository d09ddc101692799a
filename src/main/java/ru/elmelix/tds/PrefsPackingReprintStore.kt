/*
 * Keeps reprint data in a separate SharedPreferences file for each owner, with two entries: "last"
 * for the most recent label and "request" for a pending reprint that embeds a label. json and
 * label convert labels in both directions and serve both entries. Both loaders require the decoded
 * owner to match the owner asked for, and both writers throw when commit fails. Each write
 * overwrites its entry; nothing here removes one.
 */
package ru.elmelix.tds

import android.content.Context

import org.json.JSONObject

import ru.elmelix.tds.core.PackingLastLabel
import ru.elmelix.tds.core.PackingReprint
import ru.elmelix.tds.core.PackingReprintStore

class PrefsPackingReprintStore(private val context: Context) : PackingReprintStore {
    /**
     * The owner string goes into the file name unchanged, so each owner's entries live in their
     * own file.
     */
    private fun prefs(owner: String) = context.getSharedPreferences(
        "packing_reprint_$owner",
        Context.MODE_PRIVATE,
    )

    private fun json(v: PackingLastLabel) = JSONObject()
        .put("owner", v.owner)
        .put("sessionId", v.sessionId)
        .put("intentId", v.intentId)
        .put("orderId", v.orderId)
        .put("printerId", v.printerId)

    private fun label(j: JSONObject) = PackingLastLabel(
        owner = j.getString("owner"),
        sessionId = j.getString("sessionId"),
        intentId = j.getString("intentId"),
        orderId = j.getInt("orderId"),
        printerId = j.getString("printerId"),
    )

    /**
     * jobId, state and message come back as an empty string when absent, while the label fields
     * and operationId are required.
     */
    override fun load(owner: String): PackingReprint? = prefs(owner).getString("request", null)?.let {
        val j = JSONObject(it)
        PackingReprint(
            label = label(j.getJSONObject("label")),
            operationId = j.getString("operationId"),
            reason = j.getString("reason"),
            jobId = j.optString("jobId"),
            state = j.optString("state"),
            message = j.optString("message"),
        ).also { value -> require(value.label.owner == owner) }
    }

    /**
     * Returns null when no label has been remembered, and throws if the stored label belongs to
     * another owner.
     */
    fun last(owner: String): PackingLastLabel? = prefs(owner)
        .getString("last", null)?.let { label(JSONObject(it)).also { value ->
            require(value.owner == owner)
        } }

    fun remember(v: PackingLastLabel) {
        check(prefs(v.owner).edit().putString("last", json(v).toString()).commit())
    }

    override fun save(
        request: PackingReprint,
    ) {
        val value = JSONObject()
            .put("label", json(request.label))
            .put("operationId", request.operationId)
            .put("reason", request.reason)
            .put("jobId", request.jobId)
            .put("state", request.state)
            .put("message", request.message)
            .toString()
        // The request is filed under its label's owner, so load(owner) finds it only when called
        // with that same owner.
        check(prefs(request.label.owner).edit().putString("request", value).commit())
    }
}
