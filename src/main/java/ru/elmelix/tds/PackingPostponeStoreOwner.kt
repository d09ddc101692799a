/*
 * Gives the stored print owner only while it still equals the activity's current one; a changed
 * owner yields an empty string.
 */
package ru.elmelix.tds

internal class PackingPostponeStoreOwner(private val activity: PackingActivity) {
    operator fun invoke(): String {
        // Пока printOwner не задан, владельца нет.
        val owner = try {
            activity.printOwner
        } catch (e: UninitializedPropertyAccessException) {
            return ""
        }
        return if (activity.currentPrintOwner() == owner) owner else ""
    }
}
