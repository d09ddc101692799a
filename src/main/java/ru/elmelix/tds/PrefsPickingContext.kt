/*
 * Stores and restores a per-order picking snapshot as JSON in SharedPreferences, with one
 * preferences file per owner and one key per order id. The owner always comes from
 * PrefsSourceSwitchPending, and save returns false when no owner is set. save accepts a snapshot
 * only if its owner and baseUrl match the current owner and the Session, then commits
 * synchronously. load rebuilds the snapshot from that key and returns it only if owner, baseUrl
 * and orderId still match the caller's values, so a context written for another owner or server
 * reads as absent.
 */
package ru.elmelix.tds

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Контекст подбора заказа, сохраняемый отдельно для каждого владельца и каждого id заказа.
 */
object PrefsPickingContext {
  private const val FILE = "tds-pick-context"
  /**
   * Key prefix inside the owner's file; order 42 is stored under "order:42".
   */
  private const val PREFIX = "order:"

  data class Snapshot(
    val owner: String,
    val baseUrl: String,
    val orderId: Int,
    val summaryCardKey: String,
    val clientId: Int?,
    val sheetId: Int?,
    val warehouseCode: String,
    val orderIds: List<Int>,
    val phoneMode: Boolean,
    val takeQty: Int,
    val takeKey: String
  )

  fun save(context: Context, snapshot: Snapshot): Boolean {
    val owner = PrefsSourceSwitchPending.owner(context) ?: return false
    /**
     * Null client and sheet ids are allowed, but zero or negative ones are rejected, as is orderId
     * 0; a missing Session baseUrl counts as an empty string.
     */
    if (snapshot.owner != owner ||
        snapshot.baseUrl != (Session(context).baseUrl ?: "") ||
        snapshot.orderId <= 0 ||
        snapshot.summaryCardKey.isBlank() ||
        (snapshot.clientId != null && snapshot.clientId <= 0) ||
        (snapshot.sheetId != null && snapshot.sheetId <= 0)) return false
    val value = JSONObject()
      .put("owner", snapshot.owner)
      .put("baseUrl", snapshot.baseUrl)
      .put("orderId", snapshot.orderId)
      .put("summaryCardKey", snapshot.summaryCardKey)
      .put("clientId", snapshot.clientId ?: JSONObject.NULL)
      .put("sheetId", snapshot.sheetId ?: JSONObject.NULL)
      .put("warehouseCode", snapshot.warehouseCode)
      .put("orderIds", JSONArray(snapshot.orderIds))
      .put("phoneMode", snapshot.phoneMode)
      .put("takeQty", snapshot.takeQty)
      .put("takeKey", snapshot.takeKey)
    /**
     * Both a failed commit and an exception thrown while writing come back as false.
     */
    return runCatching {
      prefs(context, owner).edit().putString(PREFIX + snapshot.orderId, value.toString()).commit()
    }.getOrDefault(false)
  }

  fun load(context: Context, baseUrl: String, orderId: Int): Snapshot? {
    if (orderId <= 0) return null
    val owner = PrefsSourceSwitchPending.owner(context) ?: return null
    val value = prefs(context, owner).getString(PREFIX + orderId, null) ?: return null
    // A value that is not valid JSON, or that lacks a required field below, yields null instead of
    // throwing.
    val root = runCatching { JSONObject(value) }.getOrNull() ?: return null
    val snapshot = runCatching {
      val routeIds = root.getJSONArray("orderIds")
      // Non-positive route ids are dropped, so [5, 0, 7] becomes [5, 7]; phoneMode, takeQty and
      // takeKey fall back to false, 0 and an empty string.
      Snapshot(
        owner = root.getString("owner"),
        baseUrl = root.getString("baseUrl"),
        orderId = root.getInt("orderId"),
        summaryCardKey = root.getString("summaryCardKey"),
        clientId = if (root.isNull("clientId")) null else root.getInt("clientId"),
        sheetId = if (root.isNull("sheetId")) null else root.getInt("sheetId"),
        warehouseCode = root.getString("warehouseCode"),
        orderIds = (0 until routeIds.length()).mapNotNull { index ->
          routeIds.optInt(index).takeIf { it > 0 }
        },
        phoneMode = root.optBoolean("phoneMode", false),
        takeQty = root.optInt("takeQty", 0),
        takeKey = root.optString("takeKey")
      )
    }.getOrNull() ?: return null
    // The stored fields are checked again, so a stale entry under the right key but for a
    // different baseUrl returns null.
    return snapshot.takeIf {
      it.owner == owner && it.baseUrl == baseUrl && it.orderId == orderId && it.summaryCardKey.isNotBlank()
    }
  }

  /**
   * Owner "a" maps to the file "tds-pick-context_a".
   */
  private fun prefs(context: Context, owner: String): SharedPreferences =
    context.getSharedPreferences("${FILE}_$owner", Context.MODE_PRIVATE)
}
