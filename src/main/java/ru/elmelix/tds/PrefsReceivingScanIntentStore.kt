/*
 * Persists at most one pending receiving scan intent as a JSON string under a single key. save
 * writes only when nothing is pending. clear removes the entry only when the caller's choiceScanId
 * matches the stored one. Both run under one shared lock, so the check and the write inside each
 * call happen together. hasPending reports whether an intent is stored without building a store
 * instance.
 */
package ru.elmelix.tds

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import ru.elmelix.tds.core.ReceivingScanIntent
import ru.elmelix.tds.core.ReceivingScanIntentStore

class PrefsReceivingScanIntentStore(
  context: Context,
) : ReceivingScanIntentStore {
  private val prefs: SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

  /**
   * Nullable fields are stored as JSON null and read back as null through isNull; every other
   * field is required.
   */
  override fun read(): ReceivingScanIntent? =
    prefs.getString(KEY, null)?.let { raw ->
      val value = JSONObject(raw)
      ReceivingScanIntent(
        tenantBaseUrl = value.getString("tenant"),
        actorId = value.getInt("actorId"),
        clientId = value.getInt("clientId"),
        dealId = value.getInt("dealId"),
        palletBarcode = value.getString("palletBarcode"),
        productId = value.getInt("productId"),
        productBarcode = value.getString("productBarcode"),
        quantity = value.getInt("quantity"),
        choiceScanId = value.getString("choiceScanId"),
        productionDate = value.takeIf { !it.isNull("productionDate") }?.getString("productionDate"),
        shelfLifeMonths = value.takeIf { !it.isNull("shelfLifeMonths") }?.getInt("shelfLifeMonths"),
      )
    }

  override fun save(
    intent: ReceivingScanIntent,
  ): Boolean = synchronized(LOCK) {
    // An intent that is already pending is never overwritten; the call returns false.
    if (prefs.contains(KEY)) return@synchronized false
    val value = JSONObject().apply {
      put("tenant", intent.tenantBaseUrl)
      put("actorId", intent.actorId)
      put("clientId", intent.clientId)
      put("dealId", intent.dealId)
      put("palletBarcode", intent.palletBarcode)
      put("productId", intent.productId)
      put("productBarcode", intent.productBarcode)
      put("quantity", intent.quantity)
      put("choiceScanId", intent.choiceScanId)
      put("productionDate", intent.productionDate ?: JSONObject.NULL)
      put("shelfLifeMonths", intent.shelfLifeMonths ?: JSONObject.NULL)
    }.toString()
    // If the commit fails, a removal is attempted so the key is not left set.
    prefs.edit().putString(KEY, value).commit().also { committed ->
      if (!committed) prefs.edit().remove(KEY).commit()
    }
  }

  override fun clear(choiceScanId: String): Boolean = synchronized(LOCK) {
    // With nothing pending, the call counts as cleared and returns true.
    val current = read() ?: return@synchronized true
    if (current.choiceScanId != choiceScanId) return@synchronized false
    // The raw string is kept so it can be written back if the removal fails to commit.
    val raw = prefs.getString(KEY, null) ?: return@synchronized false
    prefs.edit().remove(KEY).commit().also { committed ->
      if (!committed) prefs.edit().putString(KEY, raw).commit()
    }
  }

  companion object {
    private const val FILE = "tds-receiving-v2-scan-intent"
    private const val KEY = "pending"
    /**
     * Lives in the companion, so all instances in the process share this lock.
     */
    private val LOCK = Any()

    fun hasPending(context: Context): Boolean =
      context.getSharedPreferences(FILE, Context.MODE_PRIVATE).contains(KEY)
  }
}
