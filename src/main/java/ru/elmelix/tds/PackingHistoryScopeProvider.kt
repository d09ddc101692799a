/*
 * A function object that reads the activity's current history scope on every call instead of
 * keeping it.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.PackingHistoryScope

internal class PackingHistoryScopeProvider(private val activity: PackingActivity) :
    () -> PackingHistoryScope {
    override fun invoke(): PackingHistoryScope = activity.currentHistoryScope()
}
