/*
 * Loads the stock places for a problem and the activity's current client in the background, then
 * replaces every view in rows with one text line per place.
 */
package ru.elmelix.tds

import android.widget.TextView
import ru.elmelix.tds.core.HealthProblem
import ru.elmelix.tds.core.TenantAddress

internal class ProblemReadTask(
    private val activity: HealthActivity,
    private val address: TenantAddress,
    private val token: String,
    private val fresh: HealthProblem,
) : () -> Unit {
    override fun invoke() {
        activity.read({ activity.api.locations(address, token, activity.clientId, fresh) }) { data ->
            activity.rows.removeAllViews()
            // The server message wins; when it is blank, a fallback note says whether only part of
            // the places was returned.
            activity.message(data.message.ifBlank { if (data.truncated) "Показана часть мест. Это учёт, наличие проверьте физически" else "Остатки по учёту; наличие проверьте физически" })
            data.rows.forEach { item ->
                activity.rows.addView(TextView(activity).apply {
                    // A null count shows "?"; when known is false, available shows a word for
                    // unknown whatever its value; a frozen place gets a suffix. Example: quantity
                    // 5 and reserved null give "ФБС 5; резерв ?".
                    text = "${item.box} · ${item.address}\nФБС ${item.quantity ?: "?"}; резерв ${item.reserved ?: "?"}; на проверке ${item.held ?: "?"}; доступно ${if (item.known) item.available ?: "?" else "неизвестно"}${if (item.frozen) " · заморожен" else ""}"
                    textSize = 17f
                })
            }
        }
    }
}
