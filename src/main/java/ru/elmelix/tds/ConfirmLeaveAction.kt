/*
 * Captures everything needed to confirm leaving a problem in a no-argument callback; invoking it
 * forwards to HealthManagerActions.confirmLeave and passes onChanged through unchanged.
 */
package ru.elmelix.tds

import android.app.Activity
import ru.elmelix.tds.core.TenantAddress

/** Запрашивает подтверждение ухода. */
internal class ConfirmLeaveAction(
  private val activity: Activity,
  private val tenant: TenantAddress,
  private val token: String,
  private val clientId: Int,
  private val problemId: String,
  private val onChanged: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    HealthManagerActions.confirmLeave(activity, tenant, token, clientId, problemId, onChanged)
  }
}
