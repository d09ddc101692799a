/*
 * Stores the picked assignee id in the first slot of the shared array and updates the label. A
 * null pick means the current user and is stored as null.
 */
package ru.elmelix.tds

import android.widget.TextView

/** Сохраняет выбор исполнителя и обновляет надпись в предпросмотре переноса. */
internal class StaffPickHandler(
    private val chosen: Array<Int?>,
    private val assignee: TextView,
) : (HealthManagerActions.Staff?) -> Unit {
    override fun invoke(staff: HealthManagerActions.Staff?) {
        if (staff == null) {
            chosen[0] = null
            assignee.text = "Исполнитель: я"
        } else {
            chosen[0] = staff.id
            assignee.text = "Исполнитель: ${staff.name} (id ${staff.id})"
        }
    }
}
