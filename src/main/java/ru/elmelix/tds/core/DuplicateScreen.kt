/*
 * Final screen text and tone; only the ERROR tone sets needsAction.
 */
package ru.elmelix.tds.core

/** Итоговое состояние экрана. */
data class DuplicateScreen(val text: String, val tone: DuplicateTone) {
    val needsAction: Boolean get() = tone == DuplicateTone.ERROR
}
