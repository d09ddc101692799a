/*
 * Packages a write-off prompt for one detail as a no-argument callback that captures all of its
 * context up front.
 */
package ru.elmelix.tds

import android.app.Activity
import ru.elmelix.tds.core.TenantAddress

/** Спрашивает о списании детали. */
internal class AskWriteoffAction(
  private val activity: Activity,
  private val tenant: TenantAddress,
  private val token: String,
  private val clientId: Int,
  private val problemId: String,
  private val detail: HealthManagerActions.Detail,
  private val onChanged: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    // Only the detail's stockId, writeoffPath and writeoffProof are forwarded, not the whole
    // detail.
    HealthManagerActions.askWriteoff(
      activity, tenant, token, clientId, problemId,
      detail.stockId, detail.writeoffPath, detail.writeoffProof, onChanged,
    )
  }
}
