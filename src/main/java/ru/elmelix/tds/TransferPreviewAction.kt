/*
 * Stores the context for opening a transfer preview as a no-argument callback, including the
 * HttpUrlClient and the whole detail, so the preview can run later with that context.
 */
package ru.elmelix.tds

import android.app.Activity
import ru.elmelix.tds.core.TenantAddress

/** Открывает превью переноса. */
internal class TransferPreviewAction(
  private val activity: Activity,
  private val client: HttpUrlClient,
  private val tenant: TenantAddress,
  private val token: String,
  private val clientId: Int,
  private val problemId: String,
  private val detail: HealthManagerActions.Detail,
  private val onChanged: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    // Unlike the write-off action, this passes the entire detail object rather than selected
    // fields.
    HealthManagerActions.transferPreview(activity, client, tenant, token, clientId, problemId, detail, onChanged)
  }
}
