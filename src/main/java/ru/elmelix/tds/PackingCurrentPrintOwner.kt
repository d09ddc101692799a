/*
 * Returns the activity's current print owner, read again on every call.
 */
package ru.elmelix.tds

internal class PackingCurrentPrintOwner(private val activity: PackingActivity) {
    operator fun invoke(): String = activity.currentPrintOwner()
}
