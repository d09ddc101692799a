/*
 * Skips marking for the activity's current session with a new mark-skip key and the view's
 * version. The why text is sent only when required is true, otherwise null.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PackingBoard
import ru.elmelix.tds.core.PackingResult
import ru.elmelix.tds.core.PackingView
import ru.elmelix.tds.core.TenantAddress

internal class PackingSkipMarkStep(
    private val activity: PackingActivity,
    private val view: PackingView?,
    private val required: Boolean,
    private val why: String
) {
    /**
     * view must be non-null here; a null view throws at the !! before any request goes out.
     */
    operator fun invoke(address: TenantAddress, token: String): PackingResult = activity.client.skipMarking(
        address, token, activity.sessionId,
        PackingBoard.mutationBody(activity.newKey("mark-skip"), view!!.version),
        required, if (required) why else null
    )
}
