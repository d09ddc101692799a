/*
 * Holds the context for choosing an assignee as a no-argument callback that can be stored now and
 * run later, carrying an HttpUrlClient along with the tenant and token.
 */
package ru.elmelix.tds

import android.app.Activity
import ru.elmelix.tds.core.TenantAddress

/** Открывает выбор исполнителя. */
internal class PickAssigneeAction(
  private val activity: Activity,
  private val client: HttpUrlClient,
  private val tenant: TenantAddress,
  private val token: String,
  private val clientId: Int,
  private val problemId: String,
  private val onChanged: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    // Every captured value is forwarded in constructor order.
    HealthManagerActions.pickAssignee(activity, client, tenant, token, clientId, problemId, onChanged)
  }
}
